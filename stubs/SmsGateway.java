import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.util.DigestUtils;

/**
 * Stand-in for the SMS service's HTTP gateway, which can't be had here. It checks each request
 * as SmsUtil signs it, keeps every accepted message in an outbox and answers with its new id.
 */
public class SmsGateway {

    /**
     * One accepted message.
     */
    public record Message(String id, String source, String dest, String serviceCode, String content) {
    }

    private final String account;
    private final String password;
    private final List<Message> outbox = new CopyOnWriteArrayList<>();
    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpServer server;

    /**
     * Starts the gateway on 127.0.0.1 for one account; port 0 takes a free port.
     */
    public SmsGateway(int port, String account, String password) throws IOException {
        this.account = account;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public List<Message> outbox() {
        return outbox;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            JsonNode request;
            try {
                request = mapper.readTree(exchange.getRequestBody());
            } catch (JsonProcessingException e) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            String date = request.path("Authorization").path("Date").asText();
            if (!account.equals(request.path("accountName").asText())
                    || !DigestUtils.md5DigestAsHex(("MD5:" + account + ":" + password + ":" + date)
                    .getBytes(StandardCharsets.UTF_8)).equals(request.path("Authorization").path("HASHHEX").asText())) {
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            String dest = request.path("DestAddr").asText();
            if (dest.isEmpty()) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            Message message = new Message(UUID.randomUUID().toString(), request.path("SourceAddr").asText(), dest,
                    request.path("ServiceCode").asText(), request.path("Content").asText());
            outbox.add(message);
            System.out.println("SMS " + message.id() + " from " + message.source() + " to " + dest
                    + " [" + message.serviceCode() + "]: " + message.content());
            byte[] reply = ("{\"MsgIDs\":[\"" + message.id() + "\"]}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
        }
    }

    /**
     * Runs the gateway: arguments are the port, the account and its password.
     */
    public static void main(String[] args) throws IOException {
        SmsGateway gateway = new SmsGateway(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("SMS gateway stand-in listening on http://127.0.0.1:" + gateway.port() + "/");
    }
}

/*
 * Sends SMS messages by posting a hand-built JSON body to a configured URL and mapping the JSON
 * reply into SmsSenderResponse. Each send signs the request with an MD5 hex digest of the account,
 * the password and the current timestamp to the second, and also sends that timestamp as the Date
 * field. The shorter overloads pass no-op callbacks to the full ones, and batch sending loops over
 * the single send, so all traffic goes through one sendSms path. The headers, formatter, mapper
 * and RestTemplate are built once and reused by every call.
 */
package top.telriro.util.sms;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.util.DigestUtils;
import org.springframework.web.client.RestTemplate;

import top.telriro.util.sms.entity.SmsSenderResponse;

public class SmsUtil implements SmsTransmittable {

    /**
     * Filled once in the constructor and sent unchanged with every request.
     */
    private final HttpHeaders headers = new HttpHeaders();
    /**
     * The same formatted string feeds both the digest and the Date field, so within one call the
     * two always match.
     */
    private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private final String account;
    private final String password;
    private final String sourceAddr;
    private final String serviceCode;
    private final String url;
    // Default use simple rest template to send request.
    private final RestTemplate restTemplate;
    // Parses the service responses.
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Initialize a sms util object.
     * @param account The registered account
     * @param password The password of your account
     * @param sourceAddr The source phone number.
     * @param serviceCode The service code in your account application.
     * @param url The url provided by your account service.
     */
    public SmsUtil(String account, String password, String sourceAddr, String serviceCode, String url) {
        this.account = account;
        this.password = password;
        this.sourceAddr = sourceAddr;
        this.serviceCode = serviceCode;
        this.url = url;
        headers.add("Connection", "Keep-Alive");
        headers.add("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.1; zh-CN; rv:1.9.2.6)");
        headers.add("Content-Type", "application/json");
        // Use simple rest template as a request sender.
        SimpleClientHttpRequestFactory f = new SimpleClientHttpRequestFactory();
        // Timeouts are in milliseconds: 3 s to connect and 30 s to wait for the reply. A timeout
        // shows up as an exception from the post in sendSms.
        f.setConnectTimeout(3000);
        f.setReadTimeout(30000);
        restTemplate = new RestTemplate(f);
    }

    // Escapes a value for use inside a JSON string literal.
    private static String escape(String value) {
        // quoteAsString escapes quotes, backslashes and control characters but adds no surrounding
        // quotes, because the body template supplies them. A null value becomes the four letters
        // null inside those quotes.
        return value == null ? "null" : new String(JsonStringEncoder.getInstance().quoteAsString(value));
    }

    @Override
    public SmsSenderResponse sendSms(
            String dest,
            String content,
            AdvanceSmsAction afterEach
    ) throws JsonProcessingException {
        String date = formatter.format(LocalDateTime.now());
        // The digest input is MD5, account, password and date joined by colons. For example,
        // account a and password p give MD5:a:p: followed by the date. getBytes uses the platform
        // default charset.
        String key = DigestUtils.md5DigestAsHex(("MD5:" + account + ":" + password + ":" + date).getBytes());
        // Date and key are not escaped because they contain only digits, dashes, colons, a space
        // and hex characters. A CRLF follows the closing brace.
        String body =
                "{\"accountName\":\"" + escape(account)
                        + "\",\"Authorization\":{\"Algorithm\":\"MD5\",\"Date\":\"" + date
                        + "\",\"HASHHEX\":\"" + key + "\"},\"DestAddr\":\"" + escape(dest) + "\",\"SourceAddr\":\"" + escape(sourceAddr)
                        + "\",\"Content\":\"" + escape(content) + "\",\"ServiceCode\":\"" + escape(serviceCode) + "\"}\r\n";
        HttpEntity<String> entity = new HttpEntity<>(body, headers);
        // With RestTemplate's default error handler, a non-2xx reply throws here before any
        // parsing, so afterEach is not called.
        ResponseEntity<String> response = restTemplate.postForEntity(url, entity, String.class);
        // A missing body makes requireNonNull throw NullPointerException. Every MsgIDs in the raw
        // text becomes msgIDs before mapping.
        SmsSenderResponse res = mapper.readValue(
                Objects.requireNonNull(response.getBody()).replace("MsgIDs", "msgIDs"),
                SmsSenderResponse.class
        );
        // Runs only after a successful post and parse. Anything it throws reaches the caller after
        // the message was already sent.
        afterEach.process(dest, content, res);
        return res;
    }

    @Override
    public SmsSenderResponse sendSms(String dest, String content) throws JsonProcessingException {
        return sendSms(dest, content, (sentDest, sentContent, sentResponse) -> {});
    }

    @Override
    public List<SmsSenderResponse> batchSendSms(
            List<String> destList,
            String content
    ) throws JsonProcessingException {
        // Failures in this overload are handed to a function that ignores them, so they are not
        // reported.
        return batchSendSms(destList, content, (sentDest, sentContent, sentResponse) -> {}, e -> null, e -> null);
    }

    @Override
    public List<SmsSenderResponse> batchSendSms(
            List<String> destList,
            String content,
            AdvanceSmsAction afterEach,
            Function<List<SmsSenderResponse>, Void> afterAll,
            Function<Exception, Void> handleException
    ) throws JsonProcessingException {
        // A failed destination adds nothing, so the result can be shorter than destList and its
        // positions need not match. A null destList throws here.
        List<SmsSenderResponse> responses = new ArrayList<>(destList.size());
        for (String dest: destList) {
            try {
                responses.add(sendSms(dest, content, afterEach));
            } catch (Exception e) {
                // Catching Exception keeps the loop going after any failure, including parse
                // errors and exceptions from afterEach.
                handleException.apply(e);
            }
        }
        // afterAll gets the very list that is returned, once every destination has been tried. An
        // empty destList still calls it with an empty list.
        afterAll.apply(responses);
        return responses;
    }
}

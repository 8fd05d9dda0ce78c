/*
 * Checks each SmsUtil job end to end against a local SmsGateway. Every test gets a new gateway on
 * a free port and a client whose password matches it. Each test compares what the gateway's outbox
 * holds with what SmsUtil returns or passes to its callbacks. The outbox belongs to the gateway of
 * one test, so messages never carry over between tests.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import top.telriro.util.sms.SmsUtil;
import top.telriro.util.sms.entity.SmsSenderResponse;

/**
 * Runs each job of SmsUtil against the gateway stand-in, started on a free port.
 */
class SmsUtilTest {

    private SmsGateway gateway;
    private SmsUtil sms;

    @BeforeEach
    void start() throws IOException {
        gateway = new SmsGateway(0, "demo", "secret");
        sms = util("secret");
    }

    @AfterEach
    void stop() {
        gateway.stop();
    }

    /**
     * Only the password varies here, so a wrong one fails the gateway's MD5 check and is answered
     * with 401.
     */
    private SmsUtil util(String password) {
        return new SmsUtil("demo", password, "10690000", "svc", "http://127.0.0.1:" + gateway.port() + "/");
    }

    @Test
    void sendSmsReturnsTheGatewayReply() throws Exception {
        SmsSenderResponse response = sms.sendSms("13800000001", "hello");

        SmsGateway.Message sent = gateway.outbox().get(0);
        assertEquals(List.of(sent.id()), response.getMsgIDs());
        // Message is a record, so equals compares all five fields. Reusing sent.id() leaves out
        // the random UUID and checks the source, destination, service code and content.
        assertEquals(new SmsGateway.Message(sent.id(), "10690000", "13800000001", "svc", "hello"), sent);
    }

    @Test
    void sendSmsHandsTheReplyToTheAction() throws Exception {
        List<Object> seen = new ArrayList<>();
        SmsSenderResponse response = sms.sendSms("13800000001", "hello", (dest, content, reply) -> {
            seen.add(dest);
            seen.add(content);
            seen.add(reply);
        });

        assertEquals(List.of("13800000001", "hello", response), seen);
    }

    @Test
    void batchSendSmsDropsARefusedNumber() throws Exception {
        // The gateway refuses the empty middle number with 400. Two messages reach the outbox, and
        // the replies must match their ids in the order sent.
        List<SmsSenderResponse> responses = sms.batchSendSms(List.of("13800000001", "", "13800000002"), "hi");

        assertEquals(List.of("13800000001", "13800000002"),
                gateway.outbox().stream().map(SmsGateway.Message::dest).toList());
        assertEquals(gateway.outbox().stream().map(m -> List.of(m.id())).toList(),
                responses.stream().map(SmsSenderResponse::getMsgIDs).toList());
    }

    @Test
    void batchSendSmsCallsEveryHook() throws Exception {
        List<String> eachDest = new ArrayList<>();
        List<Exception> failures = new ArrayList<>();
        List<List<SmsSenderResponse>> all = new ArrayList<>();
        // The gateway refuses one of the three numbers. So the per-message action must run twice
        // and the error hook once. The list hook must run once, with the very list object the call
        // returns.
        List<SmsSenderResponse> responses = sms.batchSendSms(List.of("13800000001", "", "13800000002"), "hi",
                (dest, content, reply) -> eachDest.add(dest),
                list -> {
                    all.add(list);
                    return null;
                },
                e -> {
                    failures.add(e);
                    return null;
                });

        assertEquals(List.of("13800000001", "13800000002"), eachDest);
        assertEquals(1, failures.size());
        assertEquals(1, all.size());
        assertSame(responses, all.get(0));
        assertEquals(2, responses.size());
    }

    // The rules the jobs rest on: escaping of free text, and the signature.

    @Test
    void contentArrivesUnchanged() throws Exception {
        // Quotes, a backslash, a newline and non-ASCII text would corrupt a JSON body that was not
        // escaped. The gateway parses the body with Jackson, so getting the same string back shows
        // all of them came through unchanged.
        String content = "say \"hi\" \\ back\nthen 你好, ça va?";
        sms.sendSms("13800000001", content);

        assertEquals(content, gateway.outbox().get(0).content());
    }

    @Test
    void wrongPasswordThrowsBeforeTheAction() {
        List<String> called = new ArrayList<>();
        // A bad signature must make the call throw before the action runs. The empty outbox shows
        // that the gateway accepted nothing.
        assertThrows(Exception.class,
                () -> util("wrong").sendSms("13800000001", "hi", (dest, content, reply) -> called.add(dest)));

        assertTrue(called.isEmpty());
        assertTrue(gateway.outbox().isEmpty());
    }
}

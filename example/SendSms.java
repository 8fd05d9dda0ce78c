/*
 * Builds one SmsUtil for a local gateway on port 8089. It sends one message and prints its reply
 * through a callback, then sends one text to two numbers and prints the ids from each reply.
 */
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.List;

import top.telriro.util.sms.SmsUtil;
import top.telriro.util.sms.entity.SmsSenderResponse;

/**
 * Example: sends one SMS and one batch through the gateway stand-in started as the README shows.
 */
public class SendSms {
    public static void main(String[] args) throws JsonProcessingException {
        // The arguments are account, password, source address, service code and the gateway's base
        // URL with its trailing slash. The test passes its arguments in the same order.
        SmsUtil sms = new SmsUtil("demo", "secret", "10690000", "demo-service", "http://127.0.0.1:8089/");
        sms.sendSms("13800000001", "Hello from SmsUtil",
                (dest, content, response) -> System.out.println(
                        "Sent \"" + content + "\" to " + dest + ": " + response.getMsgIDs()));
        for (SmsSenderResponse response : sms.batchSendSms(List.of("13800000002", "13800000003"), "Hello, all")) {
            System.out.println("Batch reply: " + response.getMsgIDs());
        }
    }
}

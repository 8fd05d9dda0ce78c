package top.telriro.util.sms;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.List;
import java.util.function.Function;

import top.telriro.util.sms.entity.SmsSenderResponse;

/**
 * Every send method may throw JsonProcessingException when a reply cannot be mapped to
 * SmsSenderResponse.
 */
public interface SmsTransmittable {
    /**
     * Easy sms sending.
     * @param dest The destination phone number.
     * @param content The content of message that you will send.
     * @param afterEach The action after the sending.
     * @return The response of sending result.
     * @throws JsonProcessingException The response result is invalid.
     */
    SmsSenderResponse sendSms(String dest, String content, AdvanceSmsAction afterEach) throws JsonProcessingException;

    /**
     * Same as the three-argument form but with no per-send action.
     */
    public SmsSenderResponse sendSms(String dest, String content) throws JsonProcessingException;

    /**
     * Batch send sms to each destination in the list and return a response list.
     * @param destList The phone number list.
     * @param content The content of message.
     * @return The response list of sending results.
     * @throws JsonProcessingException The response result is invalid.
     */
    List<SmsSenderResponse> batchSendSms(List<String> destList, String content) throws JsonProcessingException;

    /**
     * Batch send sms to each destination in the list and return a response list.
     * @param destList The phone number list.
     * @param content The content of message.
     * @param afterEach The action after each sending.
     * @param afterAll The action after all sending.
     * @param handleException The action to be made if excepted.
     * @return The response list of sending results.
     * @throws JsonProcessingException The response result is invalid.
     */
    List<SmsSenderResponse> batchSendSms(
            List<String> destList,
            String content,
            AdvanceSmsAction afterEach,
            Function<List<SmsSenderResponse>, Void> afterAll,
            Function<Exception, Void> handleException
    ) throws JsonProcessingException;
}

package top.telriro.util.sms;

import top.telriro.util.sms.entity.SmsSenderResponse;

/**
 * Called once per message, only after the reply has been parsed, so a failed send never reaches
 * it.
 */
@FunctionalInterface
public interface AdvanceSmsAction {
    /**
     * For each sending proess, will be processed with the request and response.
     * @param dest The destination phone number.
     * @param content The content of message that you have send.
     * @param response The response result which you get from your server.
     */
    void process(String dest, String content, SmsSenderResponse response);
}

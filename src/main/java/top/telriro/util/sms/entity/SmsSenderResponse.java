package top.telriro.util.sms.entity;

import java.util.List;

/**
 * The gateway's reply to one send: the ids it gave the message.
 */
public class SmsSenderResponse {
    private List<String> msgIDs;

    public List<String> getMsgIDs() {
        return msgIDs;
    }

    public void setMsgIDs(List<String> msgIDs) {
        this.msgIDs = msgIDs;
    }
}

/*
 * Base of message events: a response code and its description, both fixed at construction.
 */
package cn.jpush.im.android.api.event;

public class MessageBaseEvent {

    private final int responseCode;
    private final String responseDesc;

    public MessageBaseEvent(int responseCode, String responseDesc) {
        this.responseCode = responseCode;
        this.responseDesc = responseDesc;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseDesc() {
        return responseDesc;
    }
}

/*
 * Whether a message was sent from this client or received by it.
 */
package cn.jpush.im.android.api.enums;

public enum MessageDirect {
    send, receive
}

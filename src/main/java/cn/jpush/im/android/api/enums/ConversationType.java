/*
 * Kinds of conversation a message targets, as getTargetType reports them.
 */
package cn.jpush.im.android.api.enums;

public enum ConversationType {
    single, group, chatroom
}

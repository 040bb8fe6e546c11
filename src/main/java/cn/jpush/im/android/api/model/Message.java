/*
 * Base of a message, exposing only the kind of conversation it targets.
 */
package cn.jpush.im.android.api.model;

import cn.jpush.im.android.api.enums.ConversationType;

public abstract class Message {

    public abstract ConversationType getTargetType();
}

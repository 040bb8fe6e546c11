/*
 * The kinds of content a message can report through getContentType.
 */
package cn.jpush.im.android.api.enums;

public enum ContentType {
    text, image, voice, video, file, location, custom, prompt, eventNotification
}

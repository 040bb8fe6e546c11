/*
 * Notification settings of one message, read-only here. A new instance shows notifications and has
 * custom notifications off, with the title, @-prefix and text null.
 */
package cn.zensaro.biz.model;

/** How the sender wants a message's notification shown. */
public class MessageSendingOptions {

    private boolean showNotification = true;
    private boolean customNotficationEnabled = false;
    private String notificationTitle;
    private String notificationAtPrefix;
    private String notificationText;

    public boolean isShowNotification() {
        return showNotification;
    }

    public boolean isCustomNotficationEnabled() {
        return customNotficationEnabled;
    }

    public String getNotificationTitle() {
        return notificationTitle;
    }

    public String getNotificationAtPrefix() {
        return notificationAtPrefix;
    }

    public String getNotificationText() {
        return notificationText;
    }
}

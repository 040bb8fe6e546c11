/*
 * Base for notices of group changes. Each instance carries one event kind, fixed at construction,
 * while its content type is always eventNotification. Code therefore tells notices apart by
 * getEventNotificationType.
 */
package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.enums.ContentType;

/** A notice of a change in a group, shown as a message of the group's conversation. */
public abstract class EventNotificationContent extends MessageContent {

    /**
     * Each constant is one kind of group change: membership, ownership, keepers, silencing or
     * group settings.
     */
    public enum EventNotificationType {
        group_member_added, group_member_removed, group_member_exit, group_dissolved,
        group_owner_changed, group_keeper_added, group_keeper_removed,
        group_member_keep_silence, group_member_keep_silence_cancel,
        group_info_updated, group_type_changed, group_max_member_count_changed
    }

    private final EventNotificationType eventNotificationType;

    protected EventNotificationContent(EventNotificationType eventNotificationType) {
        this.eventNotificationType = eventNotificationType;
    }

    public EventNotificationType getEventNotificationType() {
        return eventNotificationType;
    }

    @Override
    public ContentType getContentType() {
        return ContentType.eventNotification;
    }
}

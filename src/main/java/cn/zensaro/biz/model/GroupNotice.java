package cn.zensaro.biz.model;

import cn.jpush.im.android.api.content.EventNotificationContent;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A notice of a group event, told in the group's conversation. The boolean that the constructors take
 * is accepted as the callers give it: it has no evident meaning here and nothing reads it.
 */
public class GroupNotice extends EventNotificationContent {

    private final long groupId;
    private final long operatorUid;
    private final List<Long> userIds = new ArrayList<>();
    private final List<String> userNames = new ArrayList<>();
    private final String changeResult;
    /**
     * Not set by either constructor; null until setDescription.
     */
    private String description;

    /** The users and their names, less those that are no longer among memberIds (null or empty: not known). */
    public GroupNotice(long groupId, long operatorUid, EventNotificationType type, List<Long> userIds,
                       List<String> userNames, boolean flag, Set<Long> memberIds) {
        super(type);
        this.groupId = groupId;
        this.operatorUid = operatorUid;
        this.changeResult = null;
        // Null userIds leave the notice with no users.
        for (int i = 0; userIds != null && i < userIds.size(); i++) {
            // A null or empty memberIds means membership is unknown, so every user is kept.
            if (memberIds == null || memberIds.isEmpty() || memberIds.contains(userIds.get(i))) {
                this.userIds.add(userIds.get(i));
                // Names pair with ids by index and a missing name is skipped, so the lists can
                // fall out of step. Ids [1,2,3], names ["a","b"] and members {1,3} give ids [1,3]
                // but names ["a"]. Null userNames throws once a user is kept.
                if (i < userNames.size()) {
                    this.userNames.add(userNames.get(i));
                }
            }
        }
    }

    /** A change of the group's info, told by changeResult. */
    public GroupNotice(long groupId, long operatorUid, EventNotificationType type, boolean flag, String changeResult) {
        super(type);
        this.groupId = groupId;
        this.operatorUid = operatorUid;
        // A change notice names no users; userIds and userNames stay empty.
        this.changeResult = changeResult;
    }

    /** The notice of the users that it names, or null when it has no type or names nobody. */
    public static GroupNotice create(long groupId, long operatorUid, EventNotificationType type, List<Long> userIds,
                                     List<String> userNames, Set<Long> memberIds) {
        GroupNotice notice = new GroupNotice(groupId, operatorUid, type, userIds, userNames, false, memberIds);
        // The type is checked only after construction, so the constructor also runs for a null
        // type.
        return type == null || notice.userIds.isEmpty() ? null : notice;
    }

    public long getGroupId() {
        return groupId;
    }

    public long getOperatorUid() {
        return operatorUid;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public List<String> getUserNames() {
        return userNames;
    }

    public String getChangeResult() {
        return changeResult;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}

/*
 * Reports blacklist changes in one group as a list of entries. Each entry says who acted, whether
 * its users went on or off the blacklist, which users, and when. BlackListParser builds entries
 * from events: fromUid comes from the event's target id, and added is true for op type 1.
 */
package cn.jpush.im.android.api.event;

import java.util.List;

public class GroupBlackListChangedEvent {

    private final long groupID;
    private final List<ChangeEntity> changeEntities;

    public GroupBlackListChangedEvent(long groupID, List<ChangeEntity> changeEntities) {
        this.groupID = groupID;
        this.changeEntities = changeEntities;
    }

    public long getGroupID() {
        return groupID;
    }

    public List<ChangeEntity> getChangeEntities() {
        return changeEntities;
    }

    public static class ChangeEntity {

        private final long fromUid;
        /**
         * False means the users were removed; BlackListParser returns null rather than an entry
         * for op types other than 1 and 2.
         */
        private final boolean added;
        private final List<Long> userIds;
        private final long ctime;

        /** added: the users went onto the group's blacklist; else they came off it. */
        public ChangeEntity(long fromUid, boolean added, List<Long> userIds, long ctime) {
            this.fromUid = fromUid;
            this.added = added;
            this.userIds = userIds;
            this.ctime = ctime;
        }

        public long getFromUid() {
            return fromUid;
        }

        public boolean isAdded() {
            return added;
        }

        public List<Long> getUserIds() {
            return userIds;
        }

        public long getCtime() {
            return ctime;
        }
    }
}

/*
 * Reports announcement changes in one group as a list of entries. Each entry names the user who
 * acted, what was done, the announcement concerned and when. All fields are final, though the
 * lists and announcements they point to are not guarded.
 */
package cn.jpush.im.android.api.event;

import cn.zensaro.biz.model.GroupAnnouncement;

import java.util.List;

public class GroupAnnouncementChangedEvent {

    private final long groupID;
    private final List<ChangeEntity> changeEntities;

    public GroupAnnouncementChangedEvent(long groupID, List<ChangeEntity> changeEntities) {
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

        public enum Type {
            publish_group_annoucement, set_top_announcement, delete_group_announcement
        }

        /**
         * Uid of the user who made the change.
         */
        private final long fromUid;
        private final Type type;
        /**
         * The whole announcement the change concerns, not only its id.
         */
        private final GroupAnnouncement announcement;
        private final long ctime;

        public ChangeEntity(long fromUid, Type type, GroupAnnouncement announcement, long ctime) {
            this.fromUid = fromUid;
            this.type = type;
            this.announcement = announcement;
            this.ctime = ctime;
        }

        public long getFromUid() {
            return fromUid;
        }

        public Type getType() {
            return type;
        }

        public GroupAnnouncement getAnnouncement() {
            return announcement;
        }

        public long getCtime() {
            return ctime;
        }
    }
}

/*
 * Reports nickname changes in one group as a list of entries. Each entry records who made the
 * change, which members it applies to, the nickname set and when.
 */
package cn.jpush.im.android.api.event;

import java.util.List;

public class GroupMemNicknameChangedEvent {

    private final long groupID;
    private final List<ChangeEntity> changeEntities;

    public GroupMemNicknameChangedEvent(long groupID, List<ChangeEntity> changeEntities) {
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
         * Several members can share one entry, all given the same nickname.
         */
        private final List<Long> toUids;
        /**
         * The nickname as passed in, stored without checks, so it may be null or empty.
         */
        private final String nickname;
        private final long ctime;

        public ChangeEntity(long fromUid, List<Long> toUids, String nickname, long ctime) {
            this.fromUid = fromUid;
            this.toUids = toUids;
            this.nickname = nickname;
            this.ctime = ctime;
        }

        public long getFromUid() {
            return fromUid;
        }

        public List<Long> getToUids() {
            return toUids;
        }

        public String getNickname() {
            return nickname;
        }

        public long getCtime() {
            return ctime;
        }
    }
}

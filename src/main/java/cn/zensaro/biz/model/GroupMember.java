/*
 * Holds one member's uid, join time, role, silence state and nickname; the role starts as an
 * ordinary member until setType changes it.
 */
package cn.zensaro.biz.model;

import cn.jpush.im.android.api.model.GroupMemberInfo;

/** A member of a group. */
public class GroupMember {

    private long uid;
    private long joinTime;
    /**
     * Stored as the int value of GroupMemberInfo.Type; GroupMemberCache.getOwnerId compares it
     * with the group_owner value to find the owner.
     */
    private int type = GroupMemberInfo.Type.group_member.getValue();
    private boolean silence;
    private String nickname;

    public GroupMember(long uid, long joinTimeInSeconds) {
        this.uid = uid;
        // Kept in seconds, as given, with no conversion.
        this.joinTime = joinTimeInSeconds;
    }

    public long getUid() {
        return uid;
    }

    /** A GroupMemberInfo.Type value. */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isSilence() {
        return silence;
    }

    public void setSilence(boolean silence) {
        this.silence = silence;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}

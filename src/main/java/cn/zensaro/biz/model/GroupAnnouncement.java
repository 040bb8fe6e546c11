/*
 * Holds one announcement's group, id, text and pinned-to-top state; only the group, id and top
 * fields have setters here.
 */
package cn.zensaro.biz.model;

/** An announcement of a group. Read from an event's JSON content. */
public class GroupAnnouncement {

    private long groupId;
    private int announceID;
    private String text;
    private boolean isTop;
    private long topTime;

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public long getGroupId() {
        return groupId;
    }

    public int getAnnounceID() {
        return announceID;
    }

    public void setAnnounceId(long announceID) {
        // The cast narrows the long to int, so a value keeps its number only while it fits in int
        // range.
        this.announceID = (int) announceID;
    }

    public String getText() {
        return text;
    }

    public boolean isTop() {
        return isTop;
    }

    public void setTop(boolean top) {
        isTop = top;
    }

    public long getTopTime() {
        return topTime;
    }

    public void setTopTime(long topTime) {
        this.topTime = topTime;
    }
}

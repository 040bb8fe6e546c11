package cn.jpush.im.android.api.model;

public abstract class UserInfo {

    /**
     * Protected, with no setters, so only subclasses fill these fields.
     */
    protected long userID;
    protected int noDisturb;
    protected long mTime;

    public long getUserID() {
        return userID;
    }

    /** 1 when the user's messages raise no notification. */
    public int getNoDisturb() {
        return noDisturb;
    }

    /** When the user's info last changed. */
    public long getmTime() {
        return mTime;
    }
}

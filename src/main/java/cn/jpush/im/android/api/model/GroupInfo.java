package cn.jpush.im.android.api.model;

public abstract class GroupInfo {

    /**
     * Set only by subclasses, since this class has no setter.
     */
    protected int noDisturb;

    /** 1 when the group's messages raise no notification. */
    public int getNoDisturb() {
        return noDisturb;
    }
}

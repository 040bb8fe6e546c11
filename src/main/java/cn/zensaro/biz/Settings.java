package cn.zensaro.biz;

/** The logged-in user and that user's notification settings. */
public final class Settings {

    /**
     * volatile, so each field is seen across threads, though the fields are not updated together
     * as a set.
     */
    private static volatile long myUserId = 0;
    private static volatile int globalNoDisturb = 0;
    /**
     * 7 is 1 + 2 + 4: sound, vibration and lights all on.
     */
    private static volatile int notificationFlags = 7;

    private Settings() {
    }

    /** The logged-in user's uid; 0 when nobody is logged in. */
    public static long getMyUserId() {
        return myUserId;
    }

    public static void setMyUserId(long uid) {
        myUserId = uid;
    }

    /** 1 when no message may raise a notification. */
    public static int getGlobalNoDisturb() {
        return globalNoDisturb;
    }

    public static void setGlobalNoDisturb(int noDisturb) {
        globalNoDisturb = noDisturb;
    }

    /** Bits: 1 sound, 2 vibration, 4 lights; 0x80000000 silences all notifications. */
    public static int getNotificationFlags() {
        return notificationFlags;
    }

    public static void setNotificationFlags(int flags) {
        notificationFlags = flags;
    }
}

package cn.zensaro.biz;

import android.content.Context;

/** What the app sets up once: its context, the service's address and how messages are shown. */
public final class JMessageGlobals {

    /**
     * volatile, like every field here, so a value set on one thread is seen by others without
     * locking.
     */
    public static volatile Context appContext;

    /** The base address of the messaging service's REST calls, such as http://host:port. */
    public static volatile String serverUrl;

    /** The longest side, in pixels, that a thumbnail is downloaded at. */
    public static volatile int maxImageSideLength = 720;

    /**
     * A plain flag. Nothing shown here reads it.
     */
    public static volatile boolean notificationsDisabled = false;

    /** The conversation on screen (its target id, followed by the app key for a single one); it raises no notification. */
    public static volatile String activeConversation;

    private JMessageGlobals() {
    }
}

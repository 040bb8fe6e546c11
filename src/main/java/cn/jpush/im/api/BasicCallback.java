package cn.jpush.im.api;

/** A result handed back to the app: a response code (0 is success) and its message. */
public abstract class BasicCallback {

    private final boolean runInUIThread;

    /**
     * Results run on the UI thread unless a subclass asks otherwise.
     */
    public BasicCallback() {
        this(true);
    }

    public BasicCallback(boolean runInUIThread) {
        this.runInUIThread = runInUIThread;
    }

    public boolean isRunInUIThread() {
        return runInUIThread;
    }

    public abstract void gotResult(int responseCode, String responseMessage);

    /** The one entry that results come through; a callback that carries results unpacks them here. */
    public void gotResult(int responseCode, String responseMessage, Object... result) {
        gotResult(responseCode, responseMessage);
    }

    /**
     * Returns null for a null or empty array, so callers that unpack results need no length check.
     */
    protected static Object first(Object[] result) {
        return result != null && result.length > 0 ? result[0] : null;
    }
}

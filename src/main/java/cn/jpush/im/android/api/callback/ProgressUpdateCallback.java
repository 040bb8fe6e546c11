/*
 * Turns a result whose first value is a Double into onProgressUpdate. A plain result with no
 * values is ignored, so only progress calls reach the app.
 */
package cn.jpush.im.android.api.callback;

import cn.jpush.im.api.BasicCallback;

public abstract class ProgressUpdateCallback extends BasicCallback {

    public ProgressUpdateCallback(boolean runInUIThread) {
        super(runInUIThread);
    }

    /** The share of the media downloaded so far, from 0 to 1. */
    public abstract void onProgressUpdate(double percent);

    @Override
    public void gotResult(int responseCode, String responseMessage) {
    }

    @Override
    public void gotResult(int responseCode, String responseMessage, Object... result) {
        onProgressUpdate((Double) first(result));
    }
}

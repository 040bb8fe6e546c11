package cn.zensaro.biz.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.jpush.im.api.BasicCallback;
import cn.zensaro.biz.JMessageGlobals;
import cn.zensaro.biz.Settings;
import cn.zensaro.common.concurrent.ThreadPools;
import cn.zensaro.common.log.Logger;

/**
 * Checks run before a request, and the routes by which results reach a BasicCallback.
 */
public final class NetworkUtil {

    /** The library is not set up, or nobody is logged in. */
    public static final int ERROR_NOT_READY = 871308;
    /** The device has no connection. */
    public static final int ERROR_NO_NETWORK = 871310;

    private NetworkUtil() {
    }

    /**
     * A missing ConnectivityManager and no active network both count as offline. appContext must
     * be set, and checkPreconditions checks that first.
     */
    public static boolean isAvailable(String tag) {
        ConnectivityManager manager = (ConnectivityManager) JMessageGlobals.appContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        boolean available = info != null && info.isConnected();
        if (!available) {
            Logger.warn(tag, "no network");
        }
        return available;
    }

    /** True when a request may start; otherwise the callback is told why and this is false. */
    public static boolean checkPreconditions(String tag, BasicCallback callback) {
        // This check must come before isAvailable, which reads appContext without a null check. A
        // user id of 0 means nobody is logged in.
        if (JMessageGlobals.appContext == null || Settings.getMyUserId() == 0) {
            Logger.error(tag, "not set up or not logged in");
            invokeErrorCallback(callback, ERROR_NOT_READY, "not set up or not logged in");
            return false;
        }
        if (!isAvailable(tag)) {
            invokeErrorCallback(callback, ERROR_NO_NETWORK, "no network");
            return false;
        }
        return true;
    }

    /**
     * Hands the result to the callback: when onCallbackThread is set and the callback asks for the UI
     * thread, there; else on this thread.
     */
    public static void invokeCallback(boolean onCallbackThread, final BasicCallback callback,
                                      final int responseCode, final String responseMessage, final Object[] results) {
        if (callback == null) {
            return;
        }
        // Posting to the UI executor returns at once, so the callback may run after this method
        // returns; on the other path it runs before.
        if (onCallbackThread && callback.isRunInUIThread()) {
            ThreadPools.uiExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    callback.gotResult(responseCode, responseMessage, results);
                }
            });
        } else {
            callback.gotResult(responseCode, responseMessage, results);
        }
    }

    /**
     * Errors are always offered to the UI thread and carry no results.
     */
    public static void invokeErrorCallback(BasicCallback callback, int responseCode, String responseMessage) {
        invokeCallback(true, callback, responseCode, responseMessage, null);
    }

    public static void notifyResult(BasicCallback callback, int responseCode, String responseMessage) {
        invokeCallback(true, callback, responseCode, responseMessage, null);
    }

    /** Set before each download: a new connection for each request. */
    public static void prepareHttp() {
        // This is a JVM-wide system property, so it affects every HttpURLConnection in the
        // process, not only downloads.
        System.setProperty("http.keepAlive", "false");
    }
}

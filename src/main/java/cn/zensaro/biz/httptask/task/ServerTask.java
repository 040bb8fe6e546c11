package cn.zensaro.biz.httptask.task;

import cn.jpush.im.api.BasicCallback;
import cn.zensaro.biz.JMessageGlobals;
import cn.zensaro.biz.util.NetworkUtil;
import cn.zensaro.common.json.JsonUtils;
import cn.zensaro.network.nativehttp.request.NativeHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** A GET of the messaging service (at JMessageGlobals.serverUrl) whose JSON answer is read into T. */
abstract class ServerTask<T> {

    private final String path;
    private final Class<T> type;
    private final BasicCallback callback;

    ServerTask(String path, Class<T> type, BasicCallback callback) {
        this.path = path;
        this.type = type;
        this.callback = callback;
    }

    /** Keeps what the service answered; 0, or the error code of a request that this one needs besides. */
    abstract int onResult(T result);

    /** Runs the request and tells the callback; 0, or the HTTP status or NativeHttpClient.ERROR_IO. */
    public int execute() {
        T result = null;
        int code;
        String message = "";
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(JMessageGlobals.serverUrl + path).openConnection();
            try {
                code = connection.getResponseCode();
                // Only 200 counts as success. Any other status, even another 2xx, goes back as its
                // own code.
                if (code == HttpURLConnection.HTTP_OK) {
                    try (InputStream in = connection.getInputStream()) {
                        result = JsonUtils.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), type);
                    }
                    // onResult's code replaces 200, so a full success reaches the callback as 0.
                    code = onResult(result);
                } else {
                    message = connection.getResponseMessage();
                }
            } finally {
                // Runs even when reading or parsing throws, before the IOException is turned into
                // ERROR_IO.
                connection.disconnect();
            }
        } catch (IOException e) {
            // A failure of I/O has no HTTP status, so ERROR_IO is returned and message holds the
            // exception text.
            code = NativeHttpClient.ERROR_IO;
            message = String.valueOf(e);
        }
        // The callback runs once on every path, with result null unless a 200 body was parsed.
        NetworkUtil.invokeCallback(true, callback, code, message, new Object[]{result});
        return code;
    }
}

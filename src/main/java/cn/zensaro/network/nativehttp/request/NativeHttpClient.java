/*
 * Runs one blocking GET on the caller's thread and streams the body into the request's file,
 * reporting progress per chunk and ending through the request's callbacks; once opened, the
 * connection is disconnected on every path.
 */
package cn.zensaro.network.nativehttp.request;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class NativeHttpClient {

    /** The request could not be sent or its answer not read. */
    public static final int ERROR_IO = -1;

    private NativeHttpClient() {
    }

    /** GETs the address into the request's file, telling the progress as bytes arrive. */
    public static void download(String url, DownloadRequest request) {
        File file = request.getFile();
        HttpURLConnection connection = null;
        try {
            // Checked before connecting, so a request that is already cancelled sends nothing.
            if (request.isCancelled()) {
                request.onCancelled(file);
                return;
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Sends the request; any status but 200, even another 2xx, goes to onFailure with that
            // status.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                request.onFailure(status, file);
                return;
            }
            // This is -1 when the server gives no length; total is then reported as complete, so
            // each progress call shows the transfer as whole.
            long total = connection.getContentLengthLong();
            long complete = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                // Example: a 20000-byte body read in full 8192-byte chunks reports 8192, 16384,
                // then 20000, each of 20000.
                for (int read; (read = in.read(buffer)) != -1; ) {
                    if (request.isCancelled()) {
                        // Closed before onCancelled so the partial file is released when the
                        // callback gets it.
                        out.close();
                        request.onCancelled(file);
                        return;
                    }
                    out.write(buffer, 0, read);
                    complete += read;
                    request.onProgress(complete, total > 0 ? total : complete);
                }
            }
            request.onSuccess(file);
        } catch (IOException e) {
            request.onFailure(ERROR_IO, file);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

package cn.zensaro.network.nativehttp.request;

import cn.zensaro.common.utils.CancelChecker;

import java.io.File;

/** A download into a file; NativeHttpClient ends it in exactly one of onSuccess, onFailure and onCancelled. */
public abstract class DownloadRequest {

    private final File file;
    private final CancelChecker canceller;

    public DownloadRequest(File file, CancelChecker canceller) {
        this.file = file;
        this.canceller = canceller;
    }

    public File getFile() {
        return file;
    }

    public boolean isCancelled() {
        // A null canceller means the download is never cancelled.
        return canceller != null && canceller.isCancelled();
    }

    public abstract void onSuccess(File file);

    /** errorCode: the HTTP status, or NativeHttpClient.ERROR_IO when no answer came whole. */
    public abstract void onFailure(int errorCode, File file);

    public abstract void onCancelled(File file);

    /**
     * When the server gives no length, total is the byte count so far.
     */
    public abstract void onProgress(long complete, long total);
}

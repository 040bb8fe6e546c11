/*
 * Downloads the media attached to a chat message (full image, image thumbnail, voice clip or
 * generic file) into a directory keyed by the current user and the message's conversation. Each
 * public download method stores its callback and calls tryStart. tryStart checks preconditions,
 * reports an existing file straight away, and registers this instance in DownloadRegistry.
 * resolveFile then picks the target file, and performDownload builds a URL from the key's scheme.
 * executeRequest runs the native HTTP download, either on the shared executor or on the calling
 * thread. DownloadTask handles the outcome: it verifies the checksum, renames the temp file,
 * retries with backoff, and reports to every downloader registered under the same key.
 */
package cn.zensaro.biz.download;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import cn.zensaro.common.concurrent.ThreadPoolFactory;
import cn.zensaro.common.concurrent.ThreadPools;
import cn.zensaro.common.log.Logger;
import cn.zensaro.common.utils.BitmapUtils;
import cn.zensaro.common.utils.CancelChecker;
import cn.zensaro.common.utils.PathBuilder;
import cn.zensaro.biz.JMessageGlobals;
import cn.zensaro.biz.Settings;
import cn.zensaro.biz.model.InternalMessage;
import cn.zensaro.biz.util.CallbackRegistry;
import cn.zensaro.biz.util.NetworkUtil;
import cn.zensaro.biz.util.UrlUtils;
import cn.zensaro.network.nativehttp.request.DownloadRequest;
import cn.zensaro.network.nativehttp.request.NativeHttpClient;
import com.qiniu.util.Crc32;
import com.qiniu.util.Etag;
import cn.jpush.im.android.api.callback.DownloadCompletionCallback;
import cn.jpush.im.android.api.callback.ProgressUpdateCallback;
import cn.jpush.im.android.api.enums.ContentType;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/**
 * An instance carries the state of one download: callback, resolved url, retry count, thumbnail
 * flag and cancel flag. Reusing one instance for several downloads shares all of these between
 * them.
 */
public class MediaDownloader {

    // String tables, stored XOR-encoded with a five-value key each
    private static final String[] STRINGS = decode(new String[]{
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""},
            new int[]{76, 64, 117, 80, 42});

    private static final String[] TASK_STRINGS = decode(new String[]{
            "", "", "", "", "", "", "", "", "", ""},
            new int[]{78, 86, 16, 108, 27});

    private static final String[] PROGRESS_STRINGS = decode(new String[]{
            "", "", ""},
            new int[]{48, 127, 123, 48, 58});

    /**
     * Shared by all instances; used only for tasks whose notifyUi flag is true, so those downloads
     * run off the caller's thread.
     */
    public static final ExecutorService downloadExecutor = ThreadPoolFactory.createExecutor();

    /**
     * Incremented before each retry decision, so it counts failed attempts for this instance
     * across every retry of its task.
     */
    private int retryCount = 0;

    /**
     * Set only by downloadThumbnail. It selects the thumbnail directory in tryStart and is part of
     * the key used to add and remove this downloader in DownloadRegistry.
     */
    private boolean thumbnail = false;

    /**
     * Handed to DownloadRequest so the running request can poll the cancel flag; a cancel then
     * ends in onCancelled.
     */
    private CancelChecker cancelChecker = new CancelChecker() {
        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    };

    /**
     * Written by performDownload and read again by retryDownload, so every retry requests the same
     * address.
     */
    private String url;

    private DownloadCompletionCallback completionCallback;

    /**
     * Volatile because cancel() may be called on a different thread from the one running the
     * request that polls it.
     */
    private volatile boolean cancelled = false;

    /**
     * Expected checksum of a downloaded file. A crc32 of 0 means the CRC is not used and the etag
     * is compared instead.
     */
    public static final class FileChecksum {
        public long crc32 = 0L;
        public String etag = "";
    }

    /**
     * Each character is XORed with the key entry at its index modulo 5, so the key repeats every
     * five characters. For example, index 7 uses key[2]. Results are interned.
     */
    private static String[] decode(String[] encoded, int[] key) {
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char) (chars[j] ^ key[j % 5]);
            }
            decoded[i] = new String(chars).intern();
        }
        return decoded;
    }

    /**
     * Only raises the flag. The request sees it through cancelChecker, and onCancelled then
     * deletes the partial file and reports 871327.
     */
    public void cancel() {
        cancelled = true;
    }

    /**
     * Sets thumbnail before tryStart so that the existence check and registry key use the
     * thumbnail directory. The reduced size is then requested from the server.
     */
    public void downloadThumbnail(
            InternalMessage message, int imageWidth, int imageHeight, String mediaKey,
            DownloadCompletionCallback callback, boolean isRunInUiThread) {

        ContentType contentType = ContentType.image;
        thumbnail = true;
        completionCallback = callback;

        if (!tryStart(contentType, message, mediaKey, callback)) {
            return;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = imageWidth;
        options.outHeight = imageHeight;
        // Integer division truncates the size. For example, a 1200x800 image with a sample size of
        // 4 is requested as 300x200.
        int sampleSize = BitmapUtils.computeSampleSize(options,
                JMessageGlobals.maxImageSideLength, 150);
        int thumbWidth = options.outWidth / sampleSize;
        int thumbHeight = options.outHeight / sampleSize;

        File targetFile = resolveFile(message, contentType, mediaKey, STRINGS[20]);
        // No checksum is passed, so thumbnails are never verified in onSuccess.
        DownloadTask downloadTask = new DownloadTask(targetFile, cancelChecker, message, null, mediaKey);
        downloadTask.notifyUi = isRunInUiThread;

        performDownload(mediaKey, contentType, thumbnail, thumbWidth, thumbHeight, downloadTask);
    }

    public void downloadImage(
            InternalMessage message, String mediaKey,
            FileChecksum checksum, DownloadCompletionCallback callback) {

        ContentType contentType = ContentType.image;
        completionCallback = callback;

        if (!tryStart(contentType, message, mediaKey, callback)) {
            return;
        }

        File targetFile = resolveFile(message, contentType, mediaKey, STRINGS[16]);
        DownloadTask downloadTask = new DownloadTask(targetFile, cancelChecker, message, checksum, mediaKey);
        // With notifyUi false, executeRequest runs the request on the calling thread, and
        // completion callbacks get false as their first argument.
        downloadTask.notifyUi = false;

        performDownload(mediaKey, contentType, thumbnail, 0, 0, downloadTask);
    }

    public void downloadVoice(
            InternalMessage message, String mediaKey,
            DownloadCompletionCallback callback, boolean isRunInUiThread) {

        ContentType contentType = ContentType.voice;
        completionCallback = callback;
        // The suffixed key is used consistently for the existence check, registry entry, target
        // file name and URL, so all four must agree.
        String mediaKeyReal = mediaKey + STRINGS[14];
        File targetFile;

        if (!tryStart(contentType, message, mediaKeyReal, callback)) {
            return;
        }

        targetFile = resolveFile(message, contentType, mediaKeyReal, STRINGS[15]);

        DownloadTask downloadTask = new DownloadTask(targetFile, cancelChecker, message, null, mediaKeyReal);
        downloadTask.notifyUi = isRunInUiThread;
        performDownload(mediaKeyReal, contentType, thumbnail, 0, 0, downloadTask);
    }

    public void downloadFile(
            InternalMessage message, String mediaKey,
            FileChecksum checksum, DownloadCompletionCallback callback) {

        ContentType contentType = ContentType.file;
        completionCallback = callback;

        if (!tryStart(contentType, message, mediaKey, callback)) {
            return;
        }

        File targetFile = resolveFile(message, contentType, mediaKey, STRINGS[13]);
        DownloadTask downloadTask = new DownloadTask(targetFile, cancelChecker, message, checksum, mediaKey);
        downloadTask.notifyUi = false;

        performDownload(mediaKey, contentType, thumbnail, 0, 0, downloadTask);
    }

    /**
     * Returns true only when this instance should start a network download. The checks run in
     * order: network preconditions, then a null message (error 871101), then an existing target
     * file (success callback with status 0 and no registry entry), then registration.
     */
    private boolean tryStart(ContentType contentType, InternalMessage message, String mediaKey,
                             DownloadCompletionCallback callback) {
        if (!NetworkUtil.checkPreconditions(STRINGS[19], callback)) {
            return false;
        }

        // Checked before any path is built, because every path below dereferences message.
        if (message == null) {
            Logger.error(STRINGS[4], STRINGS[18]);
            NetworkUtil.invokeErrorCallback(callback, 871101, STRINGS[5]);
            return false;
        }

        String filePath;
        switch (contentType) {
            case image:
                if (!thumbnail) {
                    filePath = PathBuilder.getImageDir(
                            JMessageGlobals.appContext, String.valueOf(Settings.getMyUserId()),
                            message.getTargetType().toString(), message.getTargetID(), message.getTargetAppKey())
                            + File.separator + UrlUtils.getFileName(mediaKey);
                } else {
                    // Must name the same file that resolveFile later returns, otherwise a finished
                    // download would never be found by this check.
                    filePath = PathBuilder.getThumbnailDir(
                            JMessageGlobals.appContext, String.valueOf(Settings.getMyUserId()),
                            message.getTargetType().toString(), message.getTargetID(), message.getTargetAppKey())
                            + File.separator + UrlUtils.getFileName(mediaKey);
                }
                break;

            case voice:
                filePath = PathBuilder.getVoiceDir(
                        JMessageGlobals.appContext, String.valueOf(Settings.getMyUserId()),
                        message.getTargetType().toString(), message.getTargetID(), message.getTargetAppKey())
                        + File.separator + UrlUtils.getFileName(mediaKey);
                break;

            case file:
                filePath = PathBuilder.getFileDir(
                        JMessageGlobals.appContext, String.valueOf(Settings.getMyUserId()),
                        message.getTargetType().toString(), message.getTargetID(), message.getTargetAppKey())
                        + File.separator + UrlUtils.getFileName(mediaKey);
                break;

            default:
                filePath = null;
                break;
        }

        File file = null;
        if (filePath != null) {
            file = new File(filePath);
        }
        if (file != null && file.exists()) {
            // 文件已存在，不用下载
            NetworkUtil.invokeCallback(true, callback, 0, STRINGS[17], new Object[]{file});
            return false;
        }

        // Its result decides whether this instance goes on to download. The registry later returns
        // this instance from removeDownloaders, so its callback can be invoked.
        return DownloadRegistry.getInstance().addDownloader(message, mediaKey, thumbnail, this);
    }

    /**
     * Returns null for content types other than image, voice and file.
     */
    private static File resolveFile(InternalMessage message, ContentType contentType, String mediaKey,
                                    String type) {
        String targetDir;
        switch (contentType) {
            case image:
                // downloadImage passes exactly the entry compared here and gets the image
                // directory; any other type string, including the one downloadThumbnail passes,
                // falls to the thumbnail directory.
                if (type.equals(STRINGS[16])) {
                    targetDir = PathBuilder.getImageDir(
                            JMessageGlobals.appContext, String.valueOf(Settings.getMyUserId()),
                            message.getTargetType().toString(), message.getTargetID(), message.getTargetAppKey());
                } else {
                    targetDir = PathBuilder.getThumbnailDir(
                            JMessageGlobals.appContext, String.valueOf(Settings.getMyUserId()),
                            message.getTargetType().toString(), message.getTargetID(), message.getTargetAppKey());
                }
                break;

            case voice:
                targetDir = PathBuilder.getVoiceDir(
                        JMessageGlobals.appContext, String.valueOf(Settings.getMyUserId()),
                        message.getTargetType().toString(), message.getTargetID(), message.getTargetAppKey());
                break;

            case file:
                targetDir = PathBuilder.getFileDir(
                        JMessageGlobals.appContext, String.valueOf(Settings.getMyUserId()),
                        message.getTargetType().toString(), message.getTargetID(), message.getTargetAppKey());
                break;

            default:
                return null;
        }

        return PathBuilder.buildFile(targetDir, UrlUtils.getFileName(mediaKey));
    }

    /**
     * Clears url first, so a key with an unrecognised scheme leaves it empty. That path then takes
     * the same failure branch as a key with no scheme at all: registry removal plus error 871101.
     */
    private void performDownload(
            String mediaKey, ContentType contentType, boolean isThumbnail,
            int thumbnailWidth, int thumbnailHeight, final DownloadTask downloadTask) {
        url = "";
        String protocol = UrlUtils.getScheme(mediaKey);

        if (!TextUtils.isEmpty(protocol)) {
            if (protocol.equalsIgnoreCase(STRINGS[7])) {
                // For thumbnails the query carries the computed width and height; otherwise an
                // empty query array is appended.
                url =  isThumbnail ?
                        UrlUtils.appendQuery(
                                mediaKey,
                                new String[] {
                                        STRINGS[10], "", "", String.valueOf(thumbnailWidth), "",
                                        String.valueOf(thumbnailHeight)})
                        : UrlUtils.appendQuery(mediaKey, new String[] {});
            } else if (protocol.equalsIgnoreCase(STRINGS[6])) {
                // Each content type gets its own table entry for buildMediaUrl. Only an image
                // thumbnail passes a third argument; other types pass null.
                if (contentType.equals(ContentType.image)) {
                    url = isThumbnail ?
                            UrlUtils.buildMediaUrl(mediaKey, STRINGS[12], STRINGS[1])
                            : UrlUtils.buildMediaUrl(mediaKey, STRINGS[12], null);
                } else if (contentType.equals(ContentType.voice)) {
                    url = UrlUtils.buildMediaUrl(mediaKey, STRINGS[11], null);
                } else if (contentType.equals(ContentType.file)) {
                    url = UrlUtils.buildMediaUrl(mediaKey, STRINGS[8], null);
                }
            } else if (protocol.equalsIgnoreCase(STRINGS[0])) {
                url = UrlUtils.buildUrl(mediaKey, isThumbnail);
            }

            Logger.debug(STRINGS[4], STRINGS[2] + url);
            if (UrlUtils.isEmpty(url)) {
                Logger.error(STRINGS[4], STRINGS[3]);
                // The registry entry is removed before the error callback, so the failed key is
                // not left registered.
                DownloadRegistry.getInstance().removeDownloaders(downloadTask.message, mediaKey, thumbnail);
                NetworkUtil.invokeErrorCallback(completionCallback, 871101, STRINGS[5]);
            } else {
                executeRequest(url, downloadTask);
            }
        } else {
            Logger.error(STRINGS[4], STRINGS[9]);
            DownloadRegistry.getInstance().removeDownloaders(downloadTask.message, mediaKey, thumbnail);
            NetworkUtil.invokeErrorCallback(completionCallback, 871101, STRINGS[5]);
        }

    }

    /**
     * Also used by retryDownload. A synchronous task therefore retries on whatever thread
     * delivered the failure.
     */
    private void executeRequest(final String targetURL, final DownloadTask downloadTask) {
        if (downloadTask.notifyUi) {
            Callable<Object> downloadCall = new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    NetworkUtil.prepareHttp();
                    NativeHttpClient.download(targetURL, downloadTask);
                    return null;
                }
            };
            ThreadPools.execute(downloadCall, downloadExecutor);
        } else {
            NetworkUtil.prepareHttp();
            NativeHttpClient.download(targetURL, downloadTask);
        }
    }

    /**
     * A zero CRC selects an etag comparison, which ignores case and fails on a null etag. An
     * IOException while hashing counts as a mismatch, which sends onSuccess into a retry.
     */
    private static boolean verifyChecksum(FileChecksum expectedChecksum, File targetFile) {
        try {
            if (0L == expectedChecksum.crc32) {
                String actualEtag = Etag.file(targetFile);
                return actualEtag != null && actualEtag.equalsIgnoreCase(expectedChecksum.etag);
            } else {
                return (expectedChecksum.crc32 == Crc32.file(targetFile));
            }
        } catch (IOException ex) {
            return false;
        }

    }

    /**
     * Inner, non-static class. It reads the outer url, retryCount and thumbnail fields, so retries
     * and registry keys follow the owning downloader's state.
     */
    final class DownloadTask extends DownloadRequest {

        private File targetFile;
        private InternalMessage message;
        private FileChecksum checksum;
        String mediaKey;
        boolean notifyUi;
        /**
         * Highest progress fraction reported so far. It is kept across retries because
         * retryDownload resubmits this same task.
         */
        private double lastProgress = 0;

        public DownloadTask(File targetFile, CancelChecker canceller, InternalMessage message,
                            FileChecksum checksum, String mediaKey) {
            // Data lands in a temp file next to the target, so a partial download is never seen at
            // the target path by tryStart's existence check.
            super(new File(targetFile.getAbsolutePath() + TASK_STRINGS[3]), canceller);
            this.targetFile = targetFile;
            this.message = message;
            this.checksum = checksum;
            this.mediaKey = mediaKey;
        }

        @Override
        public void onSuccess(File tempFile) {
            // The checksum is tested on the temp file before any rename, so a corrupt download
            // never replaces the target.
            if (checksum != null && !verifyChecksum(checksum, tempFile)) {
                Logger.debug(TASK_STRINGS[1], TASK_STRINGS[7]);
                retryDownload(tempFile);
                return;
            }
            // An existing target is deleted first because File.renameTo can fail when the
            // destination exists.
            if (targetFile.exists()) {
                targetFile.delete();
            }
            // If the rename fails, the temp file is deleted and the waiters receive 871404 with no
            // file.
            if (tempFile.renameTo(targetFile)) {
                Logger.info(TASK_STRINGS[1], TASK_STRINGS[5] + targetFile);
                notifyCallbacks(0, TASK_STRINGS[6], targetFile);
            } else {
                Logger.severe(TASK_STRINGS[1], TASK_STRINGS[4]);
                tempFile.delete();
                notifyCallbacks(871404, TASK_STRINGS[8], null);
            }
        }

        @Override
        public void onFailure(int errorCode, File incompleteFile) {
            Logger.error(TASK_STRINGS[1], TASK_STRINGS[0] + errorCode);
            retryDownload(incompleteFile);
        }

        @Override
        public void onCancelled(File incompleteFile) {
            // The partial file is removed before waiters are told, so no leftover remains from a
            // cancelled download.
            incompleteFile.delete();
            notifyCallbacks(871327, TASK_STRINGS[2], null);
        }

        @Override
        public void onProgress(long complete, long total) {
            // Progress is only forwarded when it strictly increases. For example, 512 of 1024
            // gives 0.5; a later report of 0.5 or lower is dropped.
            final double progress =  (double) complete / total;
            if (lastProgress >= progress) {
                return;
            }
            lastProgress = progress;
            final Collection<ProgressUpdateCallback> callbacks =
                    CallbackRegistry.getProgressCallbacks(message.getTargetID(),
                            message.getTargetAppKey(), message.getId());
            if (callbacks != null) {
                for (final ProgressUpdateCallback callback : callbacks) {
                    // Each progress callback runs on the UI or background executor according to
                    // its own isRunInUIThread flag.
                    Executor executor = callback.isRunInUIThread() ?
                            ThreadPools.uiExecutor : ThreadPools.backgroundExecutor;
                    Callable<Object> call = new Callable<Object>() {
                        @Override
                        public Object call() throws Exception {
                            // Exceptions from a listener are caught and logged inside the task, so
                            // they do not propagate into the executor.
                            try {
                                NetworkUtil.invokeCallback(true, callback, 0, PROGRESS_STRINGS[0],
                                        new Object[]{progress});
                            } catch (Throwable e) {
                                Logger.warn(PROGRESS_STRINGS[2], PROGRESS_STRINGS[1], e);
                            }
                            return null;
                        }
                    };
                    ThreadPools.execute(call, executor);
                }
            }
        }

        /**
         * The count is incremented before the check, so the waits are 2, 4 and 8 seconds for
         * attempts 1 to 3. The fourth failure deletes the file and reports 871404. The sleep
         * blocks the thread that delivered the callback.
         */
        private void retryDownload(File incompleteFile) {
            Logger.verbose(TASK_STRINGS[1], TASK_STRINGS[9] + retryCount);
            retryCount++;
            if (retryCount <= 3) {
                try {
                    Thread.sleep((long) (Math.pow(2, retryCount) * 1000));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                executeRequest(url, this);
            } else {
                incompleteFile.delete();
                notifyCallbacks(871404, TASK_STRINGS[8], null);
            }
        }

        /**
         * Clears the message's progress listeners and removes every downloader registered under
         * this message, key and thumbnail flag. Each one's completion callback gets the same
         * status, text and file, with this task's notifyUi as the first argument. A null list
         * notifies nobody.
         */
        private void notifyCallbacks(
                int status, String errorMsg, File file) {
            CallbackRegistry.clearProgressCallbacks(message.getTargetID(),
                    message.getTargetAppKey(), message.getId());
            List<MediaDownloader> downloaders = DownloadRegistry.getInstance()
                    .removeDownloaders(message, mediaKey, thumbnail);
            if (downloaders != null) {
                for (MediaDownloader downloader : downloaders) {
                    NetworkUtil.invokeCallback(
                            notifyUi, downloader.completionCallback, status, errorMsg,
                            new Object[]{file});
                }
            }
        }
    }
}

/*
 * Groups several part contents under one content type and downloads the parts that ask for it when
 * a message arrives. autoDownloadWhenMsgReceived starts one MediaDownloader per such part, each
 * with its own callback. The callbacks share a countdown and a first-error slot; the last one to
 * finish tells the caller once. A part that downloads keeps the local path on itself: a thumbnail
 * path for images, a file path otherwise.
 */
package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.callback.DownloadCompletionCallback;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.model.Message;
import cn.zensaro.biz.download.MediaDownloader;
import cn.zensaro.biz.model.InternalMessage;
import cn.zensaro.biz.util.NetworkUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** A content made of parts, for the kinds that have no content class of their own (video, file, location, custom). */
public class CompoundContent extends MessageContent {

    private final ContentType contentType;
    private final List<MessageContent> parts;

    public CompoundContent(ContentType contentType, List<MessageContent> parts) {
        this.contentType = contentType;
        this.parts = parts;
    }

    @Override
    public ContentType getContentType() {
        return contentType;
    }

    @Override
    public boolean needAutoDownloadWhenRecv() {
        // True as soon as any part asks for a download; false for an empty list.
        for (MessageContent part : parts) {
            if (part.needAutoDownloadWhenRecv()) {
                return true;
            }
        }
        return false;
    }

    /** Downloads the parts that need it, then calls back once: with 0, or with the first part's error. */
    public void autoDownloadWhenMsgReceived(Message message, final DownloadCompletionCallback callback) {
        List<MessageContent> downloads = new ArrayList<>();
        for (MessageContent part : parts) {
            if (part.needAutoDownloadWhenRecv()) {
                downloads.add(part);
            }
        }
        // With nothing to download the caller is told success at once, so it is still called
        // exactly once.
        if (downloads.isEmpty()) {
            NetworkUtil.invokeCallback(true, callback, 0, "", null);
            return;
        }
        // Counts the parts still running; the callback that brings it to 0 does the reporting.
        final AtomicInteger remaining = new AtomicInteger(downloads.size());
        final AtomicInteger firstError = new AtomicInteger(0);
        for (final MessageContent part : downloads) {
            DownloadCompletionCallback partCallback = new DownloadCompletionCallback(false) {
                @Override
                public void onComplete(int responseCode, String responseMessage, File file) {
                    if (responseCode != 0) {
                        // compareAndSet keeps only the first nonzero code; codes 0, 5, 7 in that
                        // order report 5.
                        firstError.compareAndSet(0, responseCode);
                    } else if (part instanceof ImageContent) {
                        ((ImageContent) part).setLocalThumbnailPath(file.getAbsolutePath());
                    } else {
                        ((VoiceContent) part).setLocalPath(file.getAbsolutePath());
                    }
                    if (remaining.decrementAndGet() == 0) {
                        // The message passed on belongs to the last part to finish, which may not
                        // be the failing one.
                        NetworkUtil.invokeCallback(true, callback, firstError.get(), responseMessage, null);
                    }
                }
            };
            // Any part that is not an image is treated as voice; among the shown contents only
            // these two ask for a download.
            if (part instanceof ImageContent) {
                ImageContent image = (ImageContent) part;
                new MediaDownloader().downloadThumbnail((InternalMessage) message, image.getWidth(), image.getHeight(),
                        image.getMediaID(), partCallback, false);
            } else {
                new MediaDownloader().downloadVoice((InternalMessage) message, ((VoiceContent) part).getMediaID(),
                        partCallback, false);
            }
        }
    }
}

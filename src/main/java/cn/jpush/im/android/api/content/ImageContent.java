/*
 * Image content that is always auto-downloaded when its message arrives. CompoundContent passes
 * width, height and mediaID to the thumbnail download and stores the result through
 * setLocalThumbnailPath.
 */
package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.enums.ContentType;

public class ImageContent extends MessageContent {

    private int width;
    private int height;
    private String mediaID;
    /**
     * Stays null until setLocalThumbnailPath is called, as after a successful thumbnail download.
     */
    private String localThumbnailPath;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getMediaID() {
        return mediaID;
    }

    public String getLocalThumbnailPath() {
        return localThumbnailPath;
    }

    public void setLocalThumbnailPath(String localThumbnailPath) {
        this.localThumbnailPath = localThumbnailPath;
    }

    @Override
    public ContentType getContentType() {
        return ContentType.image;
    }

    @Override
    public boolean needAutoDownloadWhenRecv() {
        return true;
    }
}

/*
 * Voice content that is always auto-downloaded on receipt. Its mediaID names the media to fetch,
 * and localPath stays null until the downloaded file's path is set.
 */
package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.enums.ContentType;

public class VoiceContent extends MessageContent {

    private String mediaID;
    private String localPath;

    public String getMediaID() {
        return mediaID;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    @Override
    public ContentType getContentType() {
        return ContentType.voice;
    }

    @Override
    public boolean needAutoDownloadWhenRecv() {
        return true;
    }
}

package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.enums.ContentType;

/** What a message carries. */
public abstract class MessageContent {

    /**
     * Subclasses name their own kind. CompoundContent returns whatever kind it was given.
     */
    public abstract ContentType getContentType();

    /** Whether a media of this content is downloaded as soon as its message is received. */
    public boolean needAutoDownloadWhenRecv() {
        return false;
    }
}

package cn.zensaro.biz.download;

import cn.zensaro.biz.model.InternalMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The downloaders waiting for each media: the first one downloads it, all are told when it ends. */
public final class DownloadRegistry {

    private static final DownloadRegistry instance = new DownloadRegistry();

    /**
     * Guarded by this object's lock, since every access goes through a synchronized method.
     */
    private final Map<String, List<MediaDownloader>> downloaders = new HashMap<>();

    public static DownloadRegistry getInstance() {
        return instance;
    }

    /** True when this is the first downloader of the media, which then starts the download. */
    public synchronized boolean addDownloader(InternalMessage message, String mediaKey, boolean thumbnail,
                                              MediaDownloader downloader) {
        String key = key(message, mediaKey, thumbnail);
        List<MediaDownloader> waiting = downloaders.get(key);
        if (waiting == null) {
            waiting = new ArrayList<>();
            downloaders.put(key, waiting);
        }
        waiting.add(downloader);
        // A later downloader of the same key only waits: with two in the list it gets false.
        return waiting.size() == 1;
    }

    public synchronized List<MediaDownloader> removeDownloaders(InternalMessage message, String mediaKey, boolean thumbnail) {
        // Returns null when no downloader was waiting. Taking them all at once lets the finished
        // download tell each one exactly once.
        return downloaders.remove(key(message, mediaKey, thumbnail));
    }

    /**
     * Thumbnail and full media download separately because the flag is part of the key. A group 42
     * thumbnail of media m1 with app key k gives group/42/k/m1/true.
     */
    private static String key(InternalMessage message, String mediaKey, boolean thumbnail) {
        return message.getTargetType() + "/" + message.getTargetID() + "/" + message.getTargetAppKey() + "/"
                + mediaKey + "/" + thumbnail;
    }
}

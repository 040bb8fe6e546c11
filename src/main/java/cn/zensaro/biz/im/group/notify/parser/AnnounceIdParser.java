package cn.zensaro.biz.im.group.notify.parser;

import cn.zensaro.biz.model.GroupAnnouncement;
import cn.zensaro.common.json.JsonUtils;

public final class AnnounceIdParser {

    private AnnounceIdParser() {
    }

    /** The announceID of an announcement event's content; 0 when it has none. */
    public static int parseId(String content) {
        GroupAnnouncement announcement = JsonUtils.fromJson(content, GroupAnnouncement.class);
        // Content that parses to nothing gives 0 rather than failing.
        return announcement == null ? 0 : announcement.getAnnounceID();
    }
}

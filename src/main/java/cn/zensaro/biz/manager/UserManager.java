/*
 * Keeps users by uid in the singleton. A lookup by username and app key scans every stored user;
 * Conversation.targetInfo and InternalMessage.getFromUser look users up this way.
 */
package cn.zensaro.biz.manager;

import cn.zensaro.biz.model.InternalUserInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The users known here, in memory, by uid. */
public final class UserManager {

    private static final UserManager instance = new UserManager();

    private final Map<Long, InternalUserInfo> users = new ConcurrentHashMap<>();

    public static UserManager getInstance() {
        return instance;
    }

    public InternalUserInfo getUserInfo(long uid) {
        return users.get(uid);
    }

    public InternalUserInfo getUserInfo(String username, String appKey) {
        // Linear scan: the first user whose username and appKey both match is returned, and null
        // when none does.
        for (InternalUserInfo user : users.values()) {
            if (username.equals(user.getUserName()) && appKey.equals(user.getAppKey())) {
                return user;
            }
        }
        return null;
    }

    public void saveUserInfo(InternalUserInfo user) {
        // A later save with the same uid replaces the earlier user.
        users.put(user.getUserID(), user);
    }
}

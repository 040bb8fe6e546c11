package cn.zensaro.biz.manager;

import cn.zensaro.biz.model.UserInfo2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The users known here, in memory, by uid. */
public final class UserManager {

    private static final UserManager instance = new UserManager();

    private final Map<Long, UserInfo2> users = new ConcurrentHashMap<>();

    public static UserManager getInstance() {
        return instance;
    }

    public UserInfo2 getUserInfo(long uid) {
        return users.get(uid);
    }

    public UserInfo2 getUserInfo(String username, String appKey) {
        for (UserInfo2 user : users.values()) {
            if (username.equals(user.getUserName()) && appKey.equals(user.getAppKey())) {
                return user;
            }
        }
        return null;
    }

    public void saveUserInfo(UserInfo2 user) {
        users.put(user.getUserID(), user);
    }
}

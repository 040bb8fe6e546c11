/*
 * Resolves user ids to usernames: ids UserManager already knows are read directly, and the rest
 * are fetched one at a time on the calling thread with GetUserInfoTask. The outcome goes to a
 * UsersCallback through NetworkUtil.invokeCallback, and UsersCallback funnels its gotResult
 * overloads into the one that takes the username list.
 */
package cn.zensaro.biz.util;

import cn.jpush.im.api.BasicCallback;
import cn.zensaro.biz.httptask.task.GetUserInfoTask;
import cn.zensaro.biz.manager.UserManager;
import cn.zensaro.biz.model.InternalUserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class UserInfoUtil {

    private UserInfoUtil() {
    }

    public abstract static class UsersCallback extends BasicCallback {

        public UsersCallback(boolean runInUIThread) {
            super(runInUIThread);
        }

        public abstract void gotResult(int responseCode, String responseMessage, List<String> usernames);

        @Override
        public void gotResult(int responseCode, String responseMessage) {
            gotResult(responseCode, responseMessage, (List<String>) null);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void gotResult(int responseCode, String responseMessage, Object... result) {
            // On success the list arrives as the only element of the results array that
            // fetchUserInfos passes in.
            gotResult(responseCode, responseMessage, (List<String>) first(result));
        }
    }

    /** The username of a known user, or null. */
    public static String getUsername(Long uid) {
        InternalUserInfo user = UserManager.getInstance().getUserInfo(uid);
        return user == null ? null : user.getUserName();
    }

    /** Fetches the users not known yet, then calls back with 0 and all their usernames, or with the first error. */
    public static void fetchUserInfos(Set<Long> uids, UsersCallback callback) {
        // A one-slot array lets the anonymous callback hand the task's error message back to this
        // method.
        final String[] error = new String[1];
        BasicCallback errorMessage = new BasicCallback(false) {
            @Override
            public void gotResult(int responseCode, String responseMessage) {
                error[0] = responseMessage;
            }
        };
        List<String> usernames = new ArrayList<>();
        for (Long uid : uids) {
            if (getUsername(uid) == null) {
                // Runs synchronously and returns the response code; the first non-zero code stops
                // the loop and is reported with the message captured in error[0].
                int code = new GetUserInfoTask(uid, errorMessage, false, false, false).execute();
                if (code != 0) {
                    NetworkUtil.invokeCallback(true, callback, code, error[0], null);
                    return;
                }
            }
            // Read again rather than reused from the check above, which was null for a fetched
            // user.
            usernames.add(getUsername(uid));
        }
        // An empty uids set reaches here at once, calling back 0 with an empty list.
        NetworkUtil.invokeCallback(true, callback, 0, "", new Object[]{usernames});
    }
}

package cn.zensaro.biz.httptask.task;

import android.net.Uri;

import cn.jpush.im.api.BasicCallback;
import cn.zensaro.biz.manager.UserManager;
import cn.zensaro.biz.model.InternalUserInfo;

/**
 * Fetches a user from the service into UserManager. The three flags are accepted as the callers give
 * them: they have no evident meaning here.
 */
public class GetUserInfoTask extends ServerTask<InternalUserInfo> {

    public GetUserInfoTask(String username, String appKey, BasicCallback callback,
                           boolean flag1, boolean flag2, boolean flag3) {
        // Both parts are URL-encoded, so a username with a slash or space stays one path segment.
        super("/users/" + Uri.encode(appKey) + "/" + Uri.encode(username), InternalUserInfo.class, callback);
    }

    public GetUserInfoTask(long uid, BasicCallback callback, boolean flag1, boolean flag2, boolean flag3) {
        // A uid alone names the user, with no app key in the path.
        super("/users/" + uid, InternalUserInfo.class, callback);
    }

    @Override
    int onResult(InternalUserInfo user) {
        UserManager.getInstance().saveUserInfo(user);
        return 0;
    }
}

package cn.zensaro.biz.model;

import android.text.TextUtils;

import cn.jpush.im.android.api.model.UserInfo;

/** A user, as the service describes it. */
public class InternalUserInfo extends UserInfo {

    private String userName;
    private String appKey;
    private String nickname;
    private String notename;

    public String getUserName() {
        return userName;
    }

    public String getAppKey() {
        return appKey;
    }

    /** The name that this user gave the other. */
    public String getNotename() {
        return notename;
    }

    /** The note name when asked for and set, else the nickname when set, else the username. */
    public String getDisplayName(boolean withNotename) {
        // An empty note name counts as unset.
        if (withNotename && !TextUtils.isEmpty(notename)) {
            return notename;
        }
        // An empty nickname falls back to the username, which may itself be null.
        return TextUtils.isEmpty(nickname) ? userName : nickname;
    }
}

/*
 * The getters build a path from the files dir, the user id, a conversation folder and a media
 * kind; buildFile makes the folder and names a file in it.
 */
package cn.zensaro.common.utils;

import android.content.Context;

import java.io.File;

/** Folders for a user's media, one set per conversation, under the app's files dir. */
public final class PathBuilder {

    private PathBuilder() {
    }

    public static String getImageDir(Context context, String uid, String targetType, String targetId, String appKey) {
        return dir(context, uid, targetType, targetId, appKey, "image");
    }

    public static String getThumbnailDir(Context context, String uid, String targetType, String targetId, String appKey) {
        return dir(context, uid, targetType, targetId, appKey, "thumbnail");
    }

    public static String getVoiceDir(Context context, String uid, String targetType, String targetId, String appKey) {
        return dir(context, uid, targetType, targetId, appKey, "voice");
    }

    public static String getFileDir(Context context, String uid, String targetType, String targetId, String appKey) {
        return dir(context, uid, targetType, targetId, appKey, "file");
    }

    /** The file of that name in the folder, which is made when missing. */
    public static File buildFile(String dir, String name) {
        File folder = new File(dir);
        // mkdirs answers false both when the folder exists and when it cannot be made; the result
        // is not checked, so the File is returned either way.
        folder.mkdirs();
        return new File(folder, name);
    }

    /**
     * Example: uid "1", type "single", id "user2", key "app", kind "voice" gives
     * <filesDir>/1/single_user2_app/voice. The parts are joined as given, with no escaping.
     */
    private static String dir(Context context, String uid, String targetType, String targetId, String appKey,
                              String kind) {
        return context.getFilesDir() + File.separator + uid + File.separator
                + targetType + "_" + targetId + "_" + appKey + File.separator + kind;
    }
}

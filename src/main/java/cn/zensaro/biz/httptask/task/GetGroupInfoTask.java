package cn.zensaro.biz.httptask.task;

import cn.jpush.im.android.api.callback.GetGroupInfoCallback;
import cn.zensaro.biz.manager.GroupManager;
import cn.zensaro.biz.model.InternalGroupInfo;

/**
 * Fetches a group's info and then its members from the service; the callback, when there is one, is
 * told after both. The flags are accepted as the callers give them: they have no evident meaning here.
 */
public class GetGroupInfoTask extends ServerTask<InternalGroupInfo> {

    private final long groupId;

    public GetGroupInfoTask(long groupId, GetGroupInfoCallback callback, boolean flag1) {
        // The callback is passed on, so it is told only after onResult, and so after the member
        // fetch too.
        super("/groups/" + groupId, InternalGroupInfo.class, callback);
        this.groupId = groupId;
    }

    public GetGroupInfoTask(long groupId, GetGroupInfoCallback callback, boolean flag1, boolean flag2) {
        this(groupId, callback, flag1);
    }

    public GetGroupInfoTask(long groupId, GetGroupInfoCallback callback, boolean flag1, boolean flag2,
                            boolean flag3, boolean flag4) {
        this(groupId, callback, flag1);
    }

    @Override
    int onResult(InternalGroupInfo groupInfo) {
        GroupManager.getInstance().saveGroupInfo(groupInfo);
        // Members are fetched synchronously here. A nonzero code from them becomes this task's
        // result, though the group info is already saved.
        return new GetGroupMembersTask(groupId, false, false).execute();
    }
}

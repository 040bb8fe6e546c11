package cn.zensaro.biz.storage;

import cn.zensaro.biz.manager.GroupManager;
import cn.zensaro.biz.model.InternalGroupInfo;

/** The flags that the service sets on a group, from the group's info. */
public final class GroupFlags {

    private GroupFlags() {
    }

    /** The flag's value; 0 when it is unset or the group is not known. */
    public static int getFlag(long groupId, String name) {
        InternalGroupInfo groupInfo = GroupManager.getInstance().getGroupInfo(groupId);
        // An unknown group and an unset flag both give 0.
        return groupInfo == null ? 0 : groupInfo.getFlag(name);
    }
}

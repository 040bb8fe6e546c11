package cn.zensaro.biz.model;

import cn.jpush.im.android.api.model.GroupInfo;
import cn.zensaro.biz.storage.GroupMemberCache;

import java.util.Map;
import java.util.Set;

/** A group, as the service describes it. */
public class InternalGroupInfo extends GroupInfo {

    /**
     * These fields are read from the group's JSON.
     */
    private long groupID;
    private String groupName;
    private Map<String, Integer> flags;

    public long getGroupID() {
        return groupID;
    }

    public String getGroupName() {
        return groupName;
    }

    /** The uids of the members known here. */
    public Set<Long> getMembers() {
        // Read from GroupMemberCache each time: a copy, and empty when the members were never
        // loaded.
        return GroupMemberCache.getMemberIds(groupID);
    }

    /** The group's flag of that name; 0 when unset. */
    public int getFlag(String name) {
        // flags is null when the group info carried none.
        Integer flag = flags == null ? null : flags.get(name);
        return flag == null ? 0 : flag;
    }
}

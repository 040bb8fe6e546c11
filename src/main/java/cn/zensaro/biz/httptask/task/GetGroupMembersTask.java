package cn.zensaro.biz.httptask.task;

import cn.zensaro.biz.manager.GroupManager;
import cn.zensaro.biz.model.GroupMember;

import java.util.HashMap;
import java.util.Map;

/**
 * Fetches a group's members from the service into the group's member cache. The two flags are accepted
 * as the callers give them: they have no evident meaning here.
 */
public class GetGroupMembersTask extends ServerTask<GroupMember[]> {

    private final long groupId;

    public GetGroupMembersTask(long groupId, boolean flag1, boolean flag2) {
        // No callback, so its outcome reaches the caller only through execute's return code.
        super("/groups/" + groupId + "/members", GroupMember[].class, null);
        this.groupId = groupId;
    }

    @Override
    int onResult(GroupMember[] members) {
        // A uid listed twice keeps the later member.
        Map<Long, GroupMember> byUid = new HashMap<>();
        for (GroupMember member : members) {
            byUid.put(member.getUid(), member);
        }
        GroupManager.getInstance().saveMembers(groupId, byUid);
        return 0;
    }
}

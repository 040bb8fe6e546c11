package cn.zensaro.biz.storage;

import cn.jpush.im.android.api.model.GroupMemberInfo;
import cn.zensaro.biz.model.GroupMember;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The members of each group, by uid. */
public final class GroupMemberCache {

    private static final Map<Long, Map<Long, GroupMember>> members = new ConcurrentHashMap<>();

    private GroupMemberCache() {
    }

    /** A copy of the group's members, or null when they were never loaded. */
    public static Map<Long, GroupMember> getMembers(long groupId) {
        Map<Long, GroupMember> saved = members.get(groupId);
        // A copy, so changes by the caller do not reach the cache.
        return saved == null ? null : new HashMap<>(saved);
    }

    public static Set<Long> getMemberIds(long groupId) {
        Map<Long, GroupMember> saved = members.get(groupId);
        // An empty set both for a group never loaded and for one with no members; getMembers tells
        // them apart.
        return saved == null ? Collections.<Long>emptySet() : new HashSet<>(saved.keySet());
    }

    /** The group owner's uid; 0 when not known. */
    public static long getOwnerId(long groupId) {
        Map<Long, GroupMember> saved = members.get(groupId);
        for (GroupMember member : saved == null ? Collections.<GroupMember>emptyList() : saved.values()) {
            // The first owner in HashMap order wins, which is unspecified if several members are
            // owners.
            if (member.getType() == GroupMemberInfo.Type.group_owner.getValue()) {
                return member.getUid();
            }
        }
        // 0 both when no owner is found and when the group was never loaded.
        return 0;
    }

    /** Keeps these as the group's members; null forgets them. */
    public static void save(long groupId, Map<Long, GroupMember> groupMembers) {
        if (groupMembers == null) {
            members.remove(groupId);
        } else {
            // Copied, so later changes to the caller's map do not reach the cache. Each save
            // replaces the whole member set.
            members.put(groupId, new HashMap<>(groupMembers));
        }
    }
}

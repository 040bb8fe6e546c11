/*
 * Keeps group info by group id in the singleton and announcements in a static map. Members go to
 * GroupMemberCache, which InternalGroupInfo.getMembers reads back; GroupFlags reads a group's
 * flags from the info saved here.
 */
package cn.zensaro.biz.manager;

import cn.zensaro.biz.model.GroupAnnouncement;
import cn.zensaro.biz.model.InternalGroupInfo;
import cn.zensaro.biz.model.GroupMember;
import cn.zensaro.biz.storage.GroupMemberCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The groups known here, their members and announcements, in memory. */
public final class GroupManager {

    private static final GroupManager instance = new GroupManager();

    /**
     * Static, unlike groups, so the static announcement methods need no instance.
     */
    private static final Map<Long, List<GroupAnnouncement>> announcements = new ConcurrentHashMap<>();

    private final Map<Long, InternalGroupInfo> groups = new ConcurrentHashMap<>();

    public static GroupManager getInstance() {
        return instance;
    }

    public InternalGroupInfo getGroupInfo(long groupId) {
        return groups.get(groupId);
    }

    public void saveGroupInfo(InternalGroupInfo groupInfo) {
        // Replaces any info saved earlier under the same group id.
        groups.put(groupInfo.getGroupID(), groupInfo);
    }

    /** Keeps these as the group's members; null: the group has none known here. */
    public void saveMembers(long groupId, Map<Long, GroupMember> members) {
        GroupMemberCache.save(groupId, members);
    }

    public static void saveAnnouncements(long groupId, Collection<GroupAnnouncement> groupAnnouncements) {
        // Stores a copy, so later changes to the caller's collection do not reach it. The group's
        // earlier list is replaced, not merged.
        announcements.put(groupId, new ArrayList<>(groupAnnouncements));
    }

    public static Collection<GroupAnnouncement> loadAnnouncements(long groupId) {
        List<GroupAnnouncement> saved = announcements.get(groupId);
        // Returns the stored list itself, not a copy. A group with nothing saved gives an empty
        // immutable list.
        return saved == null ? Collections.<GroupAnnouncement>emptyList() : saved;
    }
}

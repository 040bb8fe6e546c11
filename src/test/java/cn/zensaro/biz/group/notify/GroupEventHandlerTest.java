/*
 * Tests feed hand-built MessageProto.Event batches through GroupEventHandler.onEvents under
 * Robolectric, then check the group member cache, stored announcements, group info, the
 * conversation list and the events Host records as posted. Each test gets a fresh server from
 * Host.start and stops it afterwards. members() seeds the member cache before a batch, and
 * stub.addGroup seeds what the server answers when the handler fetches a group. The notice helpers
 * unwrap GroupNotice contents from the posted OfflineMessageEvents, so tests can compare notice
 * types in posting order.
 */
package cn.zensaro.biz.group.notify;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.jpush.im.android.api.content.EventNotificationContent.EventNotificationType;
import cn.jpush.im.android.api.event.GroupAnnouncementChangedEvent;
import cn.jpush.im.android.api.event.GroupApprovedNotificationEvent;
import cn.jpush.im.android.api.event.GroupBlackListChangedEvent;
import cn.jpush.im.android.api.event.GroupMemNicknameChangedEvent;
import cn.jpush.im.android.api.event.OfflineMessageEvent;
import cn.jpush.im.android.api.model.GroupMemberInfo;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.api.BasicCallback;
import cn.zensaro.Host;
import cn.zensaro.biz.manager.ConversationManager;
import cn.zensaro.biz.manager.GroupManager;
import cn.zensaro.biz.model.GroupAnnouncement;
import cn.zensaro.biz.model.GroupMember;
import cn.zensaro.biz.model.GroupNotice;
import cn.zensaro.biz.model.InternalMessage;
import cn.zensaro.biz.protocol.proto.MessageProto;
import cn.zensaro.biz.storage.GroupMemberCache;
import cn.zensaro.common.json.JsonUtils;
import cn.zensaro.stubs.MessagingServiceStub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static cn.jpush.im.android.api.event.GroupAnnouncementChangedEvent.ChangeEntity.Type.delete_group_announcement;
import static cn.jpush.im.android.api.event.GroupAnnouncementChangedEvent.ChangeEntity.Type.publish_group_annoucement;
import static cn.jpush.im.android.api.event.GroupAnnouncementChangedEvent.ChangeEntity.Type.set_top_announcement;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GroupEventHandlerTest {

    /**
     * Static and never reset, so event ids keep rising across every test in the class run; no two
     * events built here share an id.
     */
    private static long lastEventId = 0;
    /**
     * Set anew in each setUp; tests use it to put groups into the server that the handler fetches
     * from.
     */
    private MessagingServiceStub stub;

    @Before
    public void setUp() throws Exception {
        stub = Host.start();
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /**
     * Each call takes the next id and passes id times 1000 as the last argument, so events built
     * here never share that value. The uid varargs become the event's uid list, which is empty
     * when none are given. Example: the third call in a run gives id 3 and 3000.
     */
    private static MessageProto.Event event(int type, long groupId, long targetId, int opType, String content,
                                            Long... uids) {
        lastEventId++;
        return new MessageProto.Event(lastEventId, type, groupId, targetId, Arrays.asList(uids), opType, content,
                "", lastEventId * 1000);
    }

    /** Runs the batch as the sync side does; the code that the callback got. */
    private static int handle(MessageProto.Event... events) {
        // An array because the anonymous callback can only capture effectively final locals. The
        // -100 stays if gotResult has not run by the time onEvents returns, so every
        // assertEquals(0, handle(...)) also checks that the callback ran synchronously.
        final int[] code = {-100};
        new GroupEventHandler().onEvents("app", Arrays.asList(events), 0, new BasicCallback(false) {
            @Override
            public void gotResult(int responseCode, String responseMessage) {
                code[0] = responseCode;
            }
        });
        return code[0];
    }

    /**
     * Every member starts as GroupMember(uid, 0), and then only the owner's type is changed.
     * ownerUid must be among uids, or get returns null and setType throws. Example: members(100,
     * 2, 1, 2) stores users 1 and 2 with 2 as owner.
     */
    private static void members(long groupId, long ownerUid, long... uids) {
        Map<Long, GroupMember> members = new HashMap<>();
        for (long uid : uids) {
            members.put(uid, new GroupMember(uid, 0));
        }
        members.get(ownerUid).setType(GroupMemberInfo.Type.group_owner.getValue());
        GroupManager.getInstance().saveMembers(groupId, members);
    }

    /**
     * Casts every message of every posted OfflineMessageEvent, so a message that is not an
     * InternalMessage with GroupNotice content throws ClassCastException. The order is posting
     * order, then message order within each event.
     */
    private static List<GroupNotice> notices() {
        List<GroupNotice> notices = new ArrayList<>();
        for (OfflineMessageEvent event : Host.posted(OfflineMessageEvent.class)) {
            for (Message message : event.getOfflineMessageList()) {
                notices.add((GroupNotice) ((InternalMessage) message).getContent());
            }
        }
        return notices;
    }

    /**
     * Keeps the order of notices(), so tests can compare against an ordered list.
     */
    private static List<EventNotificationType> noticeTypes() {
        List<EventNotificationType> types = new ArrayList<>();
        for (GroupNotice notice : notices()) {
            types.add(notice.getEventNotificationType());
        }
        return types;
    }

    @Test
    public void membersJoinExitAndAreRemovedWithNotices() {
        // Group 100 starts with users 1 and 2. The batch adds 3, 4 and 5 with approver 2 in the
        // content, then the two later events take 3 and 4 out again, leaving {1, 2, 5}.
        members(100, 2, 1, 2);
        assertEquals(0, handle(event(10, 100, 2, 0, "{\"approver\":2}", 3L, 4L, 5L),
                event(9, 100, 3, 0, "{}", 3L), event(11, 100, 2, 0, "{}", 4L)));

        assertEquals(new HashSet<>(Arrays.asList(1L, 2L, 5L)), GroupMemberCache.getMemberIds(100));
        assertEquals(Arrays.asList(EventNotificationType.group_member_added, EventNotificationType.group_member_exit,
                EventNotificationType.group_member_removed), noticeTypes());
        // Those who left in the same batch are left out of the join's notice.
        assertEquals(Collections.singletonList("user5"), notices().get(0).getUserNames());
        // The approver uid comes from the first event's content JSON {"approver":2}.
        assertEquals(2, Host.posted(GroupApprovedNotificationEvent.class).get(0).getApproverUid());
    }

    @Test
    public void eventsOfTheSameSecondAreAllApplied() {
        members(110, 2, 1, 2);
        // Built inline so that both events carry the same last value, 5000, which event() would
        // never produce. The ids still differ through ++lastEventId. Both joins must land, giving
        // {1, 2, 3, 4}.
        assertEquals(0, handle(new MessageProto.Event(++lastEventId, 10, 110, 2, Arrays.asList(3L), 0, "{}", "", 5000),
                new MessageProto.Event(++lastEventId, 10, 110, 2, Arrays.asList(4L), 0, "{}", "", 5000)));

        assertEquals(new HashSet<>(Arrays.asList(1L, 2L, 3L, 4L)), GroupMemberCache.getMemberIds(110));
    }

    @Test
    public void nicknameChangeIsSavedAndPosted() {
        members(101, 2, 1, 2);
        // The nickname travels in the content JSON. The test expects it in the cache and in the
        // posted change, but with no notice.
        assertEquals(0, handle(event(85, 101, 2, 0, "{\"nickname\":\"Bee\"}", 2L)));

        assertEquals("Bee", GroupMemberCache.getMembers(101).get(2L).getNickname());
        assertEquals("Bee", Host.posted(GroupMemNicknameChangedEvent.class).get(0).getChangeEntities().get(0)
                .getNickname());
        assertTrue(notices().isEmpty());
    }

    @Test
    public void announcementsArePublishedSetOnTopAndDeleted() {
        // Announcement 1 is stored before the batch so that the set-top event has something to act
        // on.
        GroupManager.saveAnnouncements(102,
                Collections.singletonList(JsonUtils.fromJson("{\"announceID\":1}", GroupAnnouncement.class)));
        assertEquals(0, handle(event(86, 102, 2, 0, "{\"text\":\"hello\"}"),
                event(88, 102, 3, 0, "{\"announceID\":1,\"isTop\":true,\"topTime\":5}"),
                event(87, 102, 2, 0, "{\"announceID\":2}")));

        List<GroupAnnouncement> saved = new ArrayList<>(GroupManager.loadAnnouncements(102));
        // After the publish, the set-top of id 1 and the delete of id 2, exactly one stored
        // announcement is expected, and it is on top.
        assertEquals(1, saved.size());
        assertTrue(saved.get(0).isTop());
        // All three changes are expected inside the first posted event, in batch order.
        List<GroupAnnouncementChangedEvent.ChangeEntity> changes =
                Host.posted(GroupAnnouncementChangedEvent.class).get(0).getChangeEntities();
        assertEquals(Arrays.asList(publish_group_annoucement, set_top_announcement, delete_group_announcement),
                Arrays.asList(changes.get(0).getType(), changes.get(1).getType(), changes.get(2).getType()));
        assertEquals("hello", changes.get(0).getAnnouncement().getText());
    }

    @Test
    public void blackListChangeIsPosted() {
        members(103, 2, 1, 2);
        // Two events of the same type that differ only in opType and uid. As size 1 shows, only
        // the opType 1 event yields a change entity.
        assertEquals(0, handle(event(89, 103, 2, 1, "{}", 3L), event(89, 103, 2, 3, "{}", 4L)));

        List<GroupBlackListChangedEvent.ChangeEntity> changes =
                Host.posted(GroupBlackListChangedEvent.class).get(0).getChangeEntities();
        assertEquals(1, changes.size());
        assertTrue(changes.get(0).isAdded());
        assertEquals(Collections.singletonList(3L), changes.get(0).getUserIds());
    }

    @Test
    public void groupInfoUpdateFetchesTheGroupAndTellsTheChange() {
        // The server's copy of group 104 has the name "Renamed". The name check after the batch
        // therefore shows that the group was fetched from the server rather than left as cached.
        stub.addGroup(104, "Renamed", 2, 1, 2);
        members(104, 2, 1, 2);
        // Two info updates with different content types yield only one notice, group_type_changed.
        assertEquals(0, handle(event(12, 104, 2, 0, "{\"type\":1,\"result\":\"public\"}"),
                event(12, 104, 2, 0, "{\"type\":2,\"result\":\"500\"}")));

        assertEquals(Collections.singletonList(EventNotificationType.group_type_changed), noticeTypes());
        assertEquals("Renamed", GroupManager.getInstance().getGroupInfo(104).getGroupName());
    }

    @Test
    public void selfJoinFetchesTheGroupFirst() {
        stub.addGroup(105, "Joined", 2, 1, 2);
        // Group 105 is not seeded in the cache. After uid 1 joins, both the group info and the
        // member set {1, 2} must come from the server's copy.
        assertEquals(0, handle(event(10, 105, 2, 0, "{}", 1L)));

        assertEquals("Joined", GroupManager.getInstance().getGroupInfo(105).getGroupName());
        assertEquals(new HashSet<>(Arrays.asList(1L, 2L)), GroupMemberCache.getMemberIds(105));
    }

    @Test
    public void unknownUserEndsInTheCallersError() {
        members(106, 2, 1, 2);
        // No user 99 was put into the server. The test expects that lookup's 404 to be the
        // callback's code and nothing to be posted.
        assertEquals(404, handle(event(10, 106, 2, 0, "{}", 99L)));

        assertTrue(Host.events.isEmpty());
    }

    @Test
    public void ownerKeeperAndSilenceChangeMemberRoles() {
        members(107, 2, 1, 2, 3);
        // Users 1, 2 and 3, with 2 as owner. After the batch, 2 is a plain member, 3 is owner and
        // silenced, and 1 is keeper. Three notices are expected in batch order.
        assertEquals(0, handle(event(82, 107, 2, 0, "{}", 3L), event(80, 107, 2, 1, "{}", 1L),
                event(65, 107, 2, 1, "{}", 3L)));

        Map<Long, GroupMember> members = GroupMemberCache.getMembers(107);
        assertEquals(GroupMemberInfo.Type.group_member.getValue(), members.get(2L).getType());
        assertEquals(GroupMemberInfo.Type.group_owner.getValue(), members.get(3L).getType());
        assertEquals(GroupMemberInfo.Type.group_keeper.getValue(), members.get(1L).getType());
        assertTrue(members.get(3L).isSilence());
        assertEquals(Arrays.asList(EventNotificationType.group_owner_changed, EventNotificationType.group_keeper_added,
                EventNotificationType.group_member_keep_silence), noticeTypes());
    }

    @Test
    public void dissolveClearsMembersAndAnnouncements() {
        members(108, 2, 1, 2);
        GroupManager.saveAnnouncements(108,
                Collections.singletonList(JsonUtils.fromJson("{\"announceID\":1}", GroupAnnouncement.class)));
        // Target 0 and no uids. Afterwards the cache holds no member map, the announcements are
        // gone, and a single notice is expected.
        assertEquals(0, handle(event(9, 108, 0, 0, "{}")));

        assertNull(GroupMemberCache.getMembers(108));
        assertTrue(GroupManager.loadAnnouncements(108).isEmpty());
        assertEquals(Collections.singletonList(EventNotificationType.group_dissolved), noticeTypes());
    }

    @Test
    public void conversationMadeForEventsIsDeletedWhenNoNoticeCameOfThem() {
        members(109, 2, 1, 2);
        // A single event for uid 1 that yields no notice. The test then expects no conversation
        // for group 109.
        assertEquals(0, handle(event(80, 109, 2, 0, "{}", 1L)));

        assertTrue(notices().isEmpty());
        assertNull(ConversationManager.getInstance().getConversation(109));
    }
}

/*
 * Turns a batch of group events from the message protocol into updates to locally stored group
 * state and into app-level notifications. The flow runs in a fixed order: applyEvents runs first
 * and walks the events in event-id order. As it goes, it fills the instance fields with the member
 * map, the announcements, the owner change and the flags. handleEvents then reads those fields and
 * may fetch user info, and handleGroupEvents either pulls fresh group info or saves the local
 * changes. Last, dispatchEvents splits the events into chat notification messages
 * (sendNotificationMessages) and bus change events (dispatchGroupChangeEvents).
 */
package cn.zensaro.biz.group.notify;

import cn.zensaro.biz.Settings;
import cn.zensaro.biz.manager.ConversationManager;
import cn.zensaro.biz.manager.GroupChangeStore;
import cn.zensaro.biz.manager.GroupManager;
import cn.zensaro.biz.storage.GroupFlags;
import cn.zensaro.biz.storage.GroupMemberCache;
import cn.zensaro.biz.model.Conversation;
import cn.zensaro.biz.model.GroupAnnouncement;
import cn.zensaro.biz.model.GroupMember;
import cn.zensaro.biz.model.GroupNotice;
import cn.zensaro.biz.im.group.notify.parser.AnnounceIdParser;
import cn.zensaro.biz.im.group.notify.parser.BlackListParser;
import cn.zensaro.biz.httptask.task.GetGroupInfoTask;
import cn.zensaro.biz.httptask.task.JsonModels;
import cn.zensaro.biz.protocol.proto.MessageProto;
import cn.zensaro.biz.util.NetworkUtil;
import cn.zensaro.biz.util.UrlUtils;
import cn.zensaro.biz.util.UserInfoUtil;
import cn.zensaro.common.log.Logger;
import cn.zensaro.common.event.EventBus;
import cn.zensaro.common.json.JsonUtils;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.callback.GetGroupInfoCallback;
import cn.jpush.im.android.api.content.EventNotificationContent;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.event.GroupAnnouncementChangedEvent;
import cn.jpush.im.android.api.event.GroupApprovedNotificationEvent;
import cn.jpush.im.android.api.event.GroupBlackListChangedEvent;
import cn.jpush.im.android.api.event.GroupMemNicknameChangedEvent;
import cn.jpush.im.android.api.event.OfflineMessageEvent;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.GroupMemberInfo;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.api.BasicCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class GroupEventHandler extends BaseEventHandler {
    private static final String logTag = GroupEventHandler.class.getSimpleName();

    /**
     * New owner id taken from the last exit, removal or owner-change event in the batch; 0 means
     * no owner change, so handleGroupEvents leaves member types alone.
     */
    private long ownerId = 0;
    /**
     * Member cache for the group, loaded in applyEvents and changed in place; it may be null, and
     * every use checks for that.
     */
    private Map<Long, GroupMember> members;
    /**
     * Ids that joined during this batch, minus any removed later; applyEvents checks it for the
     * current user to set the active flag.
     */
    private final Set<Long> memberIds = new LinkedHashSet<>();
    /**
     * Every user id and non-zero target id seen in the batch; handleEvents fetches their user info
     * before handling so that usernames resolve.
     */
    private final Set<Long> involvedUserIds = new LinkedHashSet<>();
    /**
     * Stored announcements keyed by announcement id, loaded in applyEvents, edited per event and
     * saved back in handleGroupEvents.
     */
    private Map<Integer, GroupAnnouncement> announcements = new HashMap<>();
    /**
     * Set by any group-info-update event so that handleGroupEvents refetches the group info.
     */
    private boolean groupInfoUpdated = false;
    /**
     * True only when the last event in id order is an exit naming the current user; this stops a
     * conversation from being created for notices.
     */
    private boolean selfRemoved = false;
    /**
     * Set once any event names the current user or dissolves the group, and never reset; it lets
     * notices through even when common notifications are turned off.
     */
    private boolean selfInvolved = false;

    /**
     * Deserializes the event's JSON content into an announcement and sets the group id on it.
     */
    private static GroupAnnouncement parseAnnouncement(long groupId, String content) {
        GroupAnnouncement announcement = JsonUtils.fromJson(content, GroupAnnouncement.class);
        announcement.setGroupId(groupId);
        return announcement;
    }

    /**
     * Splits the events into two lists, keeping their order. Nickname changes and announcement
     * publish, delete and top events (85–88), black-list changes (89) and group-info updates that
     * change the max member count go to change events. Every other type becomes a chat notice.
     * Example: types [10, 86, 12 with a max-count update] give notices [10] and changes [86, 12].
     */
    private void dispatchEvents(final long groupId, List<MessageProto.Event> events) {
        List<MessageProto.Event> groupChangeEvents = new ArrayList<>();
        List<MessageProto.Event> notifyEvents = new ArrayList<>();
        for (MessageProto.Event event : events) {
            boolean isNotifyEvent = false;
            switch (event.getEventType()) {
                case 85: // 群昵称变更
                case 86: // 发布公告
                case 87: // 删除公告
                case 88: // 置顶公告
                    break;
                default: {
                    boolean maxMemberCountChanged = false;
                    // Only an update event whose parsed type is the max-member-count change is
                    // taken out of the notice path; an unparseable body (null entity) stays a
                    // notice.
                    if (event.getEventType() == 12) {
                        JsonModels.UpdateEntity entity = UrlUtils.parseUpdateEntity(event.getContent().toStringUtf8());
                        maxMemberCountChanged = entity != null && entity.type == JsonModels.UpdateEntity.Type.group_max_member_count_changed.getValue();
                    }
                    if (!maxMemberCountChanged && event.getEventType() != 89) {
                        isNotifyEvent = true;
                    }
                }
            }
            if (isNotifyEvent) {
                notifyEvents.add(event);
            } else {
                groupChangeEvents.add(event);
            }
        }
        // Notices are sent before the change events are posted.
        sendNotificationMessages(groupId, notifyEvents);
        dispatchGroupChangeEvents(groupId, groupChangeEvents);
    }

    /**
     * When pull is true (handleEvents passes the active flag), it fetches group info from the
     * server and records and dispatches the events only if that fetch succeeds. Otherwise it saves
     * the locally edited members and announcements first, then records and dispatches. The
     * callback gets a result on both paths.
     */
    private void handleGroupEvents(final long groupId, final List<MessageProto.Event> events, boolean pull, final BasicCallback callback) {
        if (pull) {
            new GetGroupInfoTask(groupId, new GetGroupInfoCallback(false) {
                @Override
                public final void gotResult(int code, String message, GroupInfo groupInfo) {
                    // A failed fetch skips recording and dispatching, but the failure code still
                    // goes to the callback below.
                    if (code == 0) {
                        GroupChangeStore.getInstance().record(groupId, events);
                        dispatchEvents(groupId, events);
                    }
                    NetworkUtil.notifyResult(callback, code, message);
                }
            }, false, true, true, false).execute();
            return;
        }
        // Refetch only; this task has no callback and does not delay the save and dispatch below.
        if (groupInfoUpdated) {
            new GetGroupInfoTask(groupId, null, false).execute();
        }
        if (members != null) {
            GroupManager manager;
            Map<Long, GroupMember> map = null;
            // When the current user is not in the edited member map, saveMembers gets null instead
            // of the map.
            if (!members.containsKey(Settings.getMyUserId())) {
                manager = GroupManager.getInstance();
            } else {
                // On an owner change, the old owner id is read from the cache and that member is
                // set back to an ordinary member, then the new owner is promoted. Members that are
                // missing from the map are skipped.
                if (ownerId != 0) {
                    long oldOwner = GroupMemberCache.getOwnerId(groupId);
                    GroupMember member = members.get(oldOwner);
                    if (member != null) {
                        member.setType(GroupMemberInfo.Type.group_member.getValue());
                    }
                    member = members.get(ownerId);
                    if (member != null) {
                        member.setType(GroupMemberInfo.Type.group_owner.getValue());
                    }
                }
                manager = GroupManager.getInstance();
                map = members;
            }
            manager.saveMembers(groupId, map);
        }
        // Announcements are saved even when the map was emptied by a dissolve or by the user's own
        // exit.
        GroupManager.saveAnnouncements(groupId, announcements.values());
        GroupChangeStore.getInstance().record(groupId, events);
        dispatchEvents(groupId, events);
        NetworkUtil.notifyResult(callback, 0, strings[0]);
    }

    /**
     * A dissolve is an exit-type event (9) with target id 0; the same type with a non-zero target
     * is a member exit.
     */
    private static boolean isDissolveEvent(MessageProto.Event event) {
        return event.getEventType() == 9 && event.getTargetId() == 0;
    }

    /**
     * 解析GroupEvent，在conversation中插入相应消息体事件
     */
    private void sendNotificationMessages(final long groupId, List<MessageProto.Event> events) {
        // An empty list returns before any conversation lookup or creation.
        if (events.isEmpty()) {
            return;
        }
        // Tracks whether the conversation existed beforehand, so that one created here can be
        // deleted if no message comes of it.
        boolean conversationExisted = true;
        Conversation conv = ConversationManager.getInstance().getConversation(groupId);
        // Common notifications count as allowed only when the stored group flag is 0.
        boolean allowComNotif = GroupFlags.getFlag(groupId, strings[7]) == 0;

        // A missing conversation is created only if the user was not removed, and only if notices
        // are allowed or the user is involved.
        if (conv == null && !selfRemoved && (allowComNotif || selfInvolved)) {
            conv = ConversationManager.getInstance().createGroupConversation(ConversationType.group, String.valueOf(groupId),
                    "", null, 0);
            conversationExisted = false;
        }
        // Returns when no conversation exists or was created, or when notices are off and the user
        // is not involved.
        if (conv == null || (!allowComNotif && !selfInvolved)) {
            return;
        }
        List<Message> messages = new ArrayList<>();
        // Read once, before the loop; passed only to the member-added notice.
        Set<Long> oldMemberIds = GroupMemberCache.getMemberIds(groupId); // 旧成员集合
        for (MessageProto.Event event : events) {
            GroupNotice notice = null;
            // Copies the user ids so that ids with no known username can be removed; a 0 id stays
            // in the list but adds no name, so uids and unames may differ in length.
            List<Long> uids = new ArrayList<>(event.getUserIds());
            List<String> unames = new ArrayList<>();
            for (Iterator<Long> iterator = uids.iterator(); iterator.hasNext(); ) {
                Long user = iterator.next();
                if (0 != user) {
                    if (UserInfoUtil.getUsername(user) == null) {
                        iterator.remove();
                    } else {
                        unames.add(UserInfoUtil.getUsername(user));
                    }
                }
            }
            // Apart from info updates (12) and exits or dissolves (9), an event with no resolvable
            // user left is logged and skipped without a notice.
            if (12 != event.getEventType() && uids.isEmpty()
                    && 9 != event.getEventType()) {
                Logger.debug(logTag, strings[10] + event.getEventType());
            } else {
                // With common notifications off, the event must name the current user or be a
                // dissolve. The check uses the unfiltered id list.
                if (!allowComNotif && !event.getUserIds().contains(Settings.getMyUserId()) && !isDissolveEvent(event)) {
                    continue;
                }
                switch (event.getEventType()) {
                    case 9: { // 成员退出或群解散
                        // Target 0 means a dissolve: the notice is built directly, without user
                        // lists.
                        if (event.getTargetId() == 0) {
                            notice = new GroupNotice(groupId, event.getTargetId(), EventNotificationContent.EventNotificationType.group_dissolved,
                                    null, null, true, null);
                        } else {
                            notice = GroupNotice.create(groupId, event.getTargetId(),
                                    EventNotificationContent.EventNotificationType.group_member_exit, uids, unames, null);
                        }
                        break;
                    }
                    case 10: { // 成员加入
                        // A join also posts the approval event before the join notice is built.
                        GroupApprovedNotificationEvent.processAndSendGroupApprovedEvent(event);

                        notice = GroupNotice.create(groupId, event.getTargetId(),
                                EventNotificationContent.EventNotificationType.group_member_added, uids, unames, oldMemberIds);
                        if (notice != null) {
                            notice.setDescription(event.getDescription().toStringUtf8());
                        }
                        break;
                    }
                    case 11: { // 成员被移除
                        notice = GroupNotice.create(groupId, event.getTargetId(),
                                EventNotificationContent.EventNotificationType.group_member_removed, uids, unames, null);
                        break;
                    }
                    case 82: { // 群主变更
                        notice = GroupNotice.create(groupId, event.getTargetId(),
                                EventNotificationContent.EventNotificationType.group_owner_changed, uids, unames, null);
                        break;
                    }
                    case 80: { // 管理员变更
                        EventNotificationContent.EventNotificationType type = null;
                        // opType 1 means added and 2 means removed; any other value logs and makes
                        // no notice.
                        if (event.getOpType() == 1) {
                            type = EventNotificationContent.EventNotificationType.group_keeper_added;
                        } else if (event.getOpType() == 2) {
                            type = EventNotificationContent.EventNotificationType.group_keeper_removed;
                        }
                        if (type != null) {
                            notice = GroupNotice.create(groupId, event.getTargetId(), type, uids, unames, null);
                        } else {
                            Logger.debug(logTag, strings[9]);
                        }
                        break;
                    }
                    case 65: { // 禁言变更
                        EventNotificationContent.EventNotificationType type = null;
                        if (event.getOpType() == 1) {
                            type = EventNotificationContent.EventNotificationType.group_member_keep_silence;
                        } else if (event.getOpType() == 2) {
                            type = EventNotificationContent.EventNotificationType.group_member_keep_silence_cancel;
                        }
                        notice = GroupNotice.create(groupId, event.getTargetId(), type, uids, unames, null);
                        break;
                    }
                    case 12: { // 群信息更新
                        JsonModels.UpdateEntity entity = UrlUtils.parseUpdateEntity(event.getContent().toStringUtf8());
                        EventNotificationContent.EventNotificationType type = EventNotificationContent.EventNotificationType.group_info_updated;
                        String changeResult = "";
                        // With no parsable body, the notice is a plain info update with an empty
                        // result; a group type change or a max-count change picks its own notice
                        // type.
                        if (entity != null) {
                            changeResult = entity.result;
                            //群类型变更和最大成员数变更有各自的通知类型
                            JsonModels.UpdateEntity.Type t = JsonModels.UpdateEntity.Type.getTypeFromValue(entity.type);
                            if (t != null) {
                                switch (t) {
                                    case group_type_changed:
                                         type = EventNotificationContent.EventNotificationType.group_type_changed;
                                        break;
                                    case group_max_member_count_changed:
                                         type = EventNotificationContent.EventNotificationType.group_max_member_count_changed;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        notice = new GroupNotice(groupId, event.getTargetId(), type , false, changeResult);
                        break;
                    }
                    default:
                        Logger.warn(logTag, strings[1] + event.getEventType());
                }
                // Notice builders may return null; such events simply add no message.
                if (notice != null) {
                    long msgTimeInSecond = event.getTimestamp();
                    long msgId = event.getEventId();
                    // The event timestamp and event id become the message's time and id, so each
                    // message matches its event.
                    Message msg = conv.buildMessage(notice, "", strings[8], "", msgTimeInSecond, msgId, "");
                    if (msg != null) {
                        messages.add(msg);
                    }
                }
            }
        }
         // All built messages are posted together as one offline-message event for the
         // conversation.
         if (!messages.isEmpty()) {
            EventBus.getInstance().post(new OfflineMessageEvent(conv, messages));
            return;
        }
        // A conversation created above that got no message is deleted again, so no empty group
        // chat is left behind.
        if (!conversationExisted) {
            JMessageClient.deleteGroupConversation(groupId);
        }
    }

      /**
       * Groups the events by kind and posts at most three bus events, one each for nickname,
       * announcement and black-list changes, and only for non-empty lists. Each list keeps the
       * order of the input.
       */
      private static void dispatchGroupChangeEvents(long groupId, List<MessageProto.Event> events) {
        if (events.isEmpty()) {
            return;
        }
          List<GroupMemNicknameChangedEvent.ChangeEntity> memberList = new ArrayList<>();
          List<GroupAnnouncementChangedEvent.ChangeEntity> announcementList = new ArrayList<>();
          List<GroupBlackListChangedEvent.ChangeEntity> blackList = new ArrayList<>();
        for (MessageProto.Event event : events) {
            switch (event.getEventType()) {
                case 85: { // 群昵称变更
                    String nickname = UrlUtils.parseNickname(event.getContent().toStringUtf8());
                    memberList.add(new GroupMemNicknameChangedEvent.ChangeEntity(event.getTargetId(), event.getUserIds(), nickname,
                            event.getTimestamp()));
                    break;
                }
                // Only a publish takes the announcement id from the event's target id; delete and
                // top use the id parsed from the content.
                case 86: { // 发布公告
                    GroupAnnouncement announcement = parseAnnouncement(groupId, event.getContent().toStringUtf8());
                    announcement.setAnnounceId(event.getTargetId());
                    announcementList.add(new GroupAnnouncementChangedEvent.ChangeEntity(event.getTargetId(),
                            GroupAnnouncementChangedEvent.ChangeEntity.Type.publish_group_annoucement, announcement, event.getTimestamp()));
                    break;
                }
                case 88: { // 置顶公告
                    announcementList.add(new GroupAnnouncementChangedEvent.ChangeEntity(event.getTargetId(),
                            GroupAnnouncementChangedEvent.ChangeEntity.Type.set_top_announcement,
                            parseAnnouncement(groupId, event.getContent().toStringUtf8()), event.getTimestamp()));
                    break;
                }
                case 87: { // 删除公告
                    announcementList.add(new GroupAnnouncementChangedEvent.ChangeEntity(event.getTargetId(),
                            GroupAnnouncementChangedEvent.ChangeEntity.Type.delete_group_announcement,
                            parseAnnouncement(groupId, event.getContent().toStringUtf8()), event.getTimestamp()));
                    break;
                }
                // Black-list events that the parser cannot read (null) are dropped without
                // logging.
                case 89: { // 黑名单变更
                    GroupBlackListChangedEvent.ChangeEntity entity = BlackListParser.parse(event);
                    if (entity != null) {
                        blackList.add(entity);
                    }
                    break;
                }
                default:
                    Logger.warn(logTag, strings[1] + event.getEventType());
            }
        }
        if (!memberList.isEmpty()) {
            EventBus.getInstance().post(new GroupMemNicknameChangedEvent(groupId, memberList));
        }
        if (!announcementList.isEmpty()) {
            EventBus.getInstance().post(new GroupAnnouncementChangedEvent(groupId, announcementList));
        }
        if (!blackList.isEmpty()) {
            EventBus.getInstance().post(new GroupBlackListChangedEvent(groupId, blackList));
        }
    }

    /**
     * Sorts the events by event id, then loads the cached members and the stored announcements. It
     * applies each event in that order to those fields and to the flags and collected ids. Later
     * events in the order therefore override earlier ones. At the end it sets active if the
     * current user joined in this batch.
     */
    @Override
    protected final void applyEvents(String appKey, List<MessageProto.Event> events, int lastVersion) {
        long groupId;
        long uid = Settings.getMyUserId();
        // Keyed by event id: a duplicate id keeps only the last event with that id in the input
        // list.
        SortedMap<Long, MessageProto.Event> eventByMsgId = new TreeMap<>();
        for (MessageProto.Event event : events) {
            eventByMsgId.put(event.getEventId(), event);
        }
        // Takes the group from the first event of the unsorted list; the list must not be empty,
        // or get(0) throws.
        groupId = events.get(0).getGroupId();
        members = GroupMemberCache.getMembers(groupId);
        for (GroupAnnouncement announcement : GroupManager.loadAnnouncements(groupId)) {
            announcements.put(announcement.getAnnounceID(), announcement);
        }

        int i = 0;
        for (MessageProto.Event event : eventByMsgId.values()) {
            Logger.debug(logTag, strings[5] + event.getEventId() + strings[6] + event.getTimestamp() + strings[2] + event.getEventType() + strings[4] + event.getUserIds());
            i++;
            // selfRemoved is decided only on the last event in id order, so a later rejoin in the
            // same batch leaves it false.
            if (i == eventByMsgId.size()) {
                selfRemoved = event.getEventType() == 9 && event.getUserIds().contains(Settings.getMyUserId());
            }
            List<Long> uids = event.getUserIds();
            involvedUserIds.addAll(uids);
            long userId = 0;
            if (event.getTargetId() != 0) {
                involvedUserIds.add(event.getTargetId());
            }
            // Sticky flag: once set it stays true for the rest of the batch.
            if (!selfInvolved && (uids.contains(Settings.getMyUserId()) || isDissolveEvent(event))) {
                selfInvolved = true;
            }
            switch (event.getEventType()) {
                case 10: // 成员加入
                    memberIds.addAll(uids);
                    // The join is kept in memberIds either way, but the map is edited only if a
                    // non-empty cache was loaded.
                    if (members == null || members.isEmpty()) {
                        break;
                    }
                    for (Long memberId : uids) {
                        // Join time is the event timestamp divided by 1000, e.g. 12345000 becomes
                        // 12345.
                        members.put(memberId, new GroupMember(memberId, event.getTimestamp() / 1000));
                    }
                    break;
                case 9: // 成员退出或群解散
                case 11: // 成员被移除
                    // Case 11 can never be a dissolve, since that needs type 9, so for removals
                    // only the user's own presence clears state.
                    if (isDissolveEvent(event) || uids.contains(Settings.getMyUserId())) {
                        if (members != null) {
                            members.clear();
                        }
                        announcements.clear();
                        // Only a dissolve turns the group inactive and forgets this batch's joins;
                        // the user's own exit keeps them.
                        if (isDissolveEvent(event)) {
                            active = false;
                            memberIds.clear();
                        }
                    } else if (members != null) {
                        // Another member left: only their entries go.
                        members.keySet().removeAll(uids);
                    }
                    memberIds.removeAll(uids);
                    // Exits and removals carry an owner id in the content; the last such event, or
                    // a later owner change, decides ownerId.
                    userId = UrlUtils.parseOwnerId(event.getContent().toStringUtf8());
                    this.ownerId = userId;
                    break;
                case 82: // 群主变更
                    // With no user id, ownerId becomes 0, so handleGroupEvents skips the owner
                    // swap.
                    if (!uids.isEmpty()) {
                        userId = uids.get(0);
                    }
                    this.ownerId = userId;
                    break;
                // opType 1 makes the listed members keepers and 2 makes them ordinary members;
                // other values and uncached members change nothing.
                case 80: { // 管理员变更
                    GroupMemberInfo.Type type = null;
                    if (event.getOpType() == 1) {
                        type = GroupMemberInfo.Type.group_keeper;
                    } else if (event.getOpType() == 2) {
                        type = GroupMemberInfo.Type.group_member;
                    }
                    if (type != null) {
                        for (Long memberId : uids) {
                            if (members != null && members.containsKey(memberId)) {
                                members.get(memberId).setType(type.getValue());
                            }
                        }
                    }
                    break;
                }
                case 65: { // 禁言变更
                    Boolean silence = null;
                    if (event.getOpType() == 1) {
                        silence = true;
                    } else if (event.getOpType() == 2) {
                        silence = false;
                    }
                    if (silence != null) {
                        for (Long memberId : uids) {
                            if (members != null && members.containsKey(memberId)) {
                                members.get(memberId).setSilence(silence);
                            }
                        }
                    }
                    break;
                }
                case 85: { // 群昵称变更
                    String nickname = UrlUtils.parseNickname(event.getContent().toStringUtf8());
                    // Only the first user id gets the nickname; with no user id the lookup uses 0.
                    if (!uids.isEmpty()) {
                        userId = uids.get(0);
                    }
                    if (members != null && members.containsKey(userId)) {
                        members.get(userId).setNickname(nickname);
                    }
                    break;
                }
                case 86: { // 发布公告
                    GroupAnnouncement announcement = parseAnnouncement(groupId, event.getContent().toStringUtf8());
                    announcement.setAnnounceId(event.getTargetId());
                    // A new announcement is added only when announcements were already stored. The
                    // entry whose id is parsed from the content is replaced.
                    if (!announcements.isEmpty()) {
                        announcements.remove(Integer.valueOf(AnnounceIdParser.parseId(event.getContent().toStringUtf8())));
                        announcements.put(announcement.getAnnounceID(), announcement);
                    }
                    break;
                }
                case 88: { // 置顶公告
                    GroupAnnouncement announcementFromEvent = parseAnnouncement(groupId, event.getContent().toStringUtf8());
                    // Only the top flag and top time of an announcement already stored are
                    // updated; unknown ids are ignored.
                    GroupAnnouncement ann = announcements.get(announcementFromEvent.getAnnounceID());
                    if (ann != null) {
                        ann.setTop(announcementFromEvent.isTop());
                        ann.setTopTime(announcementFromEvent.getTopTime());
                    }
                    break;
                }
                case 87: // 删除公告
                    announcements.remove(Integer.valueOf(parseAnnouncement(groupId, event.getContent().toStringUtf8()).getAnnounceID()));
                    break;
                // The update itself is applied later, by refetching group info in
                // handleGroupEvents.
                case 12: // 群信息更新
                    groupInfoUpdated = true;
                    break;
                default:
            }
        }
        // Only sets active here. Clearing it happens in the dissolve branch above.
        if (memberIds.contains(uid)) {
            active = true;
        }
        Logger.debug(logTag, strings[3] + active);
    }

    /**
     * Relies on applyEvents having run first: it reads involvedUserIds and active. When ids were
     * collected, user infos are fetched first and a failed fetch is reported to the callback
     * without saving or dispatching anything. Otherwise handling starts at once.
     */
    @Override
    protected final void handleEvents(List<MessageProto.Event> events, final BasicCallback callback) {
        final long groupId = events.get(0).getGroupId();
        if (!involvedUserIds.isEmpty()) {
            UserInfoUtil.fetchUserInfos(involvedUserIds, new UserInfoUtil.UsersCallback(false) {
                @Override
                public final void gotResult(int code, String message, List<String> names) {
                    if (code != 0) {
                        NetworkUtil.notifyResult(callback, code, message);
                    } else {
                        handleGroupEvents(groupId, events, active, callback);
                    }
                }
            });
        } else {
            handleGroupEvents(groupId, events, active, callback);
        }
    }

    /**
     * Text table for log messages, the result message and the group-flag key, filled once by the
     * static block below.
     */
    private static final String[] strings;
    static {
        // The decoding loop makes eleven passes. Each pass turns str into one entry, then i and i2
        // move on. It starts with i = -1, so the default branch fills index 0. Cases 0 through 8
        // then fill indices 1 through 9, and case 9 fills index 10 and stops.
        String str = "";
        int i = -1;
        int i2 = 0;
        String[] strArr = new String[11];

        L1:
        while (true) {
            char[] toCharArray = str.toCharArray();
            int length = toCharArray.length;
            for (int i3 = 0; i3 < length; i3++) {
                int key;
                // The key cycles by character position mod 5 and is XORed into each character in
                // place.
                switch (i3 % 5) {
                    case 0:
                        key = 89;
                        break;
                    case 1:
                        key = 3;
                        break;
                    case 2:
                        key = 83;
                        break;
                    case 3:
                        key = 76;
                        break;
                    default:
                        key = 1;
                        break;
                }
                toCharArray[i3] = (char) (toCharArray[i3] ^ key);
            }
            // Interned so that each decoded entry is one shared String instance.
            String intern = new String(toCharArray).intern();
            switch (i) {
                case 0:
                    strArr[i2] = intern;
                    str = "";
                    i = 1;
                    i2 = 2;
                    break;
                case 1:
                    strArr[i2] = intern;
                    str = "";
                    i = 2;
                    i2 = 3;
                    break;
                case 2:
                    strArr[i2] = intern;
                    str = "";
                    i = 3;
                    i2 = 4;
                    break;
                case 3:
                    strArr[i2] = intern;
                    str = "";
                    i = 4;
                    i2 = 5;
                    break;
                case 4:
                    strArr[i2] = intern;
                    str = "";
                    i = 5;
                    i2 = 6;
                    break;
                case 5:
                    strArr[i2] = intern;
                    str = "";
                    i = 6;
                    i2 = 7;
                    break;
                case 6:
                    strArr[i2] = intern;
                    str = "";
                    i = 7;
                    i2 = 8;
                    break;
                case 7:
                    strArr[i2] = intern;
                    str = "";
                    i = 8;
                    i2 = 9;
                    break;
                case 8:
                    strArr[i2] = intern;
                    str = "";
                    i = 9;
                    i2 = 10;
                    break;
                case 9:
                    strArr[i2] = intern;
                    // The table is published only after every index from 0 to 10 has been written.
                    strings = strArr;
                    break L1;
                default:
                    strArr[i2] = intern;
                    str = "";
                    i = 0;
                    i2 = 1;
                    break;
            }
        }
    }
}

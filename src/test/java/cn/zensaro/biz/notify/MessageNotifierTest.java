/*
 * Tests the process-wide MessageNotifier: loadMessage turns a MsgPacket's JSON payload into an
 * InternalMessage and posts a MessageEvent or ChatRoomMessageEvent, enqueueMessage posts a queued
 * ChatMsg, fetchMessages returns a batch without posting, and notifyMessage decides whether a
 * notification is due. Tests run in name order, so the test starting with a_ sees the notifier
 * before it has ever been started, and every later test calls started(). json() builds each
 * payload from a static counter, and chatMsg() wraps such a payload in a header that reuses the
 * same counter value.
 */
package cn.zensaro.biz.notify;

import com.google.protobuf.ByteString;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.event.ChatRoomMessageEvent;
import cn.jpush.im.android.api.event.MessageEvent;
import cn.zensaro.Host;
import cn.zensaro.biz.JMessageGlobals;
import cn.zensaro.biz.Settings;
import cn.zensaro.biz.manager.ConversationManager;
import cn.zensaro.biz.manager.GroupManager;
import cn.zensaro.biz.manager.UserManager;
import cn.zensaro.biz.model.InternalMessage;
import cn.zensaro.biz.protocol.proto.ChatProto;
import cn.zensaro.biz.protocol.proto.MessageProto;
import cn.zensaro.biz.storage.GroupMemberCache;
import cn.zensaro.stubs.MessagingServiceStub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The notifier is one per process and, once started, stays so: the test of what comes before start runs first. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessageNotifierTest {

    /**
     * Static and never reset; the first payload of a run gets serverMessageId 1001.
     */
    private static long lastId = 1000;
    private MessagingServiceStub stub;

    @Before
    public void setUp() throws Exception {
        stub = Host.start();
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /** A received message's payload; user 2 sends it. */
    private static String json(String targetType, String targetId, String fromId, String contentType, String content) {
        // Incremented before the string is built, so lastId afterwards equals this payload's
        // serverMessageId.
        lastId++;
        // content is spliced in raw, so it must itself be valid JSON. Example: the first call
        // gives "serverMessageId":1001 with "fromUid":2 whatever fromId says.
        return "{\"targetType\":\"" + targetType + "\",\"targetID\":\"" + targetId + "\",\"targetAppKey\":\"app\","
                + "\"fromID\":\"" + fromId + "\",\"fromAppKey\":\"app\",\"fromUid\":2,\"serverMessageId\":" + lastId
                + ",\"contentType\":\"" + contentType + "\",\"content\":" + content + "}";
    }

    private static ChatProto.MsgPacket packet(String json) {
        return new ChatProto.MsgPacket(ByteString.copyFromUtf8(json));
    }

    private static MessageProto.ChatMsg chatMsg(String json) {
        // Reads lastId when called. Because the json(...) argument is evaluated first, the
        // header's message id equals the payload's serverMessageId, which the fetch test relies on
        // to exclude a message by its header id.
        return new MessageProto.ChatMsg(new MessageProto.Header(2, lastId, 1),
                new MessageProto.MsgContent(ByteString.copyFromUtf8(json)));
    }

    /**
     * Starts the notifier before returning it, so each later test works on a started notifier
     * whatever ran before.
     */
    private static MessageNotifier started() {
        MessageNotifier.getInstance().start();
        return MessageNotifier.getInstance();
    }

    @Test
    public void a_messagesWaitForStartAndOneWithoutConversationPostsNothing() throws Exception {
        // Three messages are loaded before start, and nothing may be posted yet. The group 600
        // conversation is deleted before start, and only the two single-chat messages are expected
        // to be posted afterwards, in load order.
        MessageNotifier notifier = MessageNotifier.getInstance();
        InternalMessage first = notifier.loadMessage(packet(json("single", "me", "user2", "text", "{\"text\":\"one\"}")),
                true, true, 0);
        notifier.loadMessage(packet(json("group", "600", "user2", "text", "{\"text\":\"lost\"}")), true, true, 0);
        InternalMessage last = notifier.loadMessage(packet(json("single", "me", "user2", "text", "{\"text\":\"two\"}")),
                true, true, 0);
        JMessageClient.deleteGroupConversation(600);
        assertTrue(Host.events.isEmpty());

        notifier.start();
        // Waits at most 250 × 20 ms = 5 s for the two events, since they arrive after start
        // returns.
        for (int i = 0; i < 250 && Host.events.size() < 2; i++) {
            Thread.sleep(20);
        }
        List<MessageEvent> posted = Host.posted(MessageEvent.class);
        assertEquals(2, posted.size());
        assertSame(first, posted.get(0).getMessage());
        assertSame(last, posted.get(1).getMessage());
    }

    @Test
    public void loadMessageOfSingleTextFetchesTheSenderAndCountsUnread() {
        // The sender is unknown beforehand; afterwards the test expects its info with uid 3 and an
        // unread count of 1 on its conversation.
        assertNull(UserManager.getInstance().getUserInfo("user3", "app"));
        InternalMessage message = started().loadMessage(
                packet(json("single", "me", "user3", "text", "{\"text\":\"hi\"}")), true, true, 0);

        assertSame(message, Host.posted(MessageEvent.class).get(0).getMessage());
        assertEquals("hi", ((TextContent) message.getContent()).getText());
        assertEquals(3, UserManager.getInstance().getUserInfo("user3", "app").getUserID());
        assertEquals(1, ConversationManager.getInstance().getConversation(ConversationType.single, "user3", "app")
                .getUnReadMsgCnt());
    }

    @Test
    public void loadMessageOfGroupImageFetchesTheGroupAndFailsTheThumbnail() {
        // Group 500 on the server has members 1, 2 and 3 with 2 as owner. The test expects the
        // cache to hold those after one group message.
        stub.addGroup(500, "Team", 2, 1, 2, 3);
        InternalMessage message = started().loadMessage(packet(json("group", "500", "user2", "image",
                "{\"width\":400,\"height\":300,\"mediaID\":\"qiniu://media/img500\"}")), true, true, 0);

        assertSame(message, Host.posted(MessageEvent.class).get(0).getMessage());
        // The media key's scheme is matched against hidden strings, so the thumbnail can't be had.
        assertEquals(MessageStatus.receive_fail, message.getStatus());
        assertEquals("Team", GroupManager.getInstance().getGroupInfo(500).getGroupName());
        assertEquals(new HashSet<>(Arrays.asList(1L, 2L, 3L)), GroupMemberCache.getMemberIds(500));
    }

    @Test
    public void enqueueMessagePostsIt() {
        // The event is read right after the call, so it must be posted before enqueueMessage
        // returns.
        started().enqueueMessage(chatMsg(json("single", "me", "user2", "text", "{\"text\":\"queued\"}")), 0);

        InternalMessage message = (InternalMessage) Host.posted(MessageEvent.class).get(0).getMessage();
        assertEquals("queued", ((TextContent) message.getContent()).getText());
    }

    @Test
    public void fetchMessagesDownloadsForTheLastTwentyAndLeavesOutExcluded() {
        List<MessageProto.ChatMsg> batch = new ArrayList<>();
        // Twenty-two image messages from user4. The first one's header id goes into the exclusion
        // set, so 21 are returned. The earliest returned one stays receive_success and the last
        // twenty end as receive_fail, while no MessageEvent is posted.
        for (int i = 0; i < 22; i++) {
            batch.add(chatMsg(json("single", "me", "user4", "image", "{\"mediaID\":\"qiniu://media/batch" + i + "\"}")));
        }
        List<InternalMessage> messages = new ArrayList<>(started().fetchMessages(1, batch, new HashMap<>(),
                Collections.singleton(batch.get(0).getHeader().getMsgId()), Collections.<Long>emptyList()).getResult());

        assertEquals(21, messages.size());
        assertEquals(MessageStatus.receive_success, messages.get(0).getStatus());
        for (InternalMessage message : messages.subList(1, 21)) {
            assertEquals(MessageStatus.receive_fail, message.getStatus());
        }
        assertTrue(Host.posted(MessageEvent.class).isEmpty());
    }

    @Test
    public void unreadablePayloadAndMessageWithoutSendingOptionsGoThrough() {
        // An empty JSON object gives null instead of throwing.
        assertNull(started().loadMessage(packet("{}"), true, true, 0));
        // substring(1) drops json()'s opening brace, so the result reads
        // {"sendingOptions":null,"targetType":... and is still one valid object. That message must
        // still come back from fetchMessages.
        String noOptions = "{\"sendingOptions\":null," + json("single", "me", "user2", "text", "{}").substring(1);

        assertEquals(1, started().fetchMessages(1, Collections.singletonList(chatMsg(noOptions)), new HashMap<>(),
                Collections.<Long>emptySet(), Collections.<Long>emptyList()).getResult().size());
    }

    @Test
    public void chatroomMessagePostsChatRoomEvent() {
        InternalMessage message = started().loadMessage(
                packet(json("chatroom", "room1", "user2", "text", "{\"text\":\"all\"}")), true, true, 0);

        // A chatroom message goes out in a ChatRoomMessageEvent's list and not as a MessageEvent.
        assertEquals(Collections.singletonList(message), Host.posted(ChatRoomMessageEvent.class).get(0).getMessages());
        assertTrue(Host.posted(MessageEvent.class).isEmpty());
    }

    @Test
    public void noNotificationIsDueWhenDisturbingIsOff() {
        InternalMessage message = started().loadMessage(
                packet(json("single", "me", "user5", "text", "{\"text\":\"quiet\"}")), false, true, 0);
        // Each of the next three notifyMessage calls must return without an exception. Since only
        // the final call under default settings throws, this shows that each setting below stops
        // the path before the notification service is reached.
        JMessageGlobals.notificationsDisabled = false;
        Settings.setGlobalNoDisturb(1);
        started().notifyMessage(message);
        Settings.setGlobalNoDisturb(0);
        // Sets the high bit on top of 7 for one call, then puts the flags back to 7.
        Settings.setNotificationFlags(0x80000007);
        started().notifyMessage(message);
        Settings.setNotificationFlags(7);
        // The sender's username followed by its app key.
        JMessageGlobals.activeConversation = "user5app";
        started().notifyMessage(message);
        JMessageGlobals.activeConversation = null;
        // A due notification needs the notification service, whose name is a hidden string.
        assertThrows(NullPointerException.class, () -> started().notifyMessage(message));
    }
}

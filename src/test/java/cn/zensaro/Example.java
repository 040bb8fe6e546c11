/*
 * Drives the library end to end against a MessagingServiceStub. It logs in user 1, registers a
 * printer on the EventBus, feeds in two incoming messages and three group events, then downloads a
 * voice file that already sits on disk. Every event the library posts reaches print, which writes
 * one line per event to standard output.
 */
package cn.zensaro;

import com.google.protobuf.ByteString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.jpush.im.android.api.callback.DownloadCompletionCallback;
import cn.jpush.im.android.api.event.GroupAnnouncementChangedEvent;
import cn.jpush.im.android.api.event.GroupMemNicknameChangedEvent;
import cn.jpush.im.android.api.event.MessageEvent;
import cn.jpush.im.android.api.event.OfflineMessageEvent;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.api.BasicCallback;
import cn.zensaro.biz.JMessageGlobals;
import cn.zensaro.biz.Settings;
import cn.zensaro.biz.download.MediaDownloader;
import cn.zensaro.biz.group.notify.GroupEventHandler;
import cn.zensaro.biz.model.GroupNotice;
import cn.zensaro.biz.model.InternalMessage;
import cn.zensaro.biz.notify.MessageNotifier;
import cn.zensaro.biz.protocol.proto.ChatProto;
import cn.zensaro.biz.protocol.proto.MessageProto;
import cn.zensaro.common.event.EventBus;
import cn.zensaro.common.utils.PathBuilder;
import cn.zensaro.stubs.MessagingServiceStub;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

/** The host app's part, run under Robolectric by the README's command: it prints what comes back. */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // Set first, because NetworkUtil.checkPreconditions refuses requests while the context is
        // null or the user id is 0.
        JMessageGlobals.appContext = RuntimeEnvironment.getApplication();
        Settings.setMyUserId(1);
        JMessageGlobals.notificationsDisabled = true;
        MessagingServiceStub service = new MessagingServiceStub();
        service.addUser(1, "me", "app");
        service.addUser(2, "alice", "app");
        service.addUser(3, "bob", "app");
        service.addGroup(42, "Hikers", 2, 1, 2);
        // Points the library's server address at the stub, whose users and group are in place by
        // now.
        JMessageGlobals.serverUrl = service.getUrl();
        // Registered before the notifier starts, so the events posted from here on are printed.
        EventBus.getInstance().register(Example::print);
        MessageNotifier.getInstance().start();

        // A single-chat text to me from alice (uid 2); packet wraps the JSON as UTF-8 bytes.
        MessageNotifier.getInstance().loadMessage(packet("{\"targetType\":\"single\",\"targetID\":\"me\","
                + "\"targetAppKey\":\"app\",\"fromID\":\"alice\",\"fromAppKey\":\"app\",\"fromUid\":2,"
                + "\"serverMessageId\":7001,\"contentType\":\"text\",\"content\":{\"text\":\"Hello!\"}}"), true, true, 0);
        // A group image message to group 42 from alice, sized 640 by 480 and carrying a media key.
        MessageNotifier.getInstance().loadMessage(packet("{\"targetType\":\"group\",\"targetID\":\"42\","
                + "\"targetAppKey\":\"app\",\"fromID\":\"alice\",\"fromAppKey\":\"app\",\"fromUid\":2,"
                + "\"serverMessageId\":7002,\"contentType\":\"image\",\"content\":{\"width\":640,\"height\":480,"
                + "\"mediaID\":\"qiniu://media/summit.jpg\"}}"), true, true, 0);

        // Three events for group 42, in order, whose contents are an empty object, a nickname and
        // a text; the callback prints the response code once they are handled.
        new GroupEventHandler().onEvents("app", Arrays.asList(
                new MessageProto.Event(1, 10, 42, 2, Collections.singletonList(3L), 0, "{}", "", 1000),
                new MessageProto.Event(2, 85, 42, 3, Collections.singletonList(3L), 0, "{\"nickname\":\"Bobby\"}", "", 2000),
                new MessageProto.Event(3, 86, 42, 2, Collections.<Long>emptyList(), 0, "{\"text\":\"Meet at 8\"}", "", 3000)),
                0, new BasicCallback(false) {
                    @Override
                    public void gotResult(int responseCode, String responseMessage) {
                        System.out.println("group events handled: " + responseCode);
                    }
                });

        // A single-chat message with alice whose fields match the folder built below.
        InternalMessage voiceMessage = new InternalMessage(cn.jpush.im.android.api.enums.ConversationType.single, "alice", "app",
                null, "alice", "app", "alice", 7003, 0);
        // The voice folder for user "1" in conversation single/alice/app, and a file named after
        // the key's last segment. It is written before the download so the download finds it on
        // disk, as in MediaDownloaderTest's first test.
        File voice = PathBuilder.buildFile(PathBuilder.getVoiceDir(JMessageGlobals.appContext, "1", "single", "alice",
                "app"), "hello.amr");
        Files.write(voice.toPath(), new byte[]{1, 2, 3});
        new MediaDownloader().downloadVoice(voiceMessage, "qiniu://media/hello.amr", new DownloadCompletionCallback(false) {
            @Override
            public void onComplete(int responseCode, String responseMessage, File file) {
                System.out.println("voice download: " + responseCode + ", " + file.getName());
            }
        }, false);
        // Stops the stub after every call above has returned.
        service.stop();
    }

    private static ChatProto.MsgPacket packet(String json) {
        return new ChatProto.MsgPacket(ByteString.copyFromUtf8(json));
    }

    /**
     * Prints one line per posted event; the casts assume the messages are InternalMessage and that
     * each offline message carries a GroupNotice.
     */
    private static void print(Object event) {
        if (event instanceof MessageEvent) {
            InternalMessage message = (InternalMessage) ((MessageEvent) event).getMessage();
            System.out.println("message: " + message.getTargetType() + " " + message.getTargetID() + " from "
                    + message.getFromID() + ", " + message.getContentType() + ", " + message.getStatus());
        } else if (event instanceof OfflineMessageEvent) {
            for (Message message : ((OfflineMessageEvent) event).getOfflineMessageList()) {
                GroupNotice notice = (GroupNotice) ((InternalMessage) message).getContent();
                System.out.println("group notice: " + notice.getEventNotificationType() + " " + notice.getUserNames());
            }
        } else if (event instanceof GroupMemNicknameChangedEvent) {
            // Only the first change entity is printed.
            System.out.println("nickname: " + ((GroupMemNicknameChangedEvent) event).getChangeEntities().get(0)
                    .getNickname());
        } else if (event instanceof GroupAnnouncementChangedEvent) {
            GroupAnnouncementChangedEvent.ChangeEntity change =
                    ((GroupAnnouncementChangedEvent) event).getChangeEntities().get(0);
            System.out.println("announcement: " + change.getType() + " \"" + change.getAnnouncement().getText() + "\"");
        } else {
            // Any other event shows only as its simple class name.
            System.out.println(event.getClass().getSimpleName());
        }
    }
}

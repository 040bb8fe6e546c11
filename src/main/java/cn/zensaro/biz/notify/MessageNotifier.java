/*
 * Turns incoming chat packets into parsed messages, starts media downloads for them, and then
 * processes each one: it refreshes missing group or user data, posts a message event on the
 * EventBus and may show a system notification. Parsing entry points call tryAutoDownload first.
 * When it starts a download, MediaDownloadCallback later calls scheduleDownload. Otherwise the
 * caller calls scheduleDownload itself, which either runs processMessage at once or queues the
 * message. The running flag and pendingQueue are shared: while running is false, messages wait in
 * the queue until start() drains it on a new thread, and clearAll() stops and empties it.
 */
package cn.zensaro.biz.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import cn.zensaro.common.event.EventBus;
import cn.zensaro.common.log.Logger;
import cn.zensaro.common.queue.TaskQueue;
import cn.zensaro.biz.JMessageGlobals;
import cn.zensaro.biz.Settings;
import cn.zensaro.biz.manager.ConversationManager;
import cn.zensaro.biz.manager.GroupManager;
import cn.zensaro.biz.manager.UserManager;
import cn.zensaro.biz.download.MediaDownloader;
import cn.zensaro.biz.model.Conversation;
import cn.zensaro.biz.model.InternalGroupInfo;
import cn.zensaro.biz.model.InternalMessage;
import cn.zensaro.biz.model.InternalUserInfo;
import cn.zensaro.biz.httptask.task.GetGroupInfoTask;
import cn.zensaro.biz.httptask.task.GetGroupMembersTask;
import cn.zensaro.biz.httptask.task.GetUserInfoTask;
import cn.zensaro.biz.protocol.parser.message.MessageLoader;
import cn.zensaro.biz.protocol.proto.ChatProto;
import cn.zensaro.biz.protocol.proto.MessageProto;
import cn.zensaro.biz.protocol.proto.SyncProto;
import cn.zensaro.biz.util.NetworkUtil;
import cn.jpush.im.android.api.callback.DownloadCompletionCallback;
import cn.jpush.im.android.api.content.CompoundContent;
import cn.jpush.im.android.api.content.ImageContent;
import cn.jpush.im.android.api.content.PromptContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.content.VoiceContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.event.ChatRoomMessageEvent;
import cn.jpush.im.android.api.event.MessageBaseEvent;
import cn.jpush.im.android.api.event.MessageEvent;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.helpers.IMReceiver;
import bolts.Continuation;
import bolts.Task;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MessageNotifier {
    /**
     * Created lazily by getInstance under the class lock and never replaced afterwards.
     */
    private static MessageNotifier instance;
    /**
     * Filled once by the static initializer; the code refers to entries only by index, so entry
     * order must not change.
     */
    private static final String[] strings;
    private static final String[] queueStrings;
    private static final String[] callbackStrings;
    private NotificationManager notificationManager;
    /**
     * Time of the last notification that kept its alert flags. Starting at 0 lets the first
     * notification alert.
     */
    private long lastNotifyTime = 0L;
    /**
     * Holds PendingMessage entries for messages that arrive while running is false; start() drains
     * it and clearAll() discards it.
     */
    private TaskQueue pendingQueue;
    /**
     * False from construction and after clearAll(); true after start(). An AtomicBoolean because
     * parser tasks, download callbacks and the drain thread all read it.
     */
    private AtomicBoolean running;

    static {
        // Sixty entries, each scrambled with the five keys that follow the array.
        strings = decodeAll(new String[] {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", ""
        }, 93, 44, 105, 126, 75);
        // Two entries, used only by the queue-draining thread in start() for its log tag and
        // message.
        queueStrings = decodeAll(new String[] {"", ""}, 86, 5, 15, 35, 99);
        // Two entries, used only by MediaDownloadCallback when its conversation cannot be found.
        callbackStrings = decodeAll(new String[] {"", ""}, 71, 102, 38, 62, 116);
    }

    // Undoes the XOR scrambling of the string tables; the five key values repeat along each string.
    private static String[] decodeAll(String[] encoded, int key0, int key1, int key2, int key3, int key4) {
        // The output array keeps the input order, so indexes into the scrambled array stay valid.
        String[] decoded = new String[encoded.length];
        for(int i = 0; i < encoded.length; ++i) {
            char[] chars = encoded[i].toCharArray();
            for(int j = 0; j < chars.length; ++j) {
                // The key comes from the character's position modulo 5: for example, character 7
                // falls in slot 2 and uses key2.
                int slot = j % 5;
                int key = slot == 0 ? key0 : slot == 1 ? key1 : slot == 2 ? key2 : slot == 3 ? key3 : key4;
                chars[j] = (char)(chars[j] ^ key);
            }
            // Interning makes equal decoded strings share one instance.
            decoded[i] = new String(chars).intern();
        }
        return decoded;
    }

    /**
     * The global application context must already be set when getInstance() is first called,
     * because the system service is looked up here.
     */
    private MessageNotifier() {
        // Starts not running, so messages handled before start() go into pendingQueue instead of
        // being processed.
        this.running = new AtomicBoolean(false);
        this.pendingQueue = new TaskQueue();
        this.notificationManager =
                (NotificationManager)JMessageGlobals.appContext.getSystemService(strings[20]);
    }

    /**
     * Returns null without parsing when the network check fails, or whatever MessageLoader
     * returns. When a media download starts, the download callback becomes responsible for
     * scheduling the message; otherwise it is scheduled here. Event posting is always requested on
     * this path.
     */
    private InternalMessage fetchMessage(MessageProto.ChatMsg chatMsg, boolean notify, int mode) {
        if(!NetworkUtil.isAvailable(strings[12])) {
            Logger.notice(strings[1], strings[10]);
            return null;
        }

        MessageProto.MsgContent content = chatMsg.getMsgContent();
        Logger.debug(strings[1], strings[14] + content.getData().toStringUtf8());
        Logger.debug(strings[1], strings[9] + chatMsg.getHeader().getFromUid() + strings[11] + chatMsg.getHeader().getMsgId()
                + strings[13] + chatMsg.getHeader().getTargetUid());
        InternalMessage message = MessageLoader.parseChatMsg(chatMsg, mode);
        if(message != null && !this.tryAutoDownload(message, notify, true, false)) {
            this.scheduleDownload(message, notify, true);
        }

        return message;
    }

    public static synchronized MessageNotifier getInstance() {
        if(MessageNotifier.instance == null) {
            MessageNotifier.instance = new MessageNotifier();
        }

        return MessageNotifier.instance;
    }

    /**
     * Chatroom messages are wrapped in a one-element list inside a ChatRoomMessageEvent. A null
     * message, or any other target type, gets a plain MessageEvent.
     */
    public static void postMessageEvent(int responseCode, String responseMessage, Message message) {
        MessageBaseEvent event = message == null || message.getTargetType() != ConversationType.chatroom
                ? new MessageEvent(responseCode, responseMessage, message)
                : new ChatRoomMessageEvent(responseCode, responseMessage, Collections.singletonList(message));
        EventBus.getInstance().post(event);
    }

    /**
     * Despite its name, this downloads nothing. It either stores the message for later or
     * processes it immediately on the caller's thread, depending on the running flag.
     */
    private void scheduleDownload(InternalMessage message, boolean notify, boolean postEvent) {
        if(!this.running.get()) {
            Logger.debug(strings[1], strings[18] + this.pendingQueue.size);
            this.pendingQueue.add(new PendingMessage(message, notify, postEvent));
        } else {
            Logger.debug(strings[1], strings[19]);
            this.processMessage(message, notify, postEvent);
        }
    }

    /**
     * Returns true only when a download was started for image, voice or compound content; the
     * callback then calls scheduleDownload. For any other content it returns false and the caller
     * must schedule the message itself. inBatch is passed through to the downloader unchanged.
     */
    private boolean tryAutoDownload(InternalMessage message, boolean notify, boolean postEvent, boolean inBatch) {
        MediaDownloader downloader = new MediaDownloader();
        MediaDownloadCallback callback = new MediaDownloadCallback(message, notify, postEvent);
        boolean started = false;
        if(message.getContent() instanceof ImageContent) {
            ImageContent imageContent = (ImageContent)message.getContent();
            // For images only the thumbnail is fetched, sized by the content's width and height.
            downloader.downloadThumbnail(message, imageContent.getWidth(), imageContent.getHeight(), imageContent.getMediaID(), callback,
                    inBatch);
            started = true;
        } else if(message.getContent() instanceof VoiceContent) {
            downloader.downloadVoice(message, ((VoiceContent)message.getContent()).getMediaID(), callback,
                    inBatch);
            started = true;
        } else if(message.getContent() instanceof CompoundContent) {
            ((CompoundContent)message.getContent()).autoDownloadWhenMsgReceived(message, callback);
            started = true;
        }

        return started;
    }

    /**
     * Shows nothing when notifications are disabled globally or when any suppressing condition
     * below holds. Otherwise it builds the title, text and ticker and posts one notification per
     * conversation, keyed by the hash of target id plus app key.
     */
    private void showNotification(InternalMessage message) {
        if(JMessageGlobals.notificationsDisabled) {
            Logger.debug(strings[1], strings[41]);
        } else {
            boolean globalNoDisturb = 1 == Settings.getGlobalNoDisturb();
            ConversationType targetType = message.getTargetType();
            boolean noDisturb = true;
            String conversationKey = "";
            // Single chats match the active conversation by id plus app key; all other types match
            // by id alone. The target info is cast to UserInfo or GroupInfo accordingly.
            if(ConversationType.single == targetType) {
                conversationKey = message.getTargetID() + message.getTargetAppKey();
                if(1 != (((UserInfo)message.getTargetInfo()).getNoDisturb())) {
                    noDisturb = false;
                }
            }
            else {
                conversationKey = message.getTargetID();
                if(1 != (((GroupInfo)message.getTargetInfo()).getNoDisturb())) {
                    noDisturb = false;
                }
            }

            boolean showEnabled = message.getSendingOptions() == null || message.getSendingOptions().isShowNotification();
            boolean isActive = conversationKey.equals(JMessageGlobals.activeConversation);
            // Bit 31 of the notification flags (the sign bit) mutes notifications entirely,
            // separately from the global no-disturb setting.
            boolean silenced = (Settings.getNotificationFlags() & 0x80000000) != 0;
            boolean shouldNotify = true;
            if(globalNoDisturb || noDisturb || !showEnabled || isActive || silenced) {
                shouldNotify = false;
            }

            if(shouldNotify) {
                long now = System.currentTimeMillis();
                int flags = Settings.getNotificationFlags();
                // A notification within five seconds of the previous one gets no sound, vibration or lights.
                if(Math.abs(now - this.lastNotifyTime) < 5000) {
                    flags = 0;
                }
                else {
                    // Updated only when alerts are kept, so a burst is measured from the last
                    // alerting notification. Example: an alert at 10000 ms; a message at 13000 ms
                    // is within 3000 ms and goes silent; one at 16000 ms is 6000 ms later and
                    // alerts again.
                    this.lastNotifyTime = now;
                }

                Conversation conversation = ConversationManager.getInstance().getConversation(message.getTargetType(),
                        message.getTargetID(), message.getTargetAppKey());
                // Without a conversation there is no unread count or group info, so nothing is
                // posted.
                if(conversation == null) {
                    Logger.warn(strings[1], strings[51]);
                    return;
                }
                Notification notification = null;

                int unreadCount = conversation.getUnReadMsgCnt();
                InternalUserInfo fromUser = (InternalUserInfo)message.getFromUser();
                String fromName = message.getFromName();
                // Order of choice: the message's own sender name when it is non-empty and its name
                // type is 1; otherwise the sender's note name; otherwise a non-empty message
                // sender name; and finally the sender's display name, or the raw sender id when
                // there is no user object.
                if(TextUtils.isEmpty(fromName) || message.getFromNameType().intValue() != 1) {
                    if(fromUser == null || TextUtils.isEmpty(fromUser.getNotename())) {
                        if(TextUtils.isEmpty(fromName)) {
                            if(fromUser != null) {
                                fromName = fromUser.getDisplayName(false);
                            }
                            else {
                                fromName = message.getFromID();
                            }
                        }
                    }
                    else {
                        fromName = fromUser.getNotename();
                    }
                }

                String unreadSuffix = "";
                // A suffix is added only for two or more unread messages. A fixed locale keeps the
                // number formatting independent of the device setting.
                if(unreadCount > 1) {
                    unreadSuffix = String.format(Locale.CHINA, strings[24], unreadCount);
                }

                String title = fromName;
                // Group titles fall back from the group name to the conversation title and then to
                // a fixed table entry. Other conversation types keep the sender name as the title.
                if(ConversationType.group == conversation.getType()) {
                    InternalGroupInfo groupInfo = (InternalGroupInfo)conversation.getTargetInfo();
                    if(groupInfo == null || TextUtils.isEmpty(groupInfo.getGroupName())) {
                        if(!TextUtils.isEmpty(conversation.getTitle())) {
                            title = conversation.getTitle();
                        }
                        else {
                            title = strings[21];
                        }
                    }
                    else {
                        title = groupInfo.getGroupName();
                    }
                }

                title = title + unreadSuffix;
                String contentText;
                String tickerText;
                // Three ways to build the text: prompt messages use the prompt text; the default
                // path uses a prefix, the sender name and a type-specific label; and custom
                // sending options replace both the title and the text.
                if(ContentType.prompt == message.getContentType()) {
                    contentText = ((PromptContent)message.getContent()).getPromptText();
                    tickerText = contentText;
                }
                else if(message.getSendingOptions() == null || !message.getSendingOptions().isCustomNotficationEnabled()) {
                    String prefix = "";
                    if(message.isAtMe()) {
                        prefix = strings[37];
                    }

                    // Checked after the at-me test, so a message that is both at-me and at-all
                    // gets the at-all prefix.
                    if(message.isAtAll()) {
                        prefix = strings[32];
                    }

                    prefix = prefix + fromName;
                    // Text messages show their own text. Other types use one table label for the
                    // content line and another for the ticker. Custom and unknown types share the
                    // same ticker label.
                    switch(message.getContentType()) {
                        case text: {
                            contentText = prefix + ((TextContent)message.getContent()).getText();
                            tickerText = contentText;
                            break;
                        }
                        case image: {
                            contentText = prefix + strings[42];
                            tickerText = prefix + strings[28];
                            break;
                        }
                        case voice: {
                            contentText = prefix + strings[47];
                            tickerText = prefix + strings[33];
                            break;
                        }
                        case video: {
                            contentText = prefix + strings[44];
                            tickerText = prefix + strings[46];
                            break;
                        }
                        case file: {
                            contentText = prefix + strings[31];
                            tickerText = prefix + strings[36];
                            break;
                        }
                        case location: {
                            contentText = prefix + strings[57];
                            tickerText = prefix + strings[50];
                            break;
                        }
                        case custom: {
                            contentText = prefix + strings[52];
                            tickerText = prefix + strings[26];
                            break;
                        }
                        default: {
                            contentText = prefix + strings[25];
                            tickerText = prefix + strings[26];
                            break;
                        }
                    }
                }
                else {
                    // Replaces the whole title, so the unread suffix and group name built above
                    // are dropped on this path.
                    title = message.getSendingOptions().getNotificationTitle();
                    String prefix = "";
                    if(message.isAtMe() || message.isAtAll()) {
                        prefix = message.getSendingOptions().getNotificationAtPrefix();
                    }

                    Logger.debug(strings[1], strings[45] + message.isAtMe() + strings[27]
                            + message.isAtAll() + strings[59] + message.getSendingOptions().getNotificationAtPrefix());
                    contentText = prefix + message.getSendingOptions().getNotificationText();
                    Logger.debug(strings[1], strings[30] + contentText);
                    tickerText = contentText;
                }

                ApplicationInfo appInfo = JMessageGlobals.appContext.getApplicationInfo();
                // A broadcast to IMReceiver carrying the target id, app key, conversation type and
                // server message id. The category is set to the app's package name.
                Intent intent = new Intent(JMessageGlobals.appContext, IMReceiver.class);
                intent.addCategory(JMessageGlobals.appContext.getPackageName());
                intent.putExtra(strings[49], strings[40]);
                intent.putExtra(strings[22], message.getTargetID());
                intent.putExtra(strings[34], message.getTargetAppKey());
                intent.putExtra(strings[39], conversation.getType().toString());
                intent.putExtra(strings[38], message.getServerMessageId());

                // Uses the same request code as the notification id and cancelNotification, so
                // FLAG_UPDATE_CURRENT refreshes the extras of the one intent kept per
                // conversation.
                PendingIntent contentIntent = PendingIntent.getBroadcast(JMessageGlobals.appContext,
                        (message.getTargetID() + message.getTargetAppKey()).hashCode(), intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                // Before Honeycomb there is no Notification.Builder, so the fields are set
                // directly and the legacy setLatestEventInfo call is used.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    notification = new Notification();
                    notification.setLatestEventInfo(JMessageGlobals.appContext, title, contentText, contentIntent);
                    notification.icon = appInfo.icon;
                    notification.when = System.currentTimeMillis();
                    notification.tickerText = tickerText;
                    notification.flags = Notification.FLAG_AUTO_CANCEL;
                }
                else {
                    // Looks up a small-icon resource by a name and type from the table.
                    // getIdentifier returns 0 when the resource is absent, so the app icon is used
                    // instead.
                    int smallIcon = JMessageGlobals.appContext.getResources().getIdentifier(strings[23],
                            strings[55], JMessageGlobals.appContext.getPackageName());
                    if(smallIcon == 0) {
                        smallIcon = appInfo.icon;
                    }

                    Notification.Builder builder = new Notification.Builder(JMessageGlobals.appContext).
                            setContentTitle(title).setContentText(contentText).setTicker(tickerText).
                            setSmallIcon(smallIcon).setLargeIcon(BitmapFactory.decodeResource(
                                    JMessageGlobals.appContext.getResources(), appInfo.icon)).
                            setAutoCancel(true).setContentIntent(contentIntent);
                    // The alert flags are appended to the channel id and name, so each
                    // combination, such as 7 for an alerting message and 0 for a burst, gets its
                    // own channel. Android fixes a channel's alert behaviour once the channel is
                    // created.
                    String channelId = strings[58] + flags;
                    String channelName = strings[48] + flags;
                    // Done by reflection, with class and method names taken from the table. Flag
                    // bit 2 and bit 4 are passed to two boolean setters. When bit 1 is clear, a
                    // setter taking a Uri and AudioAttributes is called with nulls. The channel is
                    // then registered with the manager and its id set on the builder.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && JMessageGlobals.appContext.
                            getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.O) {
                        try {
                            Class<?> channelClass = Class.forName(strings[29]);
                            Object channel = channelClass.getConstructor(String.class,
                                    CharSequence.class, Integer.TYPE).newInstance(channelId, channelName,
                                    NotificationManager.IMPORTANCE_DEFAULT);
                            boolean vibrate = (flags & 2) != 0;
                            channelClass.getMethod(strings[53], Boolean.TYPE).invoke(channel, vibrate);
                            boolean lights = (flags & 4) != 0;
                            channelClass.getMethod(strings[43], Boolean.TYPE).invoke(channel, lights);
                            if((flags & 1) == 0) {
                                channelClass.getMethod(strings[54], Uri.class,
                                        AudioAttributes.class).invoke(channel, null, null);
                            }

                            this.notificationManager.getClass().getMethod(strings[56],
                                    channelClass).invoke(this.notificationManager, channel);
                            builder.getClass().getMethod(strings[35], String.class).
                                    invoke(builder, channelId);
                        }
                        catch(NoSuchMethodException ex) {
                            ex.printStackTrace();
                        }
                        catch(IllegalAccessException ex) {
                            ex.printStackTrace();
                        }
                        catch(InvocationTargetException ex) {
                            ex.printStackTrace();
                        }
                        catch(ClassNotFoundException ex) {
                            ex.printStackTrace();
                        }
                        catch(InstantiationException ex) {
                            ex.printStackTrace();
                        }
                        catch(Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    // build() exists from Jelly Bean on; earlier builders only offer
                    // getNotification().
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        notification = builder.build();
                    }
                    else {
                        notification = builder.getNotification();
                    }
                }

                // Channel settings apply only when both the device and the target SDK are at O or
                // later; otherwise the flags map to notification defaults. Example: flags 5 gives
                // sound and lights but no vibration, and flags 0 after a burst gives none.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O || JMessageGlobals.appContext.getApplicationInfo().
                        targetSdkVersion < Build.VERSION_CODES.O) {
                    if((flags & 1) != 0) {
                        notification.defaults |= Notification.DEFAULT_SOUND;
                    }

                    if((flags & 2) != 0) {
                        notification.defaults |= Notification.DEFAULT_VIBRATE;
                    }

                    if((flags & 4) != 0) {
                        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                        notification.defaults |= Notification.DEFAULT_LIGHTS;
                    }
                }

                // Posted only while a user id is set, under the same per-conversation id that
                // cancelNotification uses, so a newer message replaces the earlier notification.
                if(notification != null && Settings.getMyUserId() != 0) {
                    this.notificationManager.notify((message.getTargetID() +
                            message.getTargetAppKey()).hashCode(), notification);
                }
            }
        }
    }

    /**
     * A null message is logged and dropped. A message without a conversation gets no event and no
     * notification.
     */
    private void processMessage(InternalMessage message, boolean notify, boolean postEvent) {
        if(message == null) {
            Logger.info(strings[1], strings[2]);
            return;
        }

        Conversation conversation = ConversationManager.getInstance().getConversation(message.getTargetType(), message.getTargetID(),
                message.getTargetAppKey());
        if(conversation != null) {
            // Requests missing data as fire-and-forget tasks; the event below is posted without
            // waiting for them. A group whose target id is not numeric returns early, with no
            // event and no notification.
            switch(conversation.getType()) {
                case group: {
                    long groupId;
                    try {
                        groupId = Long.parseLong(conversation.getTargetId());
                    }
                    catch(NumberFormatException ex) {
                        Logger.error(strings[1], strings[5]);
                        return;
                    }

                    InternalGroupInfo groupInfo = GroupManager.getInstance().getGroupInfo(groupId);
                    if(groupInfo == null) {
                        new GetGroupInfoTask(groupId, null, false, false).execute();
                    }
                    else if(groupInfo.getMembers().isEmpty()) {
                        new GetGroupMembersTask(groupId, false, true).execute();
                    }

                    break;
                }
                case single: {
                    if(UserManager.getInstance().getUserInfo(conversation.getTargetId(), conversation.getTargetAppKey()) == null) {
                        new GetUserInfoTask(conversation.getTargetId(), conversation.getTargetAppKey(), null,
                                false, false, true).execute();
                    }
                }
            }

            if(postEvent) {
                UserInfo fromUser = message.getFromUser();
                // The sender's profile is refetched only when the message carries a newer
                // modification time than the cached user info.
                if(fromUser != null && message.getSenderUserInfoMTime() > fromUser.getmTime()) {
                    Logger.debug(strings[1], strings[6]);
                    new GetUserInfoTask(fromUser.getUserID(), null, true, false, false).execute();
                }

                // The conversation's latest message is updated before the event is posted, so
                // handlers of the event see the updated conversation.
                conversation.updateLatestMessage(message.getServerMessageId().longValue(), message.getCreateTime());
                MessageNotifier.postMessageEvent(0, strings[4], message);
            }

            // Only received messages notify, so messages in the sending direction never raise a
            // notification.
            if(notify && message.getDirect() == MessageDirect.receive) {
                this.showNotification(message);
            }
        }
        else {
            Logger.debug(strings[1], strings[3]);
        }
    }

    /**
     * Returns a task holding null when the network check fails or parsing yields null; otherwise
     * the parsed list itself. Batch messages never post per-message events, and at most one
     * notification is requested, for the end of the batch, and only when excludeIds is non-empty.
     */
    public final Task<Collection<InternalMessage>> fetchMessages(long syncId, List<MessageProto.ChatMsg> messages,
            Map<Long, SyncProto.SyncEvent> events, final Collection<Long> excludeIds, Collection<Long> otherIds) {
        if(!NetworkUtil.isAvailable(strings[8])) {
            Logger.notice(strings[1], strings[7]);
            return Task.forResult(null);
        }

        return MessageLoader.parseBatch(syncId, messages, events, excludeIds, otherIds).continueWith(new Continuation<List<InternalMessage>, Collection<InternalMessage>>() {
            @Override
            public final Collection<InternalMessage> then(Task<List<InternalMessage>> task) throws Exception {
                List<InternalMessage> results = task.getResult();
                if(results == null) {
                    return null;
                }

                InternalMessage[] items = results.toArray(new InternalMessage[0]);
                InternalMessage lastNotifiable = null;
                // Notification for the batch is requested only when the excluded-id collection has
                // entries.
                boolean hasExcluded = !excludeIds.isEmpty();
                int count = items.length;
                int index = 0;
                boolean isLast = false;
                while(index < count) {
                    InternalMessage item = items[index];
                    if(item.getSendingOptions() == null || item.getSendingOptions().isShowNotification()) {
                        lastNotifiable = item;
                    }

                    // Only the last 20 messages of a batch are downloaded automatically.
                    boolean download = index >= count - 20 && item.getContent().needAutoDownloadWhenRecv();
                    if(count - 1 == index) {
                        isLast = true;
                    }

                    // If the last item downloads, its callback schedules it with the notify flag
                    // set. Otherwise the most recent notifiable item is scheduled directly with
                    // notify true and no event. Earlier items with no download are returned but
                    // not scheduled here.
                    if(download) {
                        MessageNotifier.this.tryAutoDownload(item, hasExcluded && isLast, false, true);
                    }
                    else if(hasExcluded && isLast) {
                        MessageNotifier.this.scheduleDownload(lastNotifiable, true, false);
                    }

                    ++index;
                }

                // Returns the original list from the parse task, not the copied array.
                return task.getResult();
            }
        });
    }

    /**
     * Like fetchMessage, but the caller chooses whether an event is posted. Returns null when the
     * network check fails or parsing fails.
     */
    public final InternalMessage loadMessage(ChatProto.MsgPacket packet, boolean notify, boolean postEvent, int mode) {
        if(!NetworkUtil.isAvailable(strings[16])) {
            Logger.notice(strings[1], strings[17]);
            return null;
        }

        String payload = packet.getContent().toStringUtf8();
        Logger.debug(strings[1], strings[15] + payload);
        InternalMessage message = MessageLoader.parsePacket(packet, mode);
        if(message != null && !this.tryAutoDownload(message, notify, postEvent, false)) {
            this.scheduleDownload(message, notify, postEvent);
        }

        return message;
    }

    /**
     * Shows the notification immediately, bypassing downloads, the running flag and the pending
     * queue.
     */
    public final void notifyMessage(InternalMessage message) {
        if(message != null) {
            this.showNotification(message);
        }
    }

    /**
     * Parses in mode 1 on a background task and processes the message at once with an event but no
     * notification. It skips media downloads and the running check; a failed parse becomes the
     * null case in processMessage.
     */
    public final void queueMessage(final ChatProto.MsgPacket packet) {
        Task.call(new Callable<Object>() {
            public Object call() {
                MessageNotifier.this.processMessage(
                        MessageLoader.parsePacket(packet, 1), false, true);
                return null;
            }
        });
    }

    /**
     * Runs fetchMessage on a background task with notification enabled, so downloads and queueing
     * apply as usual.
     */
    public final void enqueueMessage(final MessageProto.ChatMsg chatMsg, final int mode) {
        Task.call(new Callable<Object>() {
            public Object call() throws Exception {
                MessageNotifier.this.fetchMessage(chatMsg, true, mode);
                return null;
            }
        });
    }

    /**
     * Builds the same hash id that showNotification uses. When either part is null, nothing is
     * cancelled.
     */
    public final void cancelNotification(String targetId, String appKey) {
        if(targetId != null && appKey != null) {
            this.notificationManager.cancel((targetId + appKey).hashCode());
        }
    }

    /**
     * Messages already queued are discarded without being processed, and any arriving later queue
     * up again until start() is called.
     */
    public final void clearAll() {
        this.notificationManager.cancelAll();
        this.running.set(false);
        this.pendingQueue.clear();
    }

    /**
     * Drains the queue on a new thread. Messages that arrive after running becomes true are
     * processed on their own threads, so they can run alongside the drain.
     */
    public final void start() {
        this.running.set(true);
        if(this.running.get()) {
            Logger.debug(strings[1], strings[0] + this.pendingQueue.size);
            new Thread(new Runnable() {
                @Override
                public final void run() {
                    while(pendingQueue.hasNext()) {
                        Logger.debug(queueStrings[0], queueStrings[1] + pendingQueue.size);
                        PendingMessage pending = (PendingMessage)pendingQueue.next();
                        MessageNotifier.this.processMessage(pending.message, pending.shouldNotify,
                                pending.shouldPostEvent);
                    }
                }
            }).start();
        }
    }

    /**
     * Carries the notify and event flags from tryAutoDownload so that processing resumes with them
     * once the download ends.
     */
    private final class MediaDownloadCallback extends DownloadCompletionCallback {
        private boolean shouldNotify = true;
        private boolean shouldPostEvent = true;
        private InternalMessage message;

        MediaDownloadCallback(InternalMessage message, boolean shouldNotify, boolean shouldPostEvent) {
            super(false);
            this.message = message;
            this.shouldNotify = shouldNotify;
            this.shouldPostEvent = shouldPostEvent;
        }

        @Override
        public final void onComplete(int responseCode, String responseMessage, File file) {
            String targetId = message.getTargetID();
            ConversationType targetType = message.getTargetType();
            Conversation conversation = ConversationManager.getInstance().getConversation(targetType, targetId, message.getTargetAppKey());
            if(conversation == null) {
                Logger.warn(callbackStrings[0], callbackStrings[1]);
                return;
            }

            if(!(message.getContent() instanceof CompoundContent)) {
                MessageStatus status = MessageStatus.receive_success;
                if(responseCode == 0) {
                    switch(message.getContentType()) {
                        case voice:
                            ((VoiceContent)message.getContent()).setLocalPath(file.getAbsolutePath());
                            break;
                        case image:
                            ((ImageContent)message.getContent()).setLocalThumbnailPath(file.getAbsolutePath());
                            break;
                        default:
                            break;
                    }
                    conversation.updateMessageContent(message, message.getContent());
                }
                else {
                    status = MessageStatus.receive_fail;
                }

                if(MessageDirect.receive == message.getDirect()) {
                    conversation.updateMessageStatus(message, status);
                }
            }

            MessageNotifier.this.scheduleDownload(message, shouldNotify, shouldPostEvent);
        }
    }

    /**
     * The arguments of a deferred processMessage call, held in pendingQueue until start() drains
     * it.
     */
    private final class PendingMessage {
        public InternalMessage message;
        boolean shouldNotify;
        boolean shouldPostEvent;

        public PendingMessage(InternalMessage message, boolean shouldNotify, boolean shouldPostEvent) {
            this.message = message;
            this.shouldNotify = shouldNotify;
            this.shouldPostEvent = shouldPostEvent;
        }
    }
}

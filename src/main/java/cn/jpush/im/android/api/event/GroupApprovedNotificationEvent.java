package cn.jpush.im.android.api.event;

import cn.zensaro.biz.protocol.proto.MessageProto;
import cn.zensaro.common.event.EventBus;
import cn.zensaro.common.json.JsonUtils;

import java.util.List;

/** Users joined a group on the approval of one of its owners or keepers. */
public class GroupApprovedNotificationEvent {

    /**
     * All fields are final and set once. userIds is the event's list as given, not copied.
     */
    private final long groupID;
    private final long approverUid;
    private final List<Long> userIds;

    public GroupApprovedNotificationEvent(long groupID, long approverUid, List<Long> userIds) {
        this.groupID = groupID;
        this.approverUid = approverUid;
        this.userIds = userIds;
    }

    public long getGroupID() {
        return groupID;
    }

    public long getApproverUid() {
        return approverUid;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    /** Posts the event when the join event's content names an approver; does nothing otherwise. */
    public static void processAndSendGroupApprovedEvent(MessageProto.Event event) {
        // The content is UTF-8 JSON, and only its approver field is read.
        Approval approval = JsonUtils.fromJson(event.getContent().toStringUtf8(), Approval.class);
        // Content that parses to nothing, or an approver of 0, posts no event.
        if (approval != null && approval.approver != 0) {
            EventBus.getInstance().post(new GroupApprovedNotificationEvent(event.getGroupId(), approval.approver,
                    event.getUserIds()));
        }
    }

    /**
     * Holds the one field read. approver stays 0 when the JSON lacks it.
     */
    private static final class Approval {
        long approver;
    }
}

/*
 * Conversation message with a chat type of single or group and, for a group, a group id. The full
 * constructors forward the caller's msgCount unchanged to the base class.
 */
package cn.fenretor.funcourse.data.entity;

/**
 * Recent message of the conversation kind, with type MSG_TYPE_CONVERSATION.
 * Unlike the other kinds it takes a real unread msgCount from its callers.
 */
public class ConversationMessageEntity extends RecentMessageEntity {
    /**
     * Values for chatType; CHAT_TYPE_SINGLE is the default.
     */
    public static final int CHAT_TYPE_SINGLE = 0x01;
    public static final int CHAT_TYPE_GROUP = 0x02;

    //聊天类型(默认为单聊)
    public int chatType = CHAT_TYPE_SINGLE;
    /**
     * Empty until a constructor that takes groupId is used.
     */
    public String groupId = "";

    /**
     * msgCount starts at MSG_COUNT_NONE until a count is given.
     */
    public ConversationMessageEntity() {
        type = MSG_TYPE_CONVERSATION;
        msgCount = MSG_COUNT_NONE;
    }

    /**
     * chatType stays CHAT_TYPE_SINGLE and groupId stays "".
     */
    public ConversationMessageEntity(int id, String owner, String createTime,
                                     String updateTime, String pic, String from,
                                     String content, String time, int msgCount, int state) {
        super(id, MSG_TYPE_CONVERSATION, owner, createTime, updateTime, pic, from, content, time, msgCount, state);
    }

    public ConversationMessageEntity(int id, String owner, String createTime,
                                     String updateTime, String pic, String from, String content,
                                     String time, int msgCount, int state, int chatType) {
        super(id, MSG_TYPE_CONVERSATION, owner, createTime, updateTime, pic, from, content, time, msgCount, state);
        this.chatType = chatType;
    }

    /**
     * Only this form sets groupId, along with a chatType that may be CHAT_TYPE_GROUP.
     */
    public ConversationMessageEntity(int id, String owner, String createTime,
                                     String updateTime, String pic, String from, String content,
                                     String time, int msgCount, int state, int chatType, String groupId) {
        super(id, MSG_TYPE_CONVERSATION, owner, createTime, updateTime, pic, from, content, time, msgCount, state);
        this.chatType = chatType;
        this.groupId = groupId;
    }
}

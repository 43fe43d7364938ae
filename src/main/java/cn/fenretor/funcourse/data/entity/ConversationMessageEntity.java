package cn.fenretor.funcourse.data.entity;

/**
 * Recent message of the conversation kind, with type 5, which matches MSG_TYPE_CONVERSATION.
 * Unlike the other kinds it takes a real unread msgCount from its callers.
 */
public class ConversationMessageEntity extends RecentMessageEntity {
    public static final int CHAT_TYPE_SINGLE = 0x01;
    public static final int CHAT_TYPE_GROUP = 0x02;

    //聊天类型(默认为单聊)
    public int chatType = CHAT_TYPE_SINGLE;
    /**
     * Set only for group chats; it stays empty for single chats.
     */
    public String groupId = "";

    /**
     * msgCount starts at -1 (no count) until a count is given.
     */
    public ConversationMessageEntity() {
        type = 5;
        msgCount = -1;
    }

    public ConversationMessageEntity(int id, String owner, String createTime,
                                     String updateTime, String pic, String from,
                                     String content, String time, int msgCount, int state) {
        super(id, 5, owner, createTime, updateTime, pic, from, content, time, msgCount, state);
    }

    public ConversationMessageEntity(int id, String owner, String createTime,
                                     String updateTime, String pic, String from, String content,
                                     String time, int msgCount, int state, int chatType) {
        super(id, 5, owner, createTime, updateTime, pic, from, content, time, msgCount, state);
        this.chatType = chatType;
    }

    public ConversationMessageEntity(int id, String owner, String createTime,
                                     String updateTime, String pic, String from, String content,
                                     String time, int msgCount, int state, int chatType, String groupId) {
        super(id, 5, owner, createTime, updateTime, pic, from, content, time, msgCount, state);
        this.chatType = chatType;
        this.groupId = groupId;
    }
}

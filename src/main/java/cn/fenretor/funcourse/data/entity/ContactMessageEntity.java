/*
 * Contact message that records whether the contact is a single person or a group and, for a group,
 * the group id. Each constructor fixes type and msgCount: the full forms pass them to the base
 * constructor, and the short forms set them directly.
 */
package cn.fenretor.funcourse.data.entity;

/**
 * Recent message of the contact kind: type is always MSG_TYPE_CONTACT, and msgCount is always
 * MSG_COUNT_NONE, so no unread count is kept.
 */
public class ContactMessageEntity extends RecentMessageEntity {
    /**
     * Values for contactType; TYPE_SINGLE is the default.
     */
    public static final int TYPE_SINGLE = 1;
    public static final int TYPE_GROUP = 2;

    //此变量存入联系人消息对应的联系人类型(默认为单聊)
    public int contactType = TYPE_SINGLE;
    //此变量存储某用户消息对应的群ID（当联系人类型为群聊时，对应群ID）
    public String groupId = "";

    public ContactMessageEntity() {
        type = MSG_TYPE_CONTACT;
        msgCount = MSG_COUNT_NONE;
    }

    /**
     * contactType stays TYPE_SINGLE and groupId stays "".
     */
    public ContactMessageEntity(int id, String owner, String createTime, String updateTime, String pic, String from, String content, String time, int state) {
        super(id, MSG_TYPE_CONTACT, owner, createTime, updateTime, pic, from, content, time, MSG_COUNT_NONE, state);
    }

    /**
     * groupId stays "", which fits a single-chat contactType.
     */
    public ContactMessageEntity(int id, String owner, String createTime, String updateTime, String pic, String from, String content, String time, int state, int contactType) {
        super(id, MSG_TYPE_CONTACT, owner, createTime, updateTime, pic, from, content, time, MSG_COUNT_NONE, state);
        this.contactType = contactType;
    }

    public ContactMessageEntity(int id, String owner, String createTime, String updateTime, String pic, String from, String content, String time, int state, int contactType, String groupId) {
        super(id, MSG_TYPE_CONTACT, owner, createTime, updateTime, pic, from, content, time, MSG_COUNT_NONE, state);
        this.contactType = contactType;
        this.groupId = groupId;
    }

    /**
     * The implicit no-argument super call sets nothing, so type and msgCount are set here. id
     * stays 0 and owner and both times stay null.
     */
    public ContactMessageEntity(String pic, String from, String content, String time, int state) {
        type = MSG_TYPE_CONTACT;
        msgCount = MSG_COUNT_NONE;
        this.pic = pic;
        this.from = from;
        this.content = content;
        this.time = time;
        this.state = state;
    }

    public ContactMessageEntity(String pic, String from, String content, String time, int state, int contactType) {
        type = MSG_TYPE_CONTACT;
        msgCount = MSG_COUNT_NONE;
        this.pic = pic;
        this.from = from;
        this.content = content;
        this.time = time;
        this.state = state;
        this.contactType = contactType;
    }

    /**
     * Short form with every contact field; id, owner and times still stay at 0 and null.
     */
    public ContactMessageEntity(String pic, String from, String content, String time, int state, int contactType, String groupId) {
        type = MSG_TYPE_CONTACT;
        msgCount = MSG_COUNT_NONE;
        this.pic = pic;
        this.from = from;
        this.content = content;
        this.time = time;
        this.state = state;
        this.contactType = contactType;
        this.groupId = groupId;
    }
}

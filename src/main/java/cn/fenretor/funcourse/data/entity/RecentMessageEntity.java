package cn.fenretor.funcourse.data.entity;

/**
 * Base of every recent-message kind. Each subclass fixes type to its own MSG_TYPE value, and
 * msgCount MSG_COUNT_NONE means no unread count is kept.
 */
public class RecentMessageEntity {

    public static final int MSG_TYPE_NONE = -1;
    public static final int MSG_TYPE_SYSTEM = 1;
    public static final int MSG_TYPE_CONTACT = 2;
    public static final int MSG_TYPE_COURSE = 3;
    public static final int MSG_TYPE_EVALUATE = 4;
    public static final int MSG_TYPE_CONVERSATION = 5;

    public static final int MSG_COUNT_NONE = -1;
    public int id;//消息ID
    public int type;//消息类型
    public String owner; //区分哪个用户
    public String createTime;//消息存入本地数据库的时间
    public String updateTime;//消息更新的时间
    public String pic;//消息左边图标的url
    public String from;//消息来源
    public String content;//消息内容
    public String time;//消息产生时间
    public int msgCount;//未读消息数
    public int state;//消息状态


    /**
     * Leaves type and msgCount at 0, which match no constant, so subclasses set both themselves.
     */
    public RecentMessageEntity() {
    }

    public RecentMessageEntity(int id, int type, String owner, String createTime, String updateTime, String pic, String from, String content, String time, int msgCount, int state) {
        this.id = id;
        this.type = type;
        this.owner = owner;
        this.createTime = createTime;
        this.updateTime = updateTime;
        this.pic = pic;
        this.from = from;
        this.content = content;
        this.time = time;
        this.msgCount = msgCount;
        this.state = state;
    }

    /**
     * For messages not yet stored: id, owner and the timestamps stay unset.
     */
    public RecentMessageEntity(int type, String pic, String from, String content, String time, int msgCount, int state) {
        this.type = type;
        this.pic = pic;
        this.from = from;
        this.content = content;
        this.time = time;
        this.msgCount = msgCount;
        this.state = state;
    }


}

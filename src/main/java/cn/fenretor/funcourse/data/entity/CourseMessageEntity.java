/*
 * Course notice message. Besides the base message fields it carries the course it points to: its
 * type, title, content, publish time, ids and publisher. COURSE_TYPE_* and ONLINE/OFFLINE are the
 * code values for exType and exIsOnline.
 */
package cn.fenretor.funcourse.data.entity;

/**
 * Recent message of the course kind, with type MSG_TYPE_COURSE and msgCount MSG_COUNT_NONE.
 * The ex fields carry the course the notice refers to.
 */
public class CourseMessageEntity extends RecentMessageEntity {
    //课程通知中的提问类型
    public static final int COURSE_TYPE_TECH = 0x01;//课程类型：技能
    /**
     * Values for exType: tech or learn.
     */
    public static final int COURSE_TYPE_LEARN = 0x02;//课程类型：学习
    //课程通知中的提问课程上线与否
    public static final int ONLINE = 0x01;
    /**
     * Values for exIsOnline.
     */
    public static final int OFFLINE = 0x02;
    public int exType;//课程类型
    public String exTitle;//标题
    public String exContent;//内容
    /**
     * A long, unlike the String createTime in the base class, which is the time the message was
     * stored.
     */
    public long exCreateTime;//发布时间
    public int exCourseId;//课程ID
    public int exCourseType;//tag
    public int exIsOnline;//是否上线
    public String exHeadportrait;//用户头像
    public String exNickname;//用户昵称
    public int exUserId;//用户id


    public CourseMessageEntity() {
        type = MSG_TYPE_COURSE;
        msgCount = MSG_COUNT_NONE;

    }

    /**
     * Leaves every ex field at 0 or null.
     */
    public CourseMessageEntity(int id, String owner, String createTime, String updateTime, String pic, String from, String content, String time, int state) {
        super(id, MSG_TYPE_COURSE, owner, createTime, updateTime, pic, from, content, time, MSG_COUNT_NONE, state);
    }


    /**
     * Full form: base fields go to the superclass with type and count fixed, and the ten ex fields
     * are set in the order they are declared.
     */
    public CourseMessageEntity(int id, String owner, String createTime, String updateTime, String pic, String from, String content, String time,
                               int state, int exType, String exTitle, String exContent, long exCreateTime, int exCourseId, int exCourseType, int exIsOnline
            , String exHeadportrait, String exNickname, int exUserId) {
        super(id, MSG_TYPE_COURSE, owner, createTime, updateTime, pic, from, content, time, MSG_COUNT_NONE, state);
        this.exType = exType;
        this.exTitle = exTitle;
        this.exContent = exContent;
        this.exCreateTime = exCreateTime;
        this.exCourseId = exCourseId;
        this.exCourseType = exCourseType;
        this.exIsOnline = exIsOnline;
        this.exHeadportrait = exHeadportrait;
        this.exNickname = exNickname;
        this.exUserId = exUserId;
    }

}

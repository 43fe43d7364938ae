/*
 * Online listing for the course kind marked T: time window, person limit, price, counts, publisher
 * profile, per-viewer flags, rating and the publisher's phone. It has no address or distance. It
 * holds data only.
 */
package cn.fenretor.funcourse.data.entity;

public class TCourseOnlineEntity {
    public int publisherId;//发布者ID
    public int courseId;
    public int courseType;//课程标签
    public String tag;  //标签
    public String title;  //课程标题
    public long beginTime; //开始时间
    public long endTime;  //结束时间
    public int personLimit; //上课限制
    public int costType;  //时间种类
    public double price; //价格
    public int isOnline; //是否上线
    public String headportrait;
    public int readCount; //阅读数
    public int commentCount;
    public long createTime; //创建时间
    /**
     * Unlike TCourseOfflineEntity, applied is set by the constructor here, next to the separate
     * isApplied flag.
     */
    public int applied;  //判断是否申请

    public String nickname; //名字
    public String sex; //性别
    public String background; //背景图
    public String constellation; //星座
    public int age; //年龄
    public String account; //账号
    public String signature;  //签名
    public String content;

    public int isFavourate; //判断是否被我收藏
    public int isApplied; //判断是否已经申请
    public int isReport;  //判断是否被我举报
    /**
     * average and phone are the last two constructor parameters, so both are filled on
     * construction.
     */
    public double average; //评分
    public String phone;  //手机号

    /**
     * Leaves every field at 0 or null, for filling in field by field.
     */
    public TCourseOnlineEntity() {
    }

    /**
     * Parameters follow field order, with createTime after the counts and content after signature.
     * Callers must pass them in this order, because neighbouring parameters of the same type can
     * be swapped without a compile error.
     */
    public TCourseOnlineEntity(int publisherId, int courseId, int courseType, String tag, String title, long beginTime, long endTime, int personLimit, int costType, double price, int isOnline, String headportrait, int readCount, int commentCount, long createTime, int applied, String nickname, String sex, String background, String constellation, int age, String account, String signature, String content, int isFavourate, int isApplied, int isReport, double average, String phone) {
        this.publisherId = publisherId;
        this.courseId = courseId;
        this.courseType = courseType;
        this.tag = tag;
        this.title = title;
        this.beginTime = beginTime;
        this.endTime = endTime;
        this.personLimit = personLimit;
        this.costType = costType;
        this.price = price;
        this.isOnline = isOnline;
        this.headportrait = headportrait;
        this.readCount = readCount;
        this.commentCount = commentCount;
        this.createTime = createTime;
        this.applied = applied;
        this.nickname = nickname;
        this.sex = sex;
        this.background = background;
        this.constellation = constellation;
        this.age = age;
        this.account = account;
        this.signature = signature;
        this.content = content;
        this.isFavourate = isFavourate;
        this.isApplied = isApplied;
        this.isReport = isReport;
        this.average = average;
        this.phone = phone;
    }
}

/*
 * Offline listing for the course kind marked T. It adds a time window and a person limit to the
 * course fields, along with the publisher's profile, per-viewer flags and a rating. It holds data
 * only.
 */
package cn.fenretor.funcourse.data.entity;

public class TCourseOfflineEntity {
    public int publisherId;//发布者ID
    public String address;//地址
    public String remark;  //备注
    public int courseId;
    public int courseType;//课程标签
    public String tag;  //标签
    public String title;  //课程标题
    /**
     * beginTime and endTime are longs here, while CourseEntity holds them as ints.
     */
    public long beginTime; //开始时间
    public long endTime;  //结束时间
    /**
     * An int here, while CourseEntity keeps its limit as the String perLimit.
     */
    public int personLimit; //上课限制
    public int costType;  //时间种类
    public double price; //价格
    public int isOnline; //是否上线
    public String headportrait;
    public long createTime; //创建时间

    public int readCount; //阅读数
    public int commentCount;
    public double distance; //距离
    public String content; //内容

    public String nickname; //名字
    public String sex; //性别
    public String background; //背景图
    public String constellation; //星座
    public int age; //年龄
    public String account; //账号
    public String signature;

    public int isFavourate; //判断是否被我收藏
    public int isApplied; //判断是否已经申请
    public int isReport;  //判断是否被我举报
    /**
     * applied and average are not constructor parameters; they stay 0 unless assigned directly.
     */
    public int applied;
    public double average; //评分

    /**
     * The parameter order differs from field order only in taking distance before content. applied
     * and average must be set after construction.
     */
    public TCourseOfflineEntity(int publisherId, String address, String remark, int courseId, int courseType, String tag, String title, long beginTime, long endTime, int personLimit, int costType, double price, int isOnline, String headportrait, long createTime, int readCount, int commentCount, double distance, String content, String nickname, String sex, String background, String constellation, int age, String account, String signature, int isFavourate, int isApplied, int isReport) {
        this.publisherId = publisherId;
        this.address = address;
        this.remark = remark;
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
        this.createTime = createTime;
        this.readCount = readCount;
        this.commentCount = commentCount;
        this.distance = distance;
        this.content = content;
        this.nickname = nickname;
        this.sex = sex;
        this.background = background;
        this.constellation = constellation;
        this.age = age;
        this.account = account;
        this.signature = signature;
        this.isFavourate = isFavourate;
        this.isApplied = isApplied;
        this.isReport = isReport;
    }

    /**
     * Leaves every field at 0 or null, for filling in field by field.
     */
    public TCourseOfflineEntity() {

    }
}

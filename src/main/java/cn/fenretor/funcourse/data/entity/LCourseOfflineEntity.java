/*
 * Offline listing for the course kind marked L. It joins the course data (address, tag, title,
 * price, time type, counts and distance) with the publisher's profile and three per-viewer flags.
 * It holds data only.
 */
package cn.fenretor.funcourse.data.entity;

public class LCourseOfflineEntity {
    public int publisherId;//发布者ID
    public int courseId;
    public String address;//地址
    public int courseType;//课程标签
    public String tag;  //标签
    public String title;  //课程标题
    public int costType;  //时间种类

    public String content; //内容

    /**
     * Price is a double here, unlike CourseEntity, which keeps it as text.
     */
    public double price; //价格
    public int isOnline; //是否上线
    /**
     * Creation time is held as a long number, not as text.
     */
    public long createTime; //创建时间

    public int readCount; //阅读数
    /**
     * Distance appears only in the offline variants; LCourseOnlineEntity has no distance or
     * address.
     */
    public double distance; //距离
    public int commentCount;
    public String nickname; //名字
    public String sex; //性别
    public String background; //背景图
    public String headportrait; //头像
    public String constellation;
    public int age;
    public String account;
    public String signature;

    /**
     * The three per-viewer flags are ints, not booleans, so their values come from the data
     * source.
     */
    public int isFavourate; //判断是否被我关注
    public int isApplied; //判断是否已经申请
    public int isReport;  //判断是否被我举报


    /**
     * Parameters follow field order, address third and distance after readCount. Many neighbouring
     * parameters share a type, so a swap compiles but stores wrong data.
     */
    public LCourseOfflineEntity(int publisherId, int courseId, String address, int courseType, String tag, String title, int costType, String content, double price, int isOnline, long createTime, int readCount, double distance, int commentCount, String nickname, String sex, String background, String headportrait, String constellation, int age, String account, String signature, int isFavourate, int isApplied, int isReport) {
        this.publisherId = publisherId;
        this.courseId = courseId;
        this.address = address;
        this.courseType = courseType;
        this.tag = tag;
        this.title = title;
        this.costType = costType;
        this.content = content;
        this.price = price;
        this.isOnline = isOnline;
        this.createTime = createTime;
        this.readCount = readCount;
        this.distance = distance;
        this.commentCount = commentCount;
        this.nickname = nickname;
        this.sex = sex;
        this.background = background;
        this.headportrait = headportrait;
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
    public LCourseOfflineEntity() {
    }
}

/*
 * Online listing for the course kind marked L. It holds the same course, publisher and flag fields
 * as LCourseOfflineEntity, minus address and distance. It holds data only.
 */
package cn.fenretor.funcourse.data.entity;

public class LCourseOnlineEntity {
    public int publisherId;//发布者ID
    public String content; //内容
    public int courseId;
    public int courseType;//课程标签
    public String tag;  //标签
    public String title;  //课程标题
    public int costType;  //时间种类
    public double price; //价格
    public int isOnline; //是否上线
    public long createTime; //创建时间

    public int readCount; //阅读数
    public int commentCount;
    public String nickname; //名字
    public String sex; //性别
    public String background; //背景图
    public String headportrait; //头像
    public String constellation;
    public int age;
    public String account;
    public String signature;

    public int isFavourate; //判断是否被我关注
    public int isApplied; //判断是否已经申请
    public int isReport;  //判断是否被我举报


    /**
     * content comes second here, right after publisherId, not in the middle as in the offline
     * version. Callers must follow this order, because neighbouring String and int parameters can
     * be swapped without a compile error.
     */
    public LCourseOnlineEntity(int publisherId, String content,int courseId, int courseType, String tag, String title, int costType, double price, int isOnline, long createTime, int readCount, int commentCount, String nickname, String sex, String background, String headportrait, String constellation, int age, String account, String signature, int isFavourate, int isApplied, int isReport) {
        this.publisherId = publisherId;
        this.content = content;
        this.courseId = courseId;
        this.courseType = courseType;
        this.tag = tag;
        this.title = title;
        this.costType = costType;
        this.price = price;
        this.isOnline = isOnline;
        this.createTime = createTime;
        this.readCount = readCount;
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
    public LCourseOnlineEntity() {
    }
}

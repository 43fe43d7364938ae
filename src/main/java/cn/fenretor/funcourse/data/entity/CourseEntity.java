/*
 * Plain course record: ints for codes and times, doubles for coordinates and score, and strings
 * for text and price. It has no logic of its own.
 */
package cn.fenretor.funcourse.data.entity;

public class CourseEntity {

    public int id;
    public int courseType;  //课程标签
    public int isOnline; //课程是否在线
    public int beginTime; //上课时间
    public  int endTime; //下课时间
    public int techType;//技能类型
    public int costType;  //分期类型（周，月，次）
    public int status;   //课程状态
    public int courseId;  //课程id

    /**
     * x is longitude and y is latitude, which is the reverse of the usual latitude-first order.
     */
    public double x;       // 经度
    public double y;       // 纬度
    public String tag; //标签
    public  String title; //课程标题
    public String perLimit; //上课限制
    /**
     * Price is held as text here, while the course list entities hold it as a double.
     */
    public String price;   //课费
    public String address; // 课程地址
    public String remark;  //课程备注
    public String content;
    public String headportrait;  //用户头像
    public double score; //课程分
    public int userId;  //用户id


    public CourseEntity() {

    }

    /**
     * Parameters follow field order, ints first, then x and y, then strings, then score and
     * userId. Callers must pass them in this order, because several neighbouring parameters share
     * a type and the compiler cannot catch a swap.
     */
    public CourseEntity(int id, int courseType, int isOnline, int beginTime, int endTime, int techType, int costType, int status, int courseId, double x, double y, String tag, String title, String perLimit, String price, String address, String remark, String content, String headportrait, double score, int userId) {
        this.id = id;
        this.courseType = courseType;
        this.isOnline = isOnline;
        this.beginTime = beginTime;
        this.endTime = endTime;
        this.techType = techType;
        this.costType = costType;
        this.status = status;
        this.courseId = courseId;
        this.x = x;
        this.y = y;
        this.tag = tag;
        this.title = title;
        this.perLimit = perLimit;
        this.price = price;
        this.address = address;
        this.remark = remark;
        this.content = content;
        this.headportrait = headportrait;
        this.score = score;
        this.userId = userId;
    }
}

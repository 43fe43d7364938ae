/*
 * Public event shown in a list, with poster and activity URLs, location, start time and distance.
 */
package cn.fenretor.funcourse.data.entity;

public class PubEventEntity {
    /**
     * Values for isOnScroll; an unset field is 0, which equals FLAG_NOT_ON_SCROLL.
     */
    public static final int FLAG_ON_SCROLL = 1;
    public static final int FLAG_NOT_ON_SCROLL = 0;

    public int isOnScroll;
    public String title;
    public String orgName;
    public String posterUrl;
    public String activityUrl;
    public String location;
    public long startTime;
    public double distance;

}

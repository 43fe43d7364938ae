/*
 * Base contact record, shared by the friend, blacklist and group kinds, holding row data (id,
 * owner, times) and display data (pic, name, content).
 */
package cn.fenretor.funcourse.data.entity;

public class ContactEntity {
    public int id;
    public String owner; //区分哪个用户
    public String createTime;
    public String updateTime;

    public String pic;
    public String name;
    public String content;

    public ContactEntity() {

    }

    /**
     * Sets every field; the no-argument form leaves them at 0 and null.
     */
    public ContactEntity(int id, String owner, String createTime, String updateTime,
                         String pic, String name, String content) {
        this.id = id;
        this.owner = owner;
        this.createTime = createTime;
        this.updateTime = updateTime;
        this.pic = pic;
        this.name = name;
        this.content = content;
    }
}

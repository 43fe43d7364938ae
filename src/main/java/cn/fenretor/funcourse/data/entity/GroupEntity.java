/*
 * Group contact: a ContactEntity plus group data, namely the group owner, id, name, description
 * and member count.
 */
package cn.fenretor.funcourse.data.entity;

public class GroupEntity extends ContactEntity {
    /**
     * The group's owner, separate from the inherited owner, which marks the local user the row
     * belongs to.
     */
    public String exOwner;
    public String exGroupId;
    public String exGroupName;
    public String exDescription;
    public int exAffiliationCount;

    public GroupEntity() {

    }

    /**
     * Full form: base fields go to ContactEntity, and the five group fields are set here.
     */
    public GroupEntity(int id, String owner, String createTime, String updateTime,
                       String pic, String name, String content,
                       String exOwner, String exGroupId, String exGroupName, String exDescription, int exAffiliationCount) {
        super(id, owner, createTime, updateTime, pic, name, content);
        this.exOwner = exOwner;
        this.exGroupId = exGroupId;
        this.exGroupName = exGroupName;
        this.exDescription = exDescription;
        this.exAffiliationCount = exAffiliationCount;
    }

    /**
     * Display-only form: all ex fields stay null, and exAffiliationCount stays 0.
     */
    public GroupEntity(String pic, String name, String content) {
        this.pic = pic;
        this.name = name;
        this.content = content;
    }

}

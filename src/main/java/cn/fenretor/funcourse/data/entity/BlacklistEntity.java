/*
 * Blacklist contact: a ContactEntity with two extra strings, a username and a nickname for the
 * listed user.
 */
package cn.fenretor.funcourse.data.entity;

public class BlacklistEntity extends ContactEntity {
    //交友id_好友环ID
    public String exUsername;
    //交友nickname_好友环nickname
    public String exNickname;

    public BlacklistEntity() {

    }

    /**
     * Full form: base fields go to ContactEntity, and the two ex fields are set here.
     */
    public BlacklistEntity(int id, String owner, String createTime, String updateTime,
                           String pic, String name, String content,
                           String exUsername, String exNickname) {
        super(id, owner, createTime, updateTime, pic, name, content);
        this.exUsername = exUsername;
        this.exNickname = exNickname;
    }

    /**
     * Short form for display: id stays 0 and owner, createTime and updateTime stay null.
     */
    public BlacklistEntity(String pic, String name, String content, String exUsername, String exNickname) {
        this.pic = pic;
        this.name = name;
        this.content = content;
        this.exUsername = exUsername;
        this.exNickname = exNickname;
    }

}

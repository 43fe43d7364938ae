package cn.fenretor.funcourse.data.entity;

/**
 * Recent message of the system kind, with type 1, which matches MSG_TYPE_SYSTEM, and msgCount -1.
 */
public class SystemMessageEntity extends RecentMessageEntity {

    public SystemMessageEntity() {
        type = 1;
        msgCount = -1;
    }

    public SystemMessageEntity(int id, String owner, String createTime, String updateTime, String pic, String from, String content, String time, int state) {
        super(id, 1, owner, createTime, updateTime, pic, from, content, time, -1, state);
    }
}

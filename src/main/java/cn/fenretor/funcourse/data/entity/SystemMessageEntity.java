package cn.fenretor.funcourse.data.entity;

/**
 * Recent message of the system kind, with type MSG_TYPE_SYSTEM and msgCount MSG_COUNT_NONE.
 */
public class SystemMessageEntity extends RecentMessageEntity {

    public SystemMessageEntity() {
        type = MSG_TYPE_SYSTEM;
        msgCount = MSG_COUNT_NONE;
    }

    public SystemMessageEntity(int id, String owner, String createTime, String updateTime, String pic, String from, String content, String time, int state) {
        super(id, MSG_TYPE_SYSTEM, owner, createTime, updateTime, pic, from, content, time, MSG_COUNT_NONE, state);
    }
}

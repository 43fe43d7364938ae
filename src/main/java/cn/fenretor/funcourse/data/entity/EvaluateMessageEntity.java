package cn.fenretor.funcourse.data.entity;

/**
 * Recent message of the evaluate kind, with type MSG_TYPE_EVALUATE and msgCount MSG_COUNT_NONE.
 * It adds no fields.
 */
public class EvaluateMessageEntity extends RecentMessageEntity {

    public EvaluateMessageEntity() {
        type = MSG_TYPE_EVALUATE;
        msgCount = MSG_COUNT_NONE;
    }

    public EvaluateMessageEntity(int id, String owner, String createTime, String updateTime, String pic, String from, String content, String time, int state) {
        super(id, MSG_TYPE_EVALUATE, owner, createTime, updateTime, pic, from, content, time, MSG_COUNT_NONE, state);
    }
}

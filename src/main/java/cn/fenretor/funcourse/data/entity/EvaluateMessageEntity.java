package cn.fenretor.funcourse.data.entity;

/**
 * Recent message of the evaluate kind, with type 4, which matches MSG_TYPE_EVALUATE, and msgCount
 * -1. It adds no fields.
 */
public class EvaluateMessageEntity extends RecentMessageEntity {

    public EvaluateMessageEntity() {
        type = 4;
        msgCount = -1;
    }

    public EvaluateMessageEntity(int id, String owner, String createTime, String updateTime, String pic, String from, String content, String time, int state) {
        super(id, 4, owner, createTime, updateTime, pic, from, content, time, -1, state);
    }
}

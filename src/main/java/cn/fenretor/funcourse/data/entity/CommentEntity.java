package cn.fenretor.funcourse.data.entity;

/**
 * Plain holder for a single comment, with no logic.
 */
public class CommentEntity {

    public String headportrait;  //用户头像
    public String nickname;  //用户昵称
    public String comment; //评论内容
    public long time; //评论时间


}

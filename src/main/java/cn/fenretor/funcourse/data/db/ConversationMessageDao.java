/*
 * Stores the current account's conversation list in the SQLite table t_conversation_message, with
 * c_owner bound to MyApplication.lastLoginedUsername on load, insert and both deletes. c_chat_type
 * separates one-to-one rows (1), removed by sender, from group rows (2), removed by group id.
 * Saving writes the new row's id back into the entity, so setMsgCnt can later update that row's
 * message count by id.
 */
package cn.fenretor.funcourse.data.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.fenretor.funcourse.MyApplication;
import cn.fenretor.funcourse.data.entity.ConversationMessageEntity;
import cn.fenretor.funcourse.util.DD;

import java.util.ArrayList;

public class ConversationMessageDao {
    private static final String TAG = "ConversationMessageDao";

    private DBHelper dbHelper;

    public ConversationMessageDao() {
        dbHelper = DBHelper.getInstance(MyApplication.context);
    }

    public ArrayList<ConversationMessageEntity> loadConversationMessages() {
        DD.d(TAG,"loadConversationMessages()");
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql = "select * from t_conversation_message where c_owner = ?;";
        Cursor cursor = db.rawQuery(sql,new String[]{String.valueOf(MyApplication.lastLoginedUsername)});

        ArrayList<ConversationMessageEntity> list = new ArrayList<ConversationMessageEntity>();
        // Reads until rows run out or the database or cursor is closed; no rows gives an empty
        // list. Each entity carries its c_id, which setMsgCnt takes.
        while (db.isOpen()&&!cursor.isClosed()&&cursor.moveToNext()){
            int id = cursor.getInt(cursor.getColumnIndex("c_id"));
            String owner = cursor.getString(cursor.getColumnIndex("c_owner"));
            String createTime = cursor.getString(cursor.getColumnIndex("c_create_time"));
            String updateTime = cursor.getString(cursor.getColumnIndex("c_update_time"));
            String pic = cursor.getString(cursor.getColumnIndex("c_pic"));
            String from = cursor.getString(cursor.getColumnIndex("c_from"));
            String content = cursor.getString(cursor.getColumnIndex("c_content"));
            String time = cursor.getString(cursor.getColumnIndex("c_time"));
            int msgCount = cursor.getInt(cursor.getColumnIndex("c_msg_count"));
            int state = cursor.getInt(cursor.getColumnIndex("c_state"));
            // A chatType of 1 or 2 decides which of the two delete methods can remove the row.
            int chatType = cursor.getInt(cursor.getColumnIndex("c_chat_type"));
            String groupId = cursor.getString(cursor.getColumnIndex("c_group_id"));

            ConversationMessageEntity msg = new ConversationMessageEntity(id, owner, createTime, updateTime, pic, from, content, time, msgCount, state, chatType, groupId);
            list.add(msg);
        }
        cursor.close();// 关闭指针
        return list;
    }

    public void deleteUserConversation(String fromUsername) {
        DD.d(TAG,"deleteUserConversation()");
        // A null or empty sender does nothing; group rows from the same sender stay.
        if(fromUsername != null && !fromUsername.equals("")) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // c_chat_type 1: one-to-one chat
            String sql = "delete from t_conversation_message where c_owner = ? and c_from = ? and c_chat_type = 1;";
            db.execSQL(sql, new Object[]{String.valueOf(MyApplication.lastLoginedUsername), fromUsername});
            db.close();
        }
    }

    public void deleteGroupConversation(String groupId) {
        DD.d(TAG,"deleteGroupConversation()");
        // A null or empty group id does nothing.
        if(groupId != null && !groupId.equals("")) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // c_chat_type 2: group chat
            String sql = "delete from t_conversation_message where c_owner = ? and c_chat_type = 2 and c_group_id = ?;";
            db.execSQL(sql, new Object[]{String.valueOf(MyApplication.lastLoginedUsername), groupId});
            db.close();
        }
    }

    public void saveConversationMessage(ConversationMessageEntity conversationMessageEntity) {
        DD.d(TAG,"deleteConversationMessage()");
        if(conversationMessageEntity != null) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Numbers are written into the SQL text and strings are bound in placeholder order.
            // For example, msgCount 3, state 0 and chatType 1 end the values with
            // "?,?,?,?,3,0,1,?)", and groupId fills the last placeholder.
            String sql = "insert into t_conversation_message values (null, ?,datetime('now', 'localtime'),datetime('now', 'localtime'),?,?,?,?," +
                    conversationMessageEntity.msgCount + "," +
                    conversationMessageEntity.state + "," +
                    conversationMessageEntity.chatType + ",?);";
            db.execSQL(sql, new Object[]{
                    String.valueOf(MyApplication.lastLoginedUsername),
                    String.valueOf(conversationMessageEntity.pic),
                    String.valueOf(conversationMessageEntity.from),
                    String.valueOf(conversationMessageEntity.content),
                    String.valueOf(conversationMessageEntity.time),
                    String.valueOf(conversationMessageEntity.groupId)});
            // 取得新行的id，之后按id更新和删除该会话
            Cursor cursor = db.rawQuery("select last_insert_rowid();", null);
            // last_insert_rowid belongs to this connection, so it has to be read before close; if
            // no row comes back, the entity keeps its old id.
            if (cursor.moveToFirst()) {
                conversationMessageEntity.id = cursor.getInt(0);
            }
            cursor.close();
            db.close();
        }
    }

    /**
     * Updates by c_id alone, without the owner filter; for example, msgId 12 and msgCnt 5 give
     * "update t_conversation_message set c_msg_count = 5 where c_id = 12", and an unknown id
     * changes nothing.
     */
    public void setMsgCnt(int msgId, int msgCnt) {
        DD.d(TAG,"setMsgCnt()");
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql = "update t_conversation_message set c_msg_count = " + msgCnt + " where c_id = " + msgId;
        db.execSQL(sql);
        db.close();
    }
}

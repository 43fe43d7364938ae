/*
 * Stores the current account's contact messages in the SQLite table t_contact_message, filtering
 * and stamping rows with MyApplication.lastLoginedUsername as c_owner. It loads all the owner's
 * rows into entities, inserts one entity at a time, and deletes either all the owner's rows or one
 * row by id, each through the shared DBHelper instance.
 */
package cn.fenretor.funcourse.data.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.fenretor.funcourse.MyApplication;
import cn.fenretor.funcourse.data.entity.ContactMessageEntity;
import cn.fenretor.funcourse.util.DD;

import java.util.ArrayList;

public class ContactMessageDao {
    private static final String TAG = "ContactMessageDao";

    private DBHelper dbHelper;

    public ContactMessageDao() {
        dbHelper = DBHelper.getInstance(MyApplication.context);
    }

    public ArrayList<ContactMessageEntity> loadContactMessages() {
        DD.d(TAG,"loadContactMessages()");
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql = "select * from t_contact_message where c_owner = ?;";
        Cursor cursor = db.rawQuery(sql,new String[]{String.valueOf(MyApplication.lastLoginedUsername)});

        ArrayList<ContactMessageEntity> list = new ArrayList<ContactMessageEntity>();
        // Reading stops when rows run out or when the database or cursor has been closed; an empty
        // result gives an empty list.
        while (db.isOpen()&&!cursor.isClosed()&&cursor.moveToNext()){
            int id = cursor.getInt(cursor.getColumnIndex("c_id"));
            String owner = cursor.getString(cursor.getColumnIndex("c_owner"));
            String createTime = cursor.getString(cursor.getColumnIndex("c_create_time"));
            String updateTime = cursor.getString(cursor.getColumnIndex("c_update_time"));
            String pic = cursor.getString(cursor.getColumnIndex("c_pic"));
            String from = cursor.getString(cursor.getColumnIndex("c_from"));
            String content = cursor.getString(cursor.getColumnIndex("c_content"));
            String time = cursor.getString(cursor.getColumnIndex("c_time"));
            int state = cursor.getInt(cursor.getColumnIndex("c_state"));

            ContactMessageEntity msg = new ContactMessageEntity(id, owner, createTime, updateTime, pic, from, content, time, state);
            list.add(msg);
        }
        cursor.close();// 关闭指针
        return list;
    }

    public void saveContactMessage(ContactMessageEntity msgEntity) {
        DD.d(TAG,"saveContactMessage()");
        // A null message is ignored.
        if(msgEntity != null) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // c_id is left null and both timestamps are set to local now. State is written into
            // the SQL text as a number, while pic, from, content and time are bound in column
            // order; for state 1 the statement ends "?,?,?,?,1);".
            String sql = "insert into t_contact_message values (null, ?,datetime('now', 'localtime'),datetime('now', 'localtime'),?,?,?,?," +
                    msgEntity.state + ");";
            db.execSQL(sql, new Object[]{
                    String.valueOf(MyApplication.lastLoginedUsername),
                    String.valueOf(msgEntity.pic),
                    String.valueOf(msgEntity.from),
                    String.valueOf(msgEntity.content),
                    String.valueOf(msgEntity.time)});
            db.close();
        }
    }

    public void deleteAll() {
        DD.d(TAG,"deleteAll()");
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql = "delete from t_contact_message where c_owner = ?;";

        db.execSQL(sql, new Object[]{String.valueOf(MyApplication.lastLoginedUsername)});
        db.close();
    }

    /**
     * Matches on c_id alone, without the owner filter; for example, id 7 gives "delete from
     * t_contact_message where c_id = 7", and an unknown id deletes nothing.
     */
    public void delete(int id) {
        DD.d(TAG,"delete()");
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql = "delete from t_contact_message where c_id = " + id;

        db.execSQL(sql);
        db.close();
    }
}

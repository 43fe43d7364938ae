/*
 * Persists system messages for the logged-in account in t_system_message: loadSystemMessages turns
 * the owner's rows into SystemMessageEntity objects, saveSystemMessage appends one row, and
 * deleteAll clears the owner's rows. All three scope their SQL by c_owner =
 * MyApplication.lastLoginedUsername and use the DBHelper singleton taken in the constructor.
 */
package cn.fenretor.funcourse.data.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.fenretor.funcourse.MyApplication;
import cn.fenretor.funcourse.data.entity.SystemMessageEntity;
import cn.fenretor.funcourse.util.DD;

import java.util.ArrayList;

/**
 * 系统最近消息的数据库操作类
 */
public class SystemMessageDao {

    private static final String TAG = "RecentMessageDao";// 调式用标签
    private DBHelper dbHelper;// 数据库操作对象

    public SystemMessageDao() {
        dbHelper = DBHelper.getInstance(MyApplication.context);
    }

    public ArrayList<SystemMessageEntity> loadSystemMessages() {
        DD.d(TAG, "loadSystemMessages()");

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql = "select * " +
                "from " + DBHelper.TABLE_NAME_SYSTEM_MESSAGE + " " +
                "where c_owner = ?" + ";";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(MyApplication.lastLoginedUsername)});

        ArrayList<SystemMessageEntity> list = new ArrayList<>();
        // Stops once the database or cursor is closed, keeping the messages already read; with no
        // rows for this owner the list is empty.
        while (db.isOpen() && !cursor.isClosed() && cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndex("c_id"));
            String owner = cursor.getString(cursor.getColumnIndex("c_owner"));
            String createTime = cursor.getString(cursor.getColumnIndex("c_create_time"));
            String updateTime = cursor.getString(cursor.getColumnIndex("c_update_time"));
            String pic = cursor.getString(cursor.getColumnIndex("c_pic"));
            String from = cursor.getString(cursor.getColumnIndex("c_from"));
            String content = cursor.getString(cursor.getColumnIndex("c_content"));
            String time = cursor.getString(cursor.getColumnIndex("c_time"));
            int state = cursor.getInt(cursor.getColumnIndex("c_state"));

            SystemMessageEntity msg = new SystemMessageEntity(
                    id, owner, createTime, updateTime, pic, from, content, time, state);
            list.add(msg);
        }

        cursor.close();
        return list;
    }

    public void saveSystemMessage(SystemMessageEntity msg) {
        DD.d(TAG, "saveSystemMessage()");

        // A null message is ignored and the database is not opened.
        if (msg != null) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Values follow the table's column order: null for the auto-assigned c_id, the owner,
            // two timestamps from datetime('now', 'localtime'), then pic, from, content and time
            // as bound text, and the state written into the SQL, so a state of 0 ends the
            // statement with ",0);".
            String sql = "insert into " + DBHelper.TABLE_NAME_SYSTEM_MESSAGE + " values (" +
                    "null, " +
                    "?," +
                    DBHelper.CLAUSE_NOW_TIME + "," +
                    DBHelper.CLAUSE_NOW_TIME + "," +
                    "?," +
                    "?," +
                    "?," +
                    "?," +
                    msg.state + "" +
                    ");";
            // Five values for the five ? marks, owner first and time last.
            db.execSQL(sql, new Object[]{
                    String.valueOf(MyApplication.lastLoginedUsername),
                    String.valueOf(msg.pic),
                    String.valueOf(msg.from),
                    String.valueOf(msg.content),
                    String.valueOf(msg.time)});
            db.close();
        }

    }

    public void deleteAll() {
        DD.d(TAG, "deleteAll()");

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql = "delete " +
                "from " + DBHelper.TABLE_NAME_SYSTEM_MESSAGE + " " +
                "where c_owner = ?" + ";";
        // Only this owner's messages are deleted; other accounts keep theirs, and a later load for
        // this account returns an empty list.
        db.execSQL(sql, new Object[]{String.valueOf(MyApplication.lastLoginedUsername)});
        db.close();
    }

}

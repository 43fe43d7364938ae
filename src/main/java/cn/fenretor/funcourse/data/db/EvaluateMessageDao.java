/*
 * Reads and clears the evaluation messages kept in the shared SQLite database, limited to rows
 * whose c_owner equals MyApplication.lastLoginedUsername, so each logged-in account only sees and
 * removes its own rows. Both methods go through the DBHelper singleton fetched once in the
 * constructor.
 */
package cn.fenretor.funcourse.data.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.fenretor.funcourse.MyApplication;
import cn.fenretor.funcourse.data.entity.EvaluateMessageEntity;
import cn.fenretor.funcourse.util.DD;

import java.util.ArrayList;

/**
 * 评估最近消息的数据库操作类
 */
public class EvaluateMessageDao {

    private static final String TAG = "EvaluateMessageDao";// 调式用标签
    private DBHelper dbHelper;// 数据库操作对象

    public EvaluateMessageDao() {
        // Uses the process-wide DBHelper instance, so every DAO works on the same database file
        // through one helper.
        dbHelper = DBHelper.getInstance(MyApplication.context);
    }

    public ArrayList<EvaluateMessageEntity> loadEvaluateMessages() {
        DD.d(TAG, "loadEvaluteMessages()");

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql = "select * " +
                "from " + DBHelper.TABLE_NAME_EVALUATE_MESSAGE + " " +
                "where c_owner = ?" + ";";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(MyApplication.lastLoginedUsername)});

        ArrayList<EvaluateMessageEntity> list = new ArrayList<>();
        // The loop also stops, returning the rows read so far, once the database or the cursor has
        // been closed; with no matching rows the list comes back empty.
        while (db.isOpen() && !cursor.isClosed() && cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndex("c_id"));
            String owner = cursor.getString(cursor.getColumnIndex("c_owner"));
            String createTime = cursor.getString(cursor.getColumnIndex("c_create_time"));
            String updateTime = cursor.getString(cursor.getColumnIndex("c_update_time"));
            String pic = cursor.getString(cursor.getColumnIndex("c_pic"));
            String from = cursor.getString(cursor.getColumnIndex("c_from"));
            String content = cursor.getString(cursor.getColumnIndex("c_content"));
            String time = cursor.getString(cursor.getColumnIndex("c_time"));
            // The evaluate table names this column c_status, unlike the c_state of the other
            // message tables, so the lookup must use this name or getColumnIndex finds no column.
            int state = cursor.getInt(cursor.getColumnIndex("c_status"));

            EvaluateMessageEntity msg = new EvaluateMessageEntity(
                    id, owner, createTime, updateTime, pic, from, content, time, state);
            list.add(msg);
        }

        cursor.close();
        return list;
    }

    public void deleteAll() {
        DD.d(TAG, "deleteAll()");

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql = "delete " +
                "from " + DBHelper.TABLE_NAME_EVALUATE_MESSAGE + " " +
                "where c_owner = ?" + ";";
        // Only this owner's rows are removed; rows stored under other accounts stay, and a later
        // load for this account returns an empty list.
        db.execSQL(sql, new Object[]{String.valueOf(MyApplication.lastLoginedUsername)});
        db.close();
    }

}

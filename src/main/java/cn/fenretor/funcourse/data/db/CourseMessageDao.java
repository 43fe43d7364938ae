/*
 * Stores the current account's course messages in the SQLite table t_course_message, one row per
 * message with its extra course fields. Loading and bulk delete filter on c_owner bound to
 * MyApplication.lastLoginedUsername, and saving stamps the same owner; single delete goes by c_id.
 * Each method gets its connection from the shared DBHelper instance.
 */
package cn.fenretor.funcourse.data.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.fenretor.funcourse.MyApplication;
import cn.fenretor.funcourse.data.entity.CourseMessageEntity;
import cn.fenretor.funcourse.util.DD;

import java.util.ArrayList;

public class CourseMessageDao {
    private static final String TAG = "CourseMessageDao";

    private DBHelper dbHelper;

    public CourseMessageDao() {
        dbHelper = DBHelper.getInstance(MyApplication.context);
    }

    public ArrayList<CourseMessageEntity> loadCourseMessages() {
        DD.d(TAG,"loadCourseMessages()");
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql = "select * from t_course_message where c_owner = ?;";
        Cursor cursor = db.rawQuery(sql,new String[]{String.valueOf(MyApplication.lastLoginedUsername)});

        ArrayList<CourseMessageEntity> list = new ArrayList<CourseMessageEntity>();
        // Reads all nineteen columns by name until rows run out or the database or cursor is
        // closed; an empty result gives an empty list.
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
            int exType = cursor.getInt(cursor.getColumnIndex("c_ex_type"));
            String exTitle = cursor.getString(cursor.getColumnIndex("c_ex_title"));
            String exContent = cursor.getString(cursor.getColumnIndex("c_ex_content"));
            // c_ex_create_time is read as a long, while the other numeric extras are read as ints.
            long exCreateTime = cursor.getLong(cursor.getColumnIndex("c_ex_create_time"));
            int exCourseId = cursor.getInt(cursor.getColumnIndex("c_ex_course_id"));
            int exCourseType = cursor.getInt(cursor.getColumnIndex("c_ex_course_type"));
            int exIsOnline = cursor.getInt(cursor.getColumnIndex("c_ex_is_online"));
            String exHeadportrait = cursor.getString(cursor.getColumnIndex("c_ex_headportrait"));
            String exNickname = cursor.getString(cursor.getColumnIndex("c_ex_nickname"));
            int exUserId = cursor.getInt(cursor.getColumnIndex("c_ex_user_id"));

            CourseMessageEntity msg = new CourseMessageEntity(id, owner, createTime, updateTime, pic, from, content, time, state, exType, exTitle, exContent, exCreateTime, exCourseId, exCourseType, exIsOnline, exHeadportrait, exNickname, exUserId);
            list.add(msg);
        }
        cursor.close();// 关闭指针
        return list;
    }

    public void saveCourseMessage(CourseMessageEntity courseMessageEntity) {
        DD.d(TAG,"saveCourseMessage()");
        // A null message is ignored.
        if(courseMessageEntity != null) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Numbers go into the SQL text and the nine strings are bound in the order of the
            // question marks. The column layout is: id null, owner, two local-now timestamps, pic,
            // from, content, time, state, exType, exTitle, exContent, exCreateTime, exCourseId,
            // exCourseType, exIsOnline, exHeadportrait, exNickname, exUserId.
            String sql = "insert into t_course_message values (null, ?,datetime('now', 'localtime'),datetime('now', 'localtime'),?,?,?,?," +
                    courseMessageEntity.state + "," +
                    courseMessageEntity.exType + ",?,?," +
                    courseMessageEntity.exCreateTime + "," +
                    courseMessageEntity.exCourseId + "," +
                    courseMessageEntity.exCourseType + "," +
                    courseMessageEntity.exIsOnline + ",?,?," +
                    courseMessageEntity.exUserId + ");";
            // Reordering this array moves a string into another column, since binding follows only
            // position.
            db.execSQL(sql, new Object[]{
                    String.valueOf(MyApplication.lastLoginedUsername),
                    String.valueOf(courseMessageEntity.pic),
                    String.valueOf(courseMessageEntity.from),
                    String.valueOf(courseMessageEntity.content),
                    String.valueOf(courseMessageEntity.time),
                    String.valueOf(courseMessageEntity.exTitle),
                    String.valueOf(courseMessageEntity.exContent),
                    String.valueOf(courseMessageEntity.exHeadportrait),
                    String.valueOf(courseMessageEntity.exNickname)});
            db.close();
        }
    }

    public void deleteAll() {
        DD.d(TAG,"deleteAll()");
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Only the current owner's rows are removed.
        String sql = "delete from t_course_message where c_owner = ?;";

        db.execSQL(sql, new Object[]{String.valueOf(MyApplication.lastLoginedUsername)});
        db.close();
    }

    /**
     * Matches on c_id alone, with no owner filter; for example, id 4 gives "delete from
     * t_course_message where c_id = 4", and an unknown id deletes nothing.
     */
    public void delete(int id) {
        DD.d(TAG,"delete(), id: " + id);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql = "delete from t_course_message where c_id = " + id;

        db.execSQL(sql);
        db.close();
    }
}

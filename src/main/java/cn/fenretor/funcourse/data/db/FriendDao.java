/*
 * Keeps the logged-in account's contact list in the t_friend table. loadFriends maps each owned
 * row to a FriendEntity, saveFriend inserts one row, deleteFriend removes rows by contact account,
 * and saveAll replaces the whole list by deleting the owner's rows before inserting each entry.
 * Every query is filtered or stamped with MyApplication.lastLoginedUsername as c_owner, so each
 * account sees its own list. Each write method takes the shared helper's writable database and
 * closes it when done.
 */
package cn.fenretor.funcourse.data.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.fenretor.funcourse.MyApplication;
import cn.fenretor.funcourse.data.entity.FriendEntity;
import cn.fenretor.funcourse.util.DD;

import java.util.ArrayList;

/**
 * 联系人信息的数据库操作类
 */
public class FriendDao {

    private static final String TAG = "FriendDao";// 调式用标签
    private DBHelper dbHelper;// 数据库操作对象

    public FriendDao() {
        dbHelper = DBHelper.getInstance(MyApplication.context);
    }

    public ArrayList<FriendEntity> loadFriends() {
        DD.d(TAG, "loadFriends()");

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql = "select * " +
                "from " + DBHelper.TABLE_NAME_FRIEND + " " +
                "where c_owner = ?" + ";";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(MyApplication.lastLoginedUsername)});

        ArrayList<FriendEntity> list = new ArrayList<>();
        // Stops early, keeping the rows already read, if the database or cursor is closed; columns
        // are looked up by name on each row, so their position in the table does not matter here.
        while (db.isOpen() && !cursor.isClosed() && cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndex("c_id"));
            String owner = cursor.getString(cursor.getColumnIndex("c_owner"));
            String createTime = cursor.getString(cursor.getColumnIndex("c_create_time"));
            String updateTime = cursor.getString(cursor.getColumnIndex("c_update_time"));
            String pic = cursor.getString(cursor.getColumnIndex("c_pic"));
            String name = cursor.getString(cursor.getColumnIndex("c_name"));
            String content = cursor.getString(cursor.getColumnIndex("c_content"));
            DD.d(TAG, "loadFriends() -> content: " + content);
            String exUsername = cursor.getString(cursor.getColumnIndex("c_ex_username"));
            String exNickname = cursor.getString(cursor.getColumnIndex("c_ex_nickname"));

            FriendEntity friendEntity = new FriendEntity(
                    id, owner, createTime, updateTime, pic,
                    name, content, exUsername, exNickname);
            list.add(friendEntity);
        }

        cursor.close();
        return list;
    }

    public void saveFriend(FriendEntity friendEntity) {
        DD.d(TAG, "saveFriend()");

        if (friendEntity == null) return;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Values are positional and follow the table's column order: null lets SQLite assign c_id,
        // then c_owner, then both timestamps from datetime('now', 'localtime'), then pic, name,
        // content, exUsername and exNickname. A contact with account "alice" becomes (new id,
        // owner, now, now, pic, name, content, "alice", nickname).
        String sql = "insert into " + DBHelper.TABLE_NAME_FRIEND + " " +
                "values (" +
                "null, " +
                "?," +
                DBHelper.CLAUSE_NOW_TIME + "," +
                DBHelper.CLAUSE_NOW_TIME + "," +
                "?," +
                "?," +
                "?," +
                "?," +
                "?" +
                ");";
        db.execSQL(sql, new Object[]{
                String.valueOf(MyApplication.lastLoginedUsername),
                String.valueOf(friendEntity.pic),
                String.valueOf(friendEntity.name),
                String.valueOf(friendEntity.content),
                String.valueOf(friendEntity.exUsername),
                String.valueOf(friendEntity.exNickname)});
        db.close();
    }

    public void saveAll(ArrayList<FriendEntity> listFriends) {
        DD.d(TAG, "saveAll()");

        // The old rows are removed first, so the table ends up holding exactly the given entries;
        // an empty list leaves this owner with no friends, and null entries are skipped inside
        // saveFriend. listFriends itself must be non-null.
        deleteAll();
        int size = listFriends.size();
        for (int i = 0; i < size; i++) {
            saveFriend(listFriends.get(i));
        }
    }

    public void deleteFriend(String username) {
        DD.d(TAG, "deleteFriend()");

        // Null or empty input returns without opening the database.
        if (username == null || username.equals("")) {
            return;
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql = "delete " +
                "from " + DBHelper.TABLE_NAME_FRIEND + " " +
                "where c_owner = ?" +
                " and c_ex_username = ?" + ";";
        // Every row of this owner with that contact account is removed, duplicates included.
        db.execSQL(sql, new Object[]{String.valueOf(MyApplication.lastLoginedUsername), username});
        db.close();
    }

    public void deleteAll() {
        DD.d(TAG, "deleteAll()");

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql = "delete " +
                "from " + DBHelper.TABLE_NAME_FRIEND + " " +
                "where c_owner = ?" + ";";
        db.execSQL(sql, new Object[]{String.valueOf(MyApplication.lastLoginedUsername)});
        db.close();
    }

}

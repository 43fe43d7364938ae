/*
 * Stores the logged-in account's group chats in t_group and rebuilds them as GroupEntity objects.
 * Reads and deletes are filtered by c_owner = MyApplication.lastLoginedUsername, and inserts stamp
 * that name as c_owner, so several accounts on one device keep separate lists. saveAll swaps the
 * whole list by calling deleteAll and then saveGroup for each entry, while deleteGroup removes one
 * group by its c_ex_group_id. Each write method opens the shared helper's writable database and
 * closes it at the end.
 */
package cn.fenretor.funcourse.data.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.fenretor.funcourse.MyApplication;
import cn.fenretor.funcourse.data.entity.GroupEntity;
import cn.fenretor.funcourse.util.DD;

import java.util.ArrayList;

/**
 * 群聊信息的数据库操作类
 */
public class GroupDao {

    private static final String TAG = "GroupDao"; // 调式用标签
    private DBHelper dbHelper;// 数据库操作对象

    public GroupDao() {
        dbHelper = DBHelper.getInstance(MyApplication.context);
    }

    public ArrayList<GroupEntity> loadGroups() {
        DD.d(TAG, "loadGroups()");

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql = "select * " +
                "from " + DBHelper.TABLE_NAME_GROUP + " " +
                "where c_owner = ?" + ";";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(MyApplication.lastLoginedUsername)});

        ArrayList<GroupEntity> list = new ArrayList<>();
        // Ends early, returning what was read so far, if the database or cursor has been closed;
        // an owner with no groups gets an empty list.
        while (db.isOpen() && !cursor.isClosed() && cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndex("c_id"));
            String owner = cursor.getString(cursor.getColumnIndex("c_owner"));
            String createTime = cursor.getString(cursor.getColumnIndex("c_create_time"));
            String updateTime = cursor.getString(cursor.getColumnIndex("c_update_time"));
            String pic = cursor.getString(cursor.getColumnIndex("c_pic"));
            String name = cursor.getString(cursor.getColumnIndex("c_name"));
            String content = cursor.getString(cursor.getColumnIndex("c_content"));
            DD.d(TAG, "loadGroups() -> content: " + content);
            String exOwner = cursor.getString(cursor.getColumnIndex("c_ex_owner"));
            String exGroupId = cursor.getString(cursor.getColumnIndex("c_ex_group_id"));
            String exGroupName = cursor.getString(cursor.getColumnIndex("c_ex_group_name"));
            String exDescription = cursor.getString(cursor.getColumnIndex("c_ex_description"));
            // Read as an int to match the integer column that saveGroup fills from a number placed
            // directly in the SQL.
            int exAffiliationCount = cursor.getInt(cursor.getColumnIndex("c_ex_affiliation_count"));

            GroupEntity groupEntity = new GroupEntity(
                    id, owner, createTime, updateTime, pic, name, content,
                    exOwner, exGroupId, exGroupName, exDescription, exAffiliationCount);
            list.add(groupEntity);
        }

        cursor.close();
        return list;
    }

    public void saveGroup(GroupEntity groupEntity) {
        DD.d(TAG, "saveGroup()");

        if (groupEntity == null) return;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Values follow the table's column order: null lets SQLite assign c_id, c_owner and seven
        // text fields are bound as parameters, both timestamps come from datetime('now',
        // 'localtime'), and the member count is written into the SQL text, so a count of 12 ends
        // the statement with ",12);".
        String sql = "insert into " + DBHelper.TABLE_NAME_GROUP + " " +
                "values (" +
                "null, " +
                "?," +
                DBHelper.CLAUSE_NOW_TIME + "," +
                DBHelper.CLAUSE_NOW_TIME + "," +
                "?," +
                "?," +
                "?," +
                "?," +
                "?," +
                "?," +
                "?," +
                groupEntity.exAffiliationCount + "" +
                ");";
        // The eight values line up, in order, with the eight ? marks: owner, pic, name, content,
        // exOwner, exGroupId, exGroupName, exDescription.
        db.execSQL(sql, new Object[]{
                String.valueOf(MyApplication.lastLoginedUsername),
                String.valueOf(groupEntity.pic),
                String.valueOf(groupEntity.name),
                String.valueOf(groupEntity.content),
                String.valueOf(groupEntity.exOwner),
                String.valueOf(groupEntity.exGroupId),
                String.valueOf(groupEntity.exGroupName),
                String.valueOf(groupEntity.exDescription)});
        db.close();
    }

    public void saveAll(ArrayList<GroupEntity> listGroups) {
        DD.d(TAG, "saveAll()");

        // Clearing first makes the table hold exactly the given groups; an empty list leaves this
        // owner with none, and null entries are skipped inside saveGroup. listGroups itself must
        // be non-null.
        deleteAll();
        int size = listGroups.size();
        for (int i = 0; i < size; i++) {
            saveGroup(listGroups.get(i));
        }
    }

    public void deleteGroup(String groupId) {
        DD.d(TAG, "deleteGroup()");

        // Null or empty input returns without opening the database.
        if (groupId == null || groupId.equals("")) {
            return;
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql = "delete " +
                "from " + DBHelper.TABLE_NAME_GROUP + " " +
                "where c_owner = ?" +
                " and c_ex_group_id = ?" + ";";
        // Removes every row of this owner carrying that group id, duplicates included; copies
        // stored under other accounts stay.
        db.execSQL(sql, new Object[]{String.valueOf(MyApplication.lastLoginedUsername), groupId});
        db.close();
    }

    public void deleteAll() {
        DD.d(TAG, "deleteAll()");

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql = "delete " +
                "from " + DBHelper.TABLE_NAME_GROUP + " " +
                "where c_owner = ?" + ";";
        db.execSQL(sql, new Object[]{String.valueOf(MyApplication.lastLoginedUsername)});
        db.close();
    }

}

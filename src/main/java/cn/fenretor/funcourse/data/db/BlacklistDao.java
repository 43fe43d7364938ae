/*
 * Keeps the current account's blacklist entries in the SQLite table t_blacklist. Every query binds
 * c_owner to MyApplication.lastLoginedUsername, so several accounts share the table and each sees
 * only its own rows. Connections come from the shared DBHelper instance, and the write methods
 * close the database when done. saveAll replaces the owner's whole list by deleting it and
 * inserting each entry again.
 */
package cn.fenretor.funcourse.data.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.fenretor.funcourse.MyApplication;
import cn.fenretor.funcourse.data.entity.BlacklistEntity;
import cn.fenretor.funcourse.util.DD;

import java.util.ArrayList;

public class BlacklistDao {
    private static final String TAG = "BlacklistDao";

    private DBHelper dbHelper;

    public BlacklistDao() {
        dbHelper = DBHelper.getInstance(MyApplication.context);
    }

    public ArrayList<BlacklistEntity> loadBlacklists() {
        DD.d(TAG,"loadBlacklists()");
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql = "select * from t_blacklist where c_owner = ?;";
        Cursor cursor = db.rawQuery(sql,new String[]{String.valueOf(MyApplication.lastLoginedUsername)});

        ArrayList<BlacklistEntity> list = new ArrayList<BlacklistEntity>();
        // Rows are read until the cursor runs out, or earlier if the database or cursor is no
        // longer open; no rows gives an empty list.
        while (db.isOpen()&&!cursor.isClosed()&&cursor.moveToNext()){
            int id = cursor.getInt(cursor.getColumnIndex("c_id"));
            String owner = cursor.getString(cursor.getColumnIndex("c_owner"));
            String createTime = cursor.getString(cursor.getColumnIndex("c_create_time"));
            String updateTime = cursor.getString(cursor.getColumnIndex("c_update_time"));
            String pic = cursor.getString(cursor.getColumnIndex("c_pic"));
            String from = cursor.getString(cursor.getColumnIndex("c_name"));
            String content = cursor.getString(cursor.getColumnIndex("c_content"));
            String exUsername = cursor.getString(cursor.getColumnIndex("c_ex_username"));
            String exNickname = cursor.getString(cursor.getColumnIndex("c_ex_nickname"));

            BlacklistEntity contact = new BlacklistEntity(id, owner, createTime, updateTime, pic, from, content, exUsername, exNickname);
            list.add(contact);
        }
        cursor.close();// 关闭指针
        return list;
    }

    public void saveBlacklistUser(BlacklistEntity blacklistEntity) {
        DD.d(TAG,"saveBlacklistUser()");
        // A null entity is ignored without touching the database.
        if(blacklistEntity != null) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Values are positional, so their order must match the table's columns: null for c_id,
            // the owner, both timestamps set to local now, then pic, name, content, exUsername and
            // exNickname.
            String sql = "insert into t_blacklist values (null, ?,datetime('now', 'localtime'),datetime('now', 'localtime'),?,?,?,?,?);";
            db.execSQL(sql, new Object[]{
                    String.valueOf(MyApplication.lastLoginedUsername),
                    String.valueOf(blacklistEntity.pic),
                    String.valueOf(blacklistEntity.name),
                    String.valueOf(blacklistEntity.content),
                    String.valueOf(blacklistEntity.exUsername),
                    String.valueOf(blacklistEntity.exNickname)});
            db.close();
        }
    }

    public void saveAll(ArrayList<BlacklistEntity> listBlacklist) {
        DD.d(TAG,"saveAll()");
        // The delete runs first, so a null list throws only after the owner's rows are gone; null
        // elements are skipped by saveBlacklistUser, and repeated entries are inserted twice.
        deleteAll();

        int size = listBlacklist.size();
        for(int i=0; i<size; i++){
            saveBlacklistUser(listBlacklist.get(i));
        }
    }

    public void deleteBlacklist(String username) {
        DD.d(TAG,"deleteBlacklist()");
        // A null or empty name does nothing; a match is on c_name within the current owner's rows.
        if(username != null && !username.equals("")) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String sql = "delete from t_blacklist where c_owner = ? and c_name = ?;";
            db.execSQL(sql, new Object[]{String.valueOf(MyApplication.lastLoginedUsername), username});
            db.close();
        }
    }

    public void deleteAll() {
        DD.d(TAG,"deleteAll()");
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Only the current owner's rows are removed.
        String sql = "delete from t_blacklist where c_owner = ?;";
        db.execSQL(sql, new Object[]{String.valueOf(MyApplication.lastLoginedUsername)});
        db.close();
    }
}

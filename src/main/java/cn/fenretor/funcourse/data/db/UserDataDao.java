/*
 * Stores and reads the profile of the last logged-in user in the local SQLite table t_user_data.
 * saveUserData appends a new row whose owner is MyApplication.lastLoginedUsername. loadUserData
 * reads the last row for that same owner back into a UserEntity. Both methods read that shared
 * static username when called, so it must be set before either runs; a null username is written
 * and matched as the text "null". The database comes from the DBHelper singleton held in dbHelper.
 */
package cn.fenretor.funcourse.data.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.fenretor.funcourse.MyApplication;
import cn.fenretor.funcourse.data.entity.UserEntity;
import cn.fenretor.funcourse.util.DD;

public class UserDataDao {
    private static final String TAG = "UserDataDao";
    /**
     * Shared helper built from the application context; every call opens its database through it.
     */
    private DBHelper dbHelper;

    public UserDataDao() {
        dbHelper = DBHelper.getInstance(MyApplication.context);
    }

    /**
     * Returns a new UserEntity even when no row matches, so callers get default fields (null
     * strings, zero numbers) rather than null. Each save adds a row, so the last matching row, the
     * newest, is read.
     */
    public UserEntity loadUserData() {
        DD.d(TAG, "loadUserData()");
        DD.d(TAG, "lastLoginedUsername: " + MyApplication.lastLoginedUsername);
        // A writable handle also serves reads, and it is the handle saveUserData closes after each
        // insert.
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        String sql;
        // Every row ever saved for this owner matches, because saves add rows rather than update
        // one.
        sql = "select * from t_user_data where c_owner = ?;";
        // The username goes through String.valueOf, just as in saveUserData, so the two methods
        // use the same owner text; a null name becomes "null" in both.
        Cursor cursor = sqLiteDatabase.rawQuery(sql,
                new String[]{String.valueOf(MyApplication.lastLoginedUsername)});
        UserEntity entity = new UserEntity();
        // When the cursor is empty, moveToLast returns false, no field is filled, and the default
        // entity is returned. With rows whose ids are 3, 7 and 9, the last in cursor order is
        // read.
        if (sqLiteDatabase.isOpen() && !cursor.isClosed() && cursor.moveToLast()) {
            // Each lookup is by column name, so these strings must match the column names in
            // t_user_data.
            int id = cursor.getInt(cursor.getColumnIndex("c_id"));
            String owner = cursor.getString(cursor.getColumnIndex("c_owner"));
            String createTime = cursor.getString(cursor.getColumnIndex("c_create_time"));
            String updateTime = cursor.getString(cursor.getColumnIndex("c_update_time"));

            String phone = cursor.getString(cursor.getColumnIndex("c_phone"));
            String areaCode = cursor.getString(cursor.getColumnIndex("c_area_code"));
            String password = cursor.getString(cursor.getColumnIndex("c_password"));
            String nickname = cursor.getString(cursor.getColumnIndex("c_nickname"));
            String sex = cursor.getString(cursor.getColumnIndex("c_sex"));
            int age = cursor.getInt(cursor.getColumnIndex("c_age"));
            // born is read as a long, matching the long bound on save; age, average and the course
            // counts are read as ints.
            long born = cursor.getLong(cursor.getColumnIndex("c_born"));
            String constellation = cursor.getString(cursor.getColumnIndex("c_constellation"));
            String signature = cursor.getString(cursor.getColumnIndex("c_signature"));
            String facepic = cursor.getString(cursor.getColumnIndex("c_face_pic"));
            String background = cursor.getString(cursor.getColumnIndex("c_background"));

            int average = cursor.getInt(cursor.getColumnIndex("c_average"));
            int lCourseCount = cursor.getInt(cursor.getColumnIndex("c_l_course_count"));
            int tCourseCount = cursor.getInt(cursor.getColumnIndex("c_t_course_count"));

            int latitude = cursor.getInt(cursor.getColumnIndex("c_latitude"));
            int longitude = cursor.getInt(cursor.getColumnIndex("c_longitude"));

            entity.owner = owner;
            entity.createTime = createTime;
            entity.updateTime = updateTime;

            // Copies the row into the entity, including id, which saveUserData never writes.
            entity.id = id;
            entity.phone = phone;
            entity.areaCode = areaCode;
            entity.password = password;
            entity.nickname = nickname;
            entity.sex = sex;
            entity.age = age;
            entity.born = born;
            entity.constellation = constellation;
            entity.signature = signature;
            entity.facepic = facepic;
            entity.background = background;
            entity.average = average;
            entity.lCourseCount = lCourseCount;
            entity.tCourseCount = tCourseCount;
            entity.latitude = latitude;
            entity.longitude = longitude;
        }
        // Only the cursor is closed here; the database handle stays open.
        cursor.close();

        return entity;
    }

    /**
     * Appends a row and leaves earlier rows in place, so loadUserData later picks this row as the
     * last one. A null argument writes nothing.
     */
    public void saveUserData(UserEntity userEntity) {
        DD.d(TAG, "saveUserData()");
        if (userEntity != null) {
            SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
            String sql;
            // The VALUES list gives no column names, so the order of the placeholders must follow
            // the column order of t_user_data. The first column gets null, and the two time
            // columns get the current local time from SQLite, so create and update times start out
            // equal.
            sql = "insert into t_user_data values ("
                    + "null, "
                    + "?,"//c_owner
                    + "datetime('now', 'localtime'),"//c_create_time
                    + "datetime('now', 'localtime'),"//c_update_time
                    + "?,"//c_phone
                    + "?,"//c_area_code
                    + "?,"//c_password
                    + "?,"//c_nickname
                    + "?,"//c_sex
                    + "?,"//c_age
                    + "?,"//c_born
                    + "?,"//c_constellation
                    + "?,"//c_signature
                    + "?,"//c_face_pic
                    + "?,"//c_background

                    + "?,"//c_average
                    + "?,"//c_l_course_count
                    + "?,"//c_t_course_count

                    + "?,"//c_latitude
                    + "?"//c_longitude
                    + ");";

            // text columns keep the "null" text for missing values
            sqLiteDatabase.execSQL(sql, new Object[]{
                    String.valueOf(MyApplication.lastLoginedUsername),
                    String.valueOf(userEntity.phone),
                    String.valueOf(userEntity.areaCode),
                    String.valueOf(userEntity.password),
                    String.valueOf(userEntity.nickname),
                    String.valueOf(userEntity.sex),
                    userEntity.age,
                    userEntity.born,
                    String.valueOf(userEntity.constellation),
                    String.valueOf(userEntity.signature),
                    String.valueOf(userEntity.facepic),
                    String.valueOf(userEntity.background),
                    userEntity.average,
                    userEntity.lCourseCount,
                    userEntity.tCourseCount,
                    userEntity.latitude,
                    userEntity.longitude});
            // Closes the database after the insert; the next getWritableDatabase call on the
            // helper opens it again.
            sqLiteDatabase.close();

        }
    }
}

package cn.fenretor.funcourse.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.fenretor.funcourse.util.DD;

/**
 * 数据库定义类
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * Log tag passed to DD for every call in this class.
     */
    private static final String TAG = "DBHelper";// 调式用标签
    // 数据库名称、版本号
    private static final String DB_NAME = "incorner.db";
    /**
     * onCreate runs only when no database file exists yet. Raising this number runs onUpgrade
     * instead, and onUpgrade changes no tables, so edits to the create statements below reach
     * fresh installs only.
     */
    private static final int DB_VERSION = 1;
    // 数据库单例的数据库操作对象
    public static DBHelper dbHelper;
    // 用于获取当前时间的sql语句
    public static final String CLAUSE_NOW_TIME = "datetime('now', 'localtime')";
    // DAO对象
    private SystemMessageDao systemMessageDao;
    /**
     * Each DAO field is created on first use by its getter and then reused for the life of this
     * helper.
     */
    private ContactMessageDao contactMessageDao;
    private CourseMessageDao courseMessageDao;
    private EvaluateMessageDao evaluateMessageDao;
    private ConversationMessageDao conversationMessageDao;
    private GroupDao groupDao;
    private BlacklistDao blacklistDao;
    private FriendDao friendDao;
    private UserDataDao userDataDao;
    // 数据表名
    public static final String TABLE_NAME_SYSTEM_MESSAGE = "t_system_message";
    /**
     * Table names are public so the DAO classes can build their SQL from them. Renaming one
     * changes which table existing files are read from.
     */
    public static final String TABLE_NAME_CONTACT_MESSAGE = "t_contact_message";
    public static final String TABLE_NAME_EVALUATE_MESSAGE = "t_evaluate_message";
    public static final String TABLE_NAME_COURSE_MESSAGE = "t_course_message";
    public static final String TABLE_NAME_CONVERSATION_MESSAGE = "t_conversation_message";
    public static final String TABLE_NAME_GROUP = "t_group";
    public static final String TABLE_NAME_FRIEND = "t_friend";
    public static final String TABLE_NAME_BLACKLIST = "t_blacklist";
    public static final String TABLE_NAME_USER_DATA = "t_user_data";

    /**
     * 数据表：system_message -> 用于存放系统消息
     * <p/>
     * c_id 消息id
     * c_owner 登录账号
     * c_create_time 数据创建时间
     * c_update_time 数据更新时间
     * c_pic 头像
     * c_from 消息来源
     * c_content 消息内容
     * c_time 消息时间
     * c_state 消息状态
     */
    private static final String SQL_CREATE_SYSTEM_MESSAGE =
            "create table " + TABLE_NAME_SYSTEM_MESSAGE + " (" +
                    "c_id integer primary key autoincrement," +
                    "c_owner text," +
                    "c_create_time text," +
                    "c_update_time text," +
                    "c_pic text," +
                    "c_from text," +
                    "c_content text," +
                    "c_time text," +
                    "c_state integer" +
                    ");";

    /**
     * 数据表：contact_message -> 用于存放好友相关消息
     * <p/>
     * c_id 消息id
     * c_owner 登录账号
     * c_create_time 数据创建时间
     * c_update_time 数据更新时间
     * c_pic 头像
     * c_from 消息来源
     * c_content 消息内容
     * c_time 消息时间
     * c_state 消息状态
     */
    private static final String SQL_CREATE_CONTACT_MESSAGE =
            "create table " + TABLE_NAME_CONTACT_MESSAGE + " (" +
                    "c_id integer primary key autoincrement," +
                    "c_owner text," +
                    "c_create_time text," +
                    "c_update_time text," +
                    "c_pic text," +
                    "c_from text," +
                    "c_content text," +
                    "c_time text," +
                    "c_state integer" +
                    ");";

    /**
     * 数据表：course_message -> 用于存放课程相关消息
     * <p/>
     * c_id 消息id
     * c_owner 登录账号
     * c_create_time 数据创建时间
     * c_update_time 数据更新时间
     * c_pic 头像
     * c_from 消息来源
     * c_content 消息内容
     * c_time 消息时间
     * c_state 消息状态
     * c_ex_type 课程消息类型
     * c_ex_title 课程标题
     * c_ex_content 课程内容
     * c_ex_create_time 课程发布时间
     * c_ex_course_id 课程id
     * c_ex_course_type 课程类型
     * c_ex_is_online 是否为从线上浏览该课程
     * c_ex_headportrait 抢课者头像
     * c_ex_nickname 抢课者昵称
     * c_ex_user_id 抢课者id
     */
    private static final String SQL_CREATE_COURSE_MESSAGE =
            "create table " + TABLE_NAME_COURSE_MESSAGE + " (" +
                    "c_id integer primary key autoincrement," +
                    "c_owner text," +
                    "c_create_time text," +
                    "c_update_time text," +
                    "c_pic text," +
                    "c_from text," +
                    "c_content text," +
                    "c_time text," +
                    "c_state integer," +
                    "c_ex_type integer," +
                    "c_ex_title text," +
                    "c_ex_content text," +
                    "c_ex_create_time integer," +
                    "c_ex_course_id integer," +
                    "c_ex_course_type integer," +
                    "c_ex_is_online integer," +
                    "c_ex_headportrait text," +
                    "c_ex_nickname text," +
                    "c_ex_user_id integer" +
                    ");";

    /**
     * 数据表：evaluate_message -> 用于存放评估相关消息
     * <p/>
     * c_id 消息id
     * c_owner 登录账号
     * c_create_time 数据创建时间
     * c_update_time 数据更新时间
     * c_pic 头像
     * c_from 消息来源
     * c_content 消息内容
     * c_time 消息时间
     * c_status 消息状态
     */
    private static final String SQL_CREATE_EVALUATE_MESSAGE =
            "create table " + TABLE_NAME_EVALUATE_MESSAGE + " (" +
                    "c_id integer primary key autoincrement," +
                    "c_owner text," +
                    "c_create_time text," +
                    "c_update_time text," +

                    "c_pic text," +
                    "c_from text," +
                    "c_content text," +
                    "c_time text," +
                    "c_status integer" +
                    ");";

    /**
     * 数据表：conversation_message -> 用于存放最近消息（会话/群聊）
     * <p/>
     * c_id 消息id
     * c_owner 登录账号
     * c_create_time 数据创建时间
     * c_update_time 数据更新时间
     * c_pic 头像
     * c_from 消息来源
     * c_content 消息内容
     * c_time 消息时间
     * c_msg_count 消息数量
     */
    private static final String SQL_CREATE_CONVERSATION_MESSAGE =
            "create table " + TABLE_NAME_CONVERSATION_MESSAGE + " (" +
                    "c_id integer primary key autoincrement," +
                    "c_owner text," +
                    "c_create_time text," +
                    "c_update_time text," +
                    "c_pic text," +
                    "c_from text," +
                    "c_content text," +
                    "c_time text," +
                    "c_msg_count integer," +
                    "c_state integer," +
                    "c_chat_type integer," +
                    "c_group_id text" +
                    ");";

    /**
     * 数据表：group -> 用于存放群聊信息
     * <p/>
     * c_id 消息id
     * c_owner 登录账号
     * c_create_time 数据创建时间
     * c_update_time 数据更新时间
     * c_pic 头像
     * c_name 群聊名称
     * c_content 群聊描述
     * c_ex_owner 群聊的创建者
     * c_ex_group_id 群聊id
     * c_ex_group_name 群聊名称
     * c_ex_description 群聊描述
     * c_ex_affiliation_count 群聊成员数量
     */
    private static final String SQL_CREATE_GROUP =
            "create table " + TABLE_NAME_GROUP + " (" +
                    "c_id integer primary key autoincrement," +
                    "c_owner text," +
                    "c_create_time text," +
                    "c_update_time text," +
                    "c_pic text," +
                    "c_name text," +
                    "c_content text," +
                    "c_ex_owner text," +
                    "c_ex_group_id text," +
                    "c_ex_group_name text," +
                    "c_ex_description text," +
                    "c_ex_affiliation_count integer" +
                    ");";

    /**
     * 数据表：friend -> 用于存放联系人信息
     * <p/>
     * c_id 消息id
     * c_owner 登录账号
     * c_create_time 数据创建时间
     * c_update_time 数据更新时间
     * c_pic 头像
     * c_name 联系人名称
     * c_content 联系人签名
     * c_ex_username 联系人用户账号
     * c_ex_nickname 联系人用户昵称
     */
    private static final String SQL_CREATE_FRIEND =
            "create table " + TABLE_NAME_FRIEND + " (" +
                    "c_id integer primary key autoincrement," +
                    "c_owner text," +
                    "c_create_time text," +
                    "c_update_time text," +
                    "c_pic text," +
                    "c_name text," +
                    "c_content text," +
                    "c_ex_username text," +
                    "c_ex_nickname text" +
                    ");";

    /**
     * 数据表：blacklist -> 用于存放黑名单信息
     * <p/>
     * c_id 消息id
     * c_owner 登录账号
     * c_create_time 数据创建时间
     * c_update_time 数据更新时间
     * c_pic 头像
     * c_name 黑名单用户名称
     * c_content 黑名单用户签名
     * c_ex_username 黑名单用户账号
     * c_ex_nickname 黑名单用户昵称
     */
    private static final String SQL_CREATE_BLACKLIST =
            "create table " + TABLE_NAME_BLACKLIST + " (" +
                    "c_id integer primary key autoincrement," +
                    "c_owner text," +
                    "c_create_time text," +
                    "c_update_time text," +
                    "c_pic text," +
                    "c_name text," +
                    "c_content text," +
                    "c_ex_username text," +
                    "c_ex_nickname text" +
                    ");";

    /**
     * 数据表：t_user_data -> 用于存放用户信息
     * <p/>
     * c_id 主键
     * c_owner 登录账号
     * c_create_time 数据创建时间
     * c_update_time 数据更新时间
     * <p/>
     * c_phone 手机号
     * c_area_code 手机区号
     * c_password 密码
     * c_nickname 昵称
     * c_sex 性别
     * c_age 年龄
     * c_born 出生日期
     * c_constellation 星座
     * c_signature 签名
     * c_face_pic 头像
     * c_background 背景图
     * c_average 课程平均成绩
     * c_l_course_count 学的课程数
     * c_t_course_count 教的课程数
     * c_latitude 纬度
     * c_longitude 经度
     */
    private static final String SQL_CREATE_USER_DATA =
            "create table " + TABLE_NAME_USER_DATA + " (" +
                    "c_id integer primary key autoincrement," +
                    "c_owner text," +
                    "c_create_time text," +
                    "c_update_time text," +

                    "c_phone text," +
                    "c_area_code text," +
                    "c_password text," +
                    "c_nickname text," +
                    "c_sex text," +
                    "c_age integer," +
                    "c_born integer," +
                    "c_constellation text," +
                    "c_signature text," +
                    "c_face_pic text," +
                    "c_background text," +
                    "c_average integer," +
                    "c_l_course_count integer," +
                    "c_t_course_count integer," +
                    "c_latitude integer," +
                    "c_longitude integer" +
                    ");";

    /**
     * 单例获取单例的数据库操作对象
     *
     * @param context 上下文
     * @return 单例的数据库操作对象
     */
    public synchronized static DBHelper getInstance(Context context) {
        // Synchronized, so two threads calling this at once still end up with one helper and one
        // open database file.
        DD.d(TAG, "getInstance()");
        // The first caller's context is the one kept. Later calls get the same helper whatever
        // context they pass.
        if (dbHelper == null) {
            dbHelper = new DBHelper(context);
        }
        return dbHelper;
    }

    /**
     * DBHelper构造方法
     *
     * @param context 上下文
     */
    public DBHelper(Context context) {
        // A null cursor factory selects the default cursor. The name and version decide whether
        // onCreate or onUpgrade runs on first open.
        super(context, DB_NAME, null, DB_VERSION);
        DD.d(TAG, "DBHelper()");
    }

    /**
     * Runs once, when the database file is first created. All nine tables are made here together.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        DD.d(TAG, "onCreate()");
        // The DAO inserts list no columns, so they rely on the column order in these create
        // statements. Reordering or adding a column here means changing the matching insert.
        db.execSQL(SQL_CREATE_SYSTEM_MESSAGE);
        db.execSQL(SQL_CREATE_CONTACT_MESSAGE);
        db.execSQL(SQL_CREATE_COURSE_MESSAGE);
        db.execSQL(SQL_CREATE_EVALUATE_MESSAGE);
        db.execSQL(SQL_CREATE_CONVERSATION_MESSAGE);
        db.execSQL(SQL_CREATE_GROUP);
        db.execSQL(SQL_CREATE_FRIEND);
        db.execSQL(SQL_CREATE_BLACKLIST);
        db.execSQL(SQL_CREATE_USER_DATA);
    }

    /**
     * Runs on every open, including the reopen that follows each db.close() in the DAOs.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        // Calls the base class first, keeping its default open handling before the log line.
        super.onOpen(db);
        DD.d(TAG, "onOpen()");
    }

    /**
     * Called when DB_VERSION is above the version stored in the file. No table is altered or
     * recreated here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DD.d(TAG, "onUpgrade()");
    }

    /**
     * Lazy and unsynchronized: two threads calling at once may each build a DAO. The DAOs hold
     * only the shared helper, so either copy works the same.
     */
    public SystemMessageDao getSystemMessageDao() {
        if (systemMessageDao == null) {
            systemMessageDao = new SystemMessageDao();
        }
        return systemMessageDao;
    }

    /**
     * Same lazy pattern as getSystemMessageDao.
     */
    public ContactMessageDao getContactMessageDao() {
        if (contactMessageDao == null) {
            contactMessageDao = new ContactMessageDao();
        }
        return contactMessageDao;
    }

    /**
     * Same lazy pattern as getSystemMessageDao.
     */
    public CourseMessageDao getCourseMessageDao() {
        if (courseMessageDao == null) {
            courseMessageDao = new CourseMessageDao();
        }
        return courseMessageDao;
    }

    /**
     * Same lazy pattern as getSystemMessageDao.
     */
    public EvaluateMessageDao getEvaluateMessageDao() {
        if (evaluateMessageDao == null) {
            evaluateMessageDao = new EvaluateMessageDao();
        }
        return evaluateMessageDao;
    }

    /**
     * Same lazy pattern as getSystemMessageDao.
     */
    public ConversationMessageDao getConversationMessageDao() {
        if (conversationMessageDao == null) {
            conversationMessageDao = new ConversationMessageDao();
        }
        return conversationMessageDao;
    }

    /**
     * Same lazy pattern as getSystemMessageDao.
     */
    public GroupDao getGroupDao() {
        if (groupDao == null) {
            groupDao = new GroupDao();
        }
        return groupDao;
    }

    /**
     * Same lazy pattern as getSystemMessageDao.
     */
    public FriendDao getFriendDao() {
        if (friendDao == null) {
            friendDao = new FriendDao();
        }
        return friendDao;
    }

    /**
     * Same lazy pattern as getSystemMessageDao.
     */
    public BlacklistDao getBlacklistDao() {
        if (blacklistDao == null) {
            blacklistDao = new BlacklistDao();
        }
        return blacklistDao;
    }

    /**
     * Same lazy pattern as getSystemMessageDao.
     */
    public UserDataDao getUserDataDao() {
        if (userDataDao == null) {
            userDataDao = new UserDataDao();
        }
        return userDataDao;
    }

}

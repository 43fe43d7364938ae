/*
 * Keeps the process-wide state that screens share through static fields: login status, session id,
 * the current user with the last known position, message, group, friend and blacklist lists, and
 * four paged course lists with the oldest creation time of each. onCreate restores login data from
 * preferences, loads the stored user and message data, asks for a location fix and records the app
 * version. Most other methods pass work to ThreadUtils.execute or to a chat SDK callback. They
 * fetch from the server through HttpUtils or read the database through DBHelper, then write the
 * static fields and send a result code to a Handler, usually MainActivity.handler. Several methods
 * reassign whole lists, so code that keeps an old list reference does not see later loads.
 */
package cn.fenretor.funcourse;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.fenretor.funcourse.data.db.DBHelper;
import cn.fenretor.funcourse.data.entity.BlacklistEntity;
import cn.fenretor.funcourse.data.entity.ContactEntity;
import cn.fenretor.funcourse.data.entity.ContactMessageEntity;
import cn.fenretor.funcourse.data.entity.ConversationMessageEntity;
import cn.fenretor.funcourse.data.entity.CourseMessageEntity;
import cn.fenretor.funcourse.data.entity.EvaluateMessageEntity;
import cn.fenretor.funcourse.data.entity.FriendEntity;
import cn.fenretor.funcourse.data.entity.GroupEntity;
import cn.fenretor.funcourse.data.entity.LCourseOfflineEntity;
import cn.fenretor.funcourse.data.entity.LCourseOnlineEntity;
import cn.fenretor.funcourse.data.entity.PubEventEntity;
import cn.fenretor.funcourse.data.entity.RecentMessageEntity;
import cn.fenretor.funcourse.data.entity.SystemMessageEntity;
import cn.fenretor.funcourse.data.entity.TCourseOfflineEntity;
import cn.fenretor.funcourse.data.entity.TCourseOnlineEntity;
import cn.fenretor.funcourse.data.entity.UserEntity;
import cn.fenretor.funcourse.screen.me.PersonalInfoActivity;
import cn.fenretor.funcourse.screen.start.LoginActivity;
import cn.fenretor.funcourse.third.MyHXSDKHelper;
import cn.fenretor.funcourse.util.CommonUtils;
import cn.fenretor.funcourse.util.DD;
import cn.fenretor.funcourse.util.HttpUtils;
import cn.fenretor.funcourse.util.PreferenceUtils;
import cn.fenretor.funcourse.util.ThreadUtils;
import cn.fenretor.funcourse.util.TimeUtils;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.easemob.EMCallBack;
import com.easemob.EMValueCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactManager;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.exceptions.EaseMobException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MyApplication extends Application implements AMapLocationListener {

    public static final String TAG = "MyApplication";

    /**
     * Set to this application in onCreate. Every static method that reaches DBHelper or checks
     * connectivity reads it, so none of them may run before onCreate.
     */
    public static Context context;

    /**
     * Obtained when the class loads, but usable only after onCreate has called init with the
     * application context.
     */
    public static MyHXSDKHelper hxSDKHelper = MyHXSDKHelper.getInstance();

    public static boolean isConnected = false;
    public static String lastLoginedUsername;//最后一次登陆的用户名
    public static boolean isLogined = false; //是否已经登录
    public static String sessionId; //通信用的sessionid
    public static boolean isNextTimeUpdate;

    /**
     * Each holds the smallest createTime in the matching course list, recomputed after every
     * successful refresh of that list, or 0 when the list is empty.
     */
    public static long oldestTOnUpdateTime;
    public static long oldestTOffUpdateTime;
    public static long oldestLOnUpdateTime;
    public static long oldestLOffUpdateTime;

    /**
     * Filled by the four refresh methods. A refresh with lastUpdateTime 0 merges new items at the
     * front, and any other value appends a page at the end.
     */
    public static ArrayList<TCourseOnlineEntity> listTOnEntity = new ArrayList<TCourseOnlineEntity>();
    public static ArrayList<TCourseOfflineEntity> listTOffEntity = new ArrayList<TCourseOfflineEntity>();
    public static ArrayList<LCourseOnlineEntity> listLOnEntity = new ArrayList<LCourseOnlineEntity>();
    public static ArrayList<LCourseOfflineEntity> listLOffEntity = new ArrayList<LCourseOfflineEntity>();

    /**
     * Rebuilt from the category lists by getRecentMessages, which clears and refills this same
     * instance rather than creating a new one.
     */
    public static ArrayList<RecentMessageEntity> listRecentMessages = new ArrayList<RecentMessageEntity>();            //消息列表
    public static ArrayList<SystemMessageEntity> listSystemMessages = new ArrayList<SystemMessageEntity>();            //系统消息列表
    public static ArrayList<ContactMessageEntity> listContactMessages = new ArrayList<ContactMessageEntity>();         //好友消息列表
    public static ArrayList<CourseMessageEntity> listCourseMessages = new ArrayList<CourseMessageEntity>();            //课程消息列表
    public static ArrayList<EvaluateMessageEntity> listEvaluateMessages = new ArrayList<EvaluateMessageEntity>();      //评论沟通消息列表
    public static ArrayList<ConversationMessageEntity> listConversationMessages = new ArrayList<ConversationMessageEntity>();   //会话消息列表
    /**
     * loadMessageData and loadContactDataFromServer replace these three lists with new instances
     * instead of filling them, so a reference kept from before a load goes stale.
     */
    public static ArrayList<GroupEntity> listGroups = new ArrayList<GroupEntity>();                         //群组列表
    public static ArrayList<FriendEntity> listFriends = new ArrayList<FriendEntity>();                      //好友列表
    public static ArrayList<BlacklistEntity> listBlacklists = new ArrayList<BlacklistEntity>();                   //黑名单列表
    public static ArrayList<PubEventEntity> listPubEvent = new ArrayList<PubEventEntity>();                       //发布课程事件列表

    /**
     * Replaced by loadUserData and logout, which both carry latitude and longitude over to the new
     * object. onLocationChanged writes the coordinates, and the two offline course refreshes send
     * them to the server.
     */
    public static UserEntity userEntity = new UserEntity();

    /**
     * The order of steps matters: the context first, then login state, then the user, then
     * preference fields on top of that user, and only then the message load, which checks
     * isLogined.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before anything below, because hxSDKHelper.init, loadUserData and
        // loadMessageData all rely on this static context.
        context = this;
        DD.setDebug(false);

        hxSDKHelper.init(context);

        //从shareprefence读取最后一次登陆的用户和登陆状态
        isLogined = PreferenceUtils.getIsLogined();
        lastLoginedUsername = PreferenceUtils.getLastLoginedUsername();
        sessionId = PreferenceUtils.getSessionId();
        // loadUserData replaces userEntity with the stored one and reads the database on this
        // thread, before onCreate returns.
        if (isLogined) {
            loadUserData();
        }
        // These run after loadUserData so they land on the object it installed. If they ran
        // earlier, the replacement would drop them. They also overwrite whatever phone, area code
        // and password the stored user had.
        userEntity.phone = PreferenceUtils.getPhone();
        userEntity.areaCode = PreferenceUtils.getArea();
        userEntity.password = PreferenceUtils.getPassword();
        // Does nothing when isLogined is false, which is why it follows the preference read above.
        loadMessageData();

        //定位一次，课程和活动列表按用户位置计算距离
        LocationManagerProxy.getInstance(this).requestLocationData(LocationProviderProxy.AMapNetwork, -1, 0, this);

        //获取应用版本信息并保存到sharepreference
        PackageManager packageManager = this.getPackageManager();
        // Version code, name and package are written to preferences on every start. checkVersion
        // later sends the stored version name. If the package lookup fails, the stack trace is
        // printed and the preferences keep their previous values.
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
            PreferenceUtils.setVersionCode(packageInfo.versionCode);
            PreferenceUtils.setVersionName(packageInfo.versionName);
            PreferenceUtils.setPackageName(packageInfo.packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        DD.d(TAG, "onCreate() -> isLogined: " + isLogined);
        DD.d(TAG, "onCreate() -> lastLoginedUsername: " + lastLoginedUsername);
        DD.d(TAG, "onCreate() -> sessionId present: " + (sessionId != null));
        DD.d(TAG, "versionCode: " + PreferenceUtils.getVersionCode());
        DD.d(TAG, "versionName: " + PreferenceUtils.getVersionName());
        DD.d(TAG, "packageName: " + PreferenceUtils.getPackageName());

    }

    /**
     * 定位成功，记下用户位置
     */
    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // Only a result whose error code is 0 updates the position. A null or failed result leaves
        // the previous coordinates, so userEntity keeps whatever latitude and longitude it already
        // had.
        if (aMapLocation != null && aMapLocation.getAMapException().getErrorCode() == 0) {
            userEntity.latitude = aMapLocation.getLatitude();
            userEntity.longitude = aMapLocation.getLongitude();
        }
    }

    /**
     * These four methods are required by the listener interface and do nothing. Only the
     * AMapLocation overload above records a position.
     */
    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * 取各类消息的最后一条（附带条数）与会话消息组成最近消息列表
     * @return listRecentMessage
     */
    public static ArrayList<RecentMessageEntity> getRecentMessages() {
        // Clearing first makes each call rebuild the list from scratch, so repeated calls never
        // pile up entries. The result is this static instance itself, not a copy.
        listRecentMessages.clear();
        // Each category that has messages contributes one summary entry, built from its last
        // element, in this fixed order: system, contact, course, evaluate. Empty categories
        // contribute nothing.
        if (listSystemMessages.size() > 0) {
            SystemMessageEntity systemMsg = listSystemMessages.get(listSystemMessages.size() - 1);
            // A fresh entity is filled instead of reusing the stored one, so setting msgCount
            // below leaves the stored message unchanged.
            SystemMessageEntity sysMsgTemp = new SystemMessageEntity();
            sysMsgTemp.id = systemMsg.id;
            sysMsgTemp.owner = systemMsg.owner;
            sysMsgTemp.createTime = systemMsg.createTime;
            sysMsgTemp.updateTime = systemMsg.updateTime;
            sysMsgTemp.pic = systemMsg.pic;
            sysMsgTemp.from = systemMsg.from;
            sysMsgTemp.content = systemMsg.content;
            sysMsgTemp.time = systemMsg.time;
            // The count is the category size. Three system messages give one entry that shows the
            // third message's content with msgCount 3.
            sysMsgTemp.msgCount = listSystemMessages.size();
            sysMsgTemp.state = systemMsg.state;
            listRecentMessages.add(sysMsgTemp);
        }
        if (listContactMessages.size() > 0) {
            DD.d(TAG, "listContactMessages.size(): " + listContactMessages.size());
            ContactMessageEntity contactMsg = listContactMessages.get(listContactMessages.size() - 1);
            ContactMessageEntity contactMsgTemp = new ContactMessageEntity();
            contactMsgTemp.id = contactMsg.id;
            contactMsgTemp.owner = contactMsg.owner;
            contactMsgTemp.createTime = contactMsg.createTime;
            contactMsgTemp.updateTime = contactMsg.updateTime;
            contactMsgTemp.pic = contactMsg.pic;
            contactMsgTemp.from = contactMsg.from;
            contactMsgTemp.content = contactMsg.content;
            contactMsgTemp.time = contactMsg.time;
            contactMsgTemp.msgCount = listContactMessages.size();
            contactMsgTemp.state = contactMsg.state;
            listRecentMessages.add(contactMsgTemp);
        }
        if (listCourseMessages.size() > 0) {
            DD.d(TAG, "listCourseMessages.size(): " + listCourseMessages.size());
            CourseMessageEntity courseMsg = listCourseMessages.get(listCourseMessages.size() - 1);
            CourseMessageEntity courseMsgTemp = new CourseMessageEntity();
            courseMsgTemp.id = courseMsg.id;
            courseMsgTemp.owner = courseMsg.owner;
            courseMsgTemp.createTime = courseMsg.createTime;
            courseMsgTemp.updateTime = courseMsg.updateTime;
            courseMsgTemp.pic = courseMsg.pic;
            courseMsgTemp.from = courseMsg.from;
            courseMsgTemp.content = courseMsg.content;
            courseMsgTemp.time = courseMsg.time;
            courseMsgTemp.msgCount = listCourseMessages.size();
            courseMsgTemp.state = courseMsg.state;
            listRecentMessages.add(courseMsgTemp);
        }
        if (listEvaluateMessages.size() > 0) {
            DD.d(TAG, "listEvaluateMessages.size(): " + listEvaluateMessages.size());
            EvaluateMessageEntity evaluateMsg = listEvaluateMessages.get(listEvaluateMessages.size() - 1);
            EvaluateMessageEntity evaluateMsgTemp = new EvaluateMessageEntity();
            evaluateMsgTemp.id = evaluateMsg.id;
            evaluateMsgTemp.owner = evaluateMsg.owner;
            evaluateMsgTemp.createTime = evaluateMsg.createTime;
            evaluateMsgTemp.updateTime = evaluateMsg.updateTime;
            evaluateMsgTemp.pic = evaluateMsg.pic;
            evaluateMsgTemp.from = evaluateMsg.from;
            evaluateMsgTemp.content = evaluateMsg.content;
            evaluateMsgTemp.time = evaluateMsg.time;
            evaluateMsgTemp.msgCount = listEvaluateMessages.size();
            evaluateMsgTemp.state = evaluateMsg.state;
            listRecentMessages.add(evaluateMsgTemp);
        }
        // Conversation messages are appended whole, after the four summaries, without summarizing
        // or counting.
        listRecentMessages.addAll(listConversationMessages);
        DD.printMsgCnt("MyApplication");
        // Example: 2 contact messages, no system, course or evaluate messages, and 4 conversation
        // messages give 5 entries: one contact summary with msgCount 2, then the 4 conversations.
        return listRecentMessages;
    }

    public static ArrayList<ContactEntity> getContacts() {
        return null;
    }

    /**
     * 退出登录
     * @param context
     */
    public static void logout(Context context) {
        DD.d(TAG, "logout()");
        // The login screen is started first. The state reset below still runs in this same call.
        Intent intent = new Intent(context, LoginActivity.class);
        context.startActivity(intent);
        // The value written to preferences is read straight back into the static field, so memory
        // and storage hold the same value. sessionId becomes whatever the preferences return for a
        // null session.
        PreferenceUtils.setIsLogined(false);
        isLogined = PreferenceUtils.getIsLogined();
        PreferenceUtils.setSessionId(null);
        sessionId = PreferenceUtils.getSessionId();
        DD.d(TAG, "handlerData -> logout success -> isLogined: " + isLogined + ", sessionid: " + sessionId);
        // Message, group, friend and blacklist lists are emptied. The four course lists, their
        // oldest times and listPubEvent are left as they are.
        listSystemMessages.clear();
        listContactMessages.clear();
        listCourseMessages.clear();
        listEvaluateMessages.clear();
        listConversationMessages.clear();
        listRecentMessages.clear();
        listGroups.clear();
        listFriends.clear();
        listBlacklists.clear();
        // A blank user replaces the profile, phone and password. The coordinates are copied over
        // so the offline course queries still send a position without a new location fix.
        UserEntity located = userEntity;
        userEntity = new UserEntity();
        //保留定位得到的位置
        userEntity.latitude = located.latitude;
        userEntity.longitude = located.longitude;
        // The chat SDK logout reports back asynchronously, and each callback only logs. The local
        // state above is already reset whatever the outcome.
        EMChatManager.getInstance().logout(new EMCallBack() {
            @Override
            public void onSuccess() {
                DD.d(TAG, "logout->onSuccess()");
            }
            @Override
            public void onError(int code, String message) {
                DD.d(TAG, "logout->onError(), code: " + code + " message: " + message);
            }
            @Override
            public void onProgress(int progress, String status) {
                DD.d(TAG, "logout->onProgress()");

            }
        });
    }

    /**
     * Shorthand for a load with no follow-up action.
     */
    public static void loadMessageData() {
        loadMessageData(null);
    }

    /**
     * 从数据库读取消息和联系人数据
     * @param then 读完后在同一线程执行, 可为null
     */
    public static void loadMessageData(final Runnable then) {
        // Reads every stored message category plus groups, friends and the blacklist, then
        // rebuilds the recent list. Each list field is reassigned with what the DAO returns.
        DD.d(TAG, "loadUserData()");
        DD.d(TAG, "isLogined: " + isLogined);
        // When not logged in, nothing is loaded and then is never run, so a caller must not rely
        // on its callback in that case.
        if (!isLogined) {
            return;
        }
        // All database reads and the rebuild happen inside the runnable given to
        // ThreadUtils.execute, so this method returns before the lists are replaced.
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                // The finally block runs then even when one of the loads throws. The exception
                // still leaves run afterwards, and the lists after the failing load keep their old
                // values.
                try {
                listSystemMessages = DBHelper.getInstance(context).getSystemMessageDao().loadSystemMessages();
                DD.d(TAG, "listSystemMessage.size: " + listSystemMessages.size());
                listContactMessages = DBHelper.getInstance(context).getContactMessageDao().loadContactMessages();
                DD.d(TAG, "listContactMessages.size: " + listContactMessages.size());
                listCourseMessages = DBHelper.getInstance(context).getCourseMessageDao().loadCourseMessages();
                DD.d(TAG, "listCourseMessages.size: " + listCourseMessages.size());
                listEvaluateMessages = DBHelper.getInstance(context).getEvaluateMessageDao().loadEvaluateMessages();
                DD.d(TAG, "listEvaluateMessages.size: " + listEvaluateMessages.size());
                listConversationMessages = DBHelper.getInstance(context).getConversationMessageDao().loadConversationMessages();
                DD.d(TAG, "listConversationMessages.size: " + listConversationMessages.size());
                DD.printMsgCnt("MyApplication");
                // Groups, friends and blacklist are loaded after the message categories. None of
                // them takes part in the recent list.
                listGroups = DBHelper.getInstance(context).getGroupDao().loadGroups();
                DD.d(TAG, "listGroups.size: " + listGroups.size());
                listFriends = DBHelper.getInstance(context).getFriendDao().loadFriends();
                DD.d(TAG, "listFriends.size: " + listFriends.size());
                listBlacklists = DBHelper.getInstance(context).getBlacklistDao().loadBlacklists();
                DD.d(TAG, "listBlacklists.size: " + listBlacklists.size());


                DD.d(TAG, "listRecentMessages.size: " + listRecentMessages.size());
                DD.d(TAG, "listContactMessage.size: " + listContactMessages.size());

                // Must come after all four category lists and the conversation list are replaced,
                // or the summaries would reflect the old data. getRecentMessages returns this same
                // field, so the assignment keeps the reference unchanged.
                listRecentMessages = MyApplication.getRecentMessages();

                DD.d(TAG, "listContactMessage.size: " + listContactMessages.size());
                DD.d(TAG, "listRecentMessages.size: " + listRecentMessages.size());
                } finally {
                    // Runs on the same thread as the loads, after them.
                    if (then != null) {
                        then.run();
                    }
                }
            }
        });
    }

    public static void loadUserData() {
        DD.d(TAG, "loadUserData()");
        // The current object is kept only to carry its coordinates onto the loaded user, because
        // the DAO result replaces userEntity entirely.
        UserEntity located = userEntity;
        userEntity = DBHelper.getInstance(context).getUserDataDao().loadUserData();
        //保留定位得到的位置
        userEntity.latitude = located.latitude;
        userEntity.longitude = located.longitude;
    }

    /**
     * 刷新推荐课程card所需数据
     */
    public static void refreshTCourseOnData(final int perPageCount, final long lastUpdateTime) {
        // Fetches one page of recommended online courses. lastUpdateTime 0 means merge the newest
        // items at the top. Any other value is sent as t_changetime and the returned page is
        // appended. The outcome goes to MainActivity.handler, and isFetchingCourseTOnData is
        // cleared on every path.
        DD.d(TAG, "refreshTCourseOnData()");
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                // With no connection, no request is made and RESULT_CODE_NETWORK_ERROR is sent
                // instead.
                if (CommonUtils.isNetWorkConnected(context)) {
                    DD.d(TAG, "is network connected");
                    ObjectNode params = HttpUtils.generateObjectNode();
                    // Both values are sent as text query parameters. per_page is the page size and
                    // t_changetime is the boundary time chosen by the caller.
                    params.put("per_page", String.valueOf(perPageCount));
                    params.put("t_changetime", String.valueOf(lastUpdateTime));
                    URL url = HttpUtils.generateUrlWithParams(Constant.SCHEMA_HTTPS, "api.server.example", Constant.PORT, Constant.PATH_REFRESH_T_ON, params);
                    String method = "GET";
                    ObjectNode result = HttpUtils.sendHttpRequest(url, null, null, method);
                    DD.d(TAG, "MyApplication.refreshTCourseOnData() -> result: " + result);

                    // Success needs a non-null result whose OnlineList node has non-empty text.
                    // Anything else falls through to RESULT_CODE_FAIL below.
                    if (result != null) {
                        JsonNode onlineList = result.path("OnlineList");
                        if (!TextUtils.isEmpty(onlineList.toString())) {
                            ArrayList<TCourseOnlineEntity> listTOnTempEntity = new ArrayList<TCourseOnlineEntity>();
                            for (int i = 0; i < onlineList.size(); i++) {
                                JsonNode courseNode = onlineList.get(i);
                                DD.d(TAG, "MyAplication.refreshTCourseOnData() -> for.i: " + i);
                                TCourseOnlineEntity tCourseOnlineEntity = new TCourseOnlineEntity();
                                // Each array element is mapped field by field with Jackson's as*
                                // accessors, so a missing key gives 0, 0.0 or empty text instead
                                // of failing.
                                tCourseOnlineEntity.publisherId = courseNode.path("t_publisher_id").asInt();
                                tCourseOnlineEntity.courseId = courseNode.path("t_course_id").asInt();
                                tCourseOnlineEntity.courseType = courseNode.path("t_course_type").asInt();
                                tCourseOnlineEntity.tag = courseNode.path("t_tag").asText();
                                tCourseOnlineEntity.title = courseNode.path("t_title").asText();
                                tCourseOnlineEntity.beginTime = courseNode.path("t_begin_time").asLong();
                                tCourseOnlineEntity.endTime = courseNode.path("t_end_time").asLong();
                                tCourseOnlineEntity.personLimit = courseNode.path("t_per_limit").asInt();
                                tCourseOnlineEntity.costType = courseNode.path("t_cost_type").asInt();
                                tCourseOnlineEntity.price = courseNode.path("t_price").asDouble();
                                tCourseOnlineEntity.isOnline = courseNode.path("t_is_online").asInt();
                                tCourseOnlineEntity.headportrait = courseNode.path("u_face_pic").asText();
                                tCourseOnlineEntity.readCount = courseNode.path("t_read").asInt();
                                tCourseOnlineEntity.commentCount = courseNode.path("t_comment").asInt();
                                // Unlike the other three course types, the creation time here
                                // comes from t_release_time. It drives oldestTOnUpdateTime.
                                tCourseOnlineEntity.createTime = courseNode.path("t_release_time").asLong();
                                tCourseOnlineEntity.applied = courseNode.path("t_Applied").asInt();
                                DD.d(TAG, "refreshTCourseOnData() -> entity.createTime: " + tCourseOnlineEntity.createTime);
                                listTOnTempEntity.add(tCourseOnlineEntity);
                            }
                            // With 0, items already shown are updated in place and unseen ones are
                            // inserted at the front. Otherwise the page is appended at the end.
                            if (lastUpdateTime == 0) {
                                // Walking the page backwards while inserting at index 0 keeps
                                // server order. Page [A,B,C] and list [X] give [C,X], then
                                // [B,C,X], then [A,B,C,X].
                                for (int i = listTOnTempEntity.size() - 1; i >= 0; i--) {
                                    TCourseOnlineEntity entity = listTOnTempEntity.get(i);
                                    boolean found = false;
                                    // Every element with the same courseId is replaced, and sizej
                                    // stays valid because set does not change the size.
                                    for(int j = 0, sizej = listTOnEntity.size(); j < sizej; j++){
                                        if(entity.courseId == listTOnEntity.get(j).courseId){
                                            found = true;
                                            // The replacement keeps the old headportrait, so a
                                            // known course keeps its earlier picture and only its
                                            // other fields change. Example: list [B,X] and page
                                            // [A,B] give [A,B',X], where B' carries B's old
                                            // picture.
                                            String headportrait = listTOnEntity.get(j).headportrait;
                                            listTOnEntity.set(j, entity);
                                            listTOnEntity.get(j).headportrait = headportrait;
                                        }
                                    }
                                    if(!found){
                                        listTOnEntity.add(0, entity);
                                    }
                                }
                            } else {
                                // A later page is appended in server order without a courseId
                                // check.
                                for (int i = 0, sizei = listTOnTempEntity.size(); i < sizei; i++) {
                                    listTOnEntity.add(listTOnTempEntity.get(i));
                                }
                            }

                            // The minimum covers the whole list, not just the new page.
                            // createTimes 500, 300 and 400 give 300.
                            oldestTOnUpdateTime = getOldestTOnUpdateTime(listTOnEntity);
                            // The success code is sent, the flag cleared, and return skips the
                            // failure message below.
                            MainActivity.handler.sendEmptyMessage(MainActivity.REQUEST_DATA_SUCCESS_T_ON);
                            MainActivity.isFetchingCourseTOnData = false;
                            return;
                        }
                    }
                    // Reached when the result is null or OnlineList is empty.
                    MainActivity.handler.sendEmptyMessage(MainActivity.RESULT_CODE_FAIL);
                    MainActivity.isFetchingCourseTOnData = false;
                } else {
                    DD.d(TAG, "is not network connected");
                    MainActivity.handler.sendEmptyMessage(MainActivity.RESULT_CODE_NETWORK_ERROR);
                    MainActivity.isFetchingCourseTOnData = false;
                }
            }
        });
    }

    /**
     *  刷新线下推荐课程card数据
     */
    public static void refreshTCourseOffData(final int perPageCount, final long lastUpdateTime) {
        // Same flow as the online refresh, for offline courses. The request also carries the
        // user's coordinates, and the items have an address, a remark and a distance.
        DD.d(TAG, "refreshTCourseOffData()");
        ThreadUtils.execute(new Runnable() {
                                @Override
                                public void run() {
                                    if (CommonUtils.isNetWorkConnected(context)) {
                                        DD.d(TAG, "is network connected");
                                        ObjectNode params = HttpUtils.generateObjectNode();
                                        params.put("per_page", String.valueOf(perPageCount));
                                        params.put("t_changetime", String.valueOf(lastUpdateTime + ""));
                                        // t_user_x takes the latitude and t_user_y the longitude,
                                        // read from userEntity as they are when the request is
                                        // built. Before any location fix, these are the UserEntity
                                        // defaults.
                                        params.put("t_user_x", String.valueOf(userEntity.latitude));
                                        params.put("t_user_y", String.valueOf(userEntity.longitude));
                                        params.put("t_distance", String.valueOf("0"));

                                        URL url = HttpUtils.generateUrlWithParams(Constant.SCHEMA_HTTPS, "api.server.example", Constant.PORT, Constant.PATH_REFRESH_T_OFF, params);
                                        String method = "GET";
                                        ObjectNode result = HttpUtils.sendHttpRequest(url, null, null, method);
                                        DD.d(TAG, "result: " + result);

                                        if (result != null) {
                                            // The list is read from OfflineList, and the same
                                            // non-empty-text rule decides success.
                                            JsonNode offlineList = result.path("OfflineList");
                                            if (!TextUtils.isEmpty(offlineList.toString())) {
                                                ArrayList<TCourseOfflineEntity> listTOffTempEntity = new ArrayList<TCourseOfflineEntity>();
                                                for (int i = 0; i < offlineList.size(); i++) {
                                                    JsonNode courseNode = offlineList.get(i);
                                                    TCourseOfflineEntity tCourseOffEntity = new TCourseOfflineEntity();
                                                    tCourseOffEntity.publisherId = courseNode.path("t_publisher_id").asInt();
                                                    tCourseOffEntity.address = courseNode.path("t_address").asText();
                                                    tCourseOffEntity.remark = courseNode.path("t_remark").asText();
                                                    tCourseOffEntity.courseId = courseNode.path("t_course_id").asInt();
                                                    tCourseOffEntity.courseType = courseNode.path("t_course_type").asInt();
                                                    tCourseOffEntity.tag = courseNode.path("t_tag").asText();
                                                    tCourseOffEntity.title = courseNode.path("t_title").asText();
                                                    tCourseOffEntity.beginTime = courseNode.path("t_begin_time").asLong();
                                                    tCourseOffEntity.endTime = courseNode.path("t_end_time").asLong();
                                                    tCourseOffEntity.personLimit = courseNode.path("t_per_limit").asInt();
                                                    tCourseOffEntity.costType = courseNode.path("t_cost_type").asInt();
                                                    tCourseOffEntity.price = courseNode.path("t_price").asDouble();
                                                    tCourseOffEntity.isOnline = courseNode.path("t_is_online").asInt();
                                                    tCourseOffEntity.headportrait = courseNode.path("u_face_pic").asText();
                                                    DD.d(TAG, tCourseOffEntity.headportrait + "entity.headportrait");
                                                    // The creation time comes from systemTime here, not
                                                    // from t_release_time as in the online refresh.
                                                    tCourseOffEntity.createTime = courseNode.path("systemTime").asLong();
                                                    tCourseOffEntity.readCount = courseNode.path("t_read").asInt();
                                                    tCourseOffEntity.commentCount = courseNode.path("t_comment").asInt();
                                                    tCourseOffEntity.distance = courseNode.path("t_distance").asDouble();
                                                    listTOffTempEntity.add(tCourseOffEntity);
                                                }
                                                // The same backward merge by courseId as the online
                                                // list, keeping each known course's headportrait and
                                                // inserting unseen ones at the front.
                                                if (lastUpdateTime == 0) {
                                                    for (int i = listTOffTempEntity.size() - 1; i >= 0; i--) {
                                                        TCourseOfflineEntity entity = listTOffTempEntity.get(i);
                                                        boolean found = false;
                                                        for(int j = 0, sizej = listTOffEntity.size(); j < sizej; j++){
                                                            if(entity.courseId == listTOffEntity.get(j).courseId){
                                                                found = true;
                                                                String headportrait = listTOffEntity.get(j).headportrait;
                                                                listTOffEntity.set(j, entity);
                                                                listTOffEntity.get(j).headportrait = headportrait;
                                                            }
                                                        }
                                                        if(!found){
                                                            listTOffEntity.add(0, entity);
                                                        }
                                                    }
                                                } else {
                                                    // Pages are appended in server order without a
                                                    // courseId check.
                                                    for (int i = 0, size = listTOffTempEntity.size(); i < size; i++) {
                                                        TCourseOfflineEntity entity = listTOffTempEntity.get(i);
                                                        listTOffEntity.add(entity);
                                                    }
                                                }
                                                // Recomputed over the whole list. An empty list
                                                // gives 0.
                                                oldestTOffUpdateTime = getOldestTOffUpdateTime(listTOffEntity);
                                                MainActivity.handler.sendEmptyMessage(MainActivity.REQUEST_DATA_SUCCESS_T_OFF);
                                                MainActivity.isFetchingCourseTOffData = false;
                                                return;
                                            }
                                        }
                                        // Any failure to read a list ends in RESULT_CODE_FAIL, and
                                        // the flag is cleared so another fetch can start.
                                        MainActivity.handler.sendEmptyMessage(MainActivity.RESULT_CODE_FAIL);
                                        MainActivity.isFetchingCourseTOffData = false;
                                    } else {
                                        DD.d(TAG, "is not network connected");
                                        MainActivity.handler.sendEmptyMessage(MainActivity.RESULT_CODE_NETWORK_ERROR);
                                        MainActivity.isFetchingCourseTOffData = false;
                                    }
                                }
                            }
        );
    }

    /**
     *  刷新线上模式课程card数据
     */
    public static void refreshLCourseOnData(final int perPageCount, final long lastUpdateTime) {
        // Refreshes the L online course list with the same parameters, merge rule and message flow
        // as refreshTCourseOnData. Only the path, the mapped fields and the success code differ.
        DD.d(TAG, "refreshLCourseOnData()");
        ThreadUtils.execute(new Runnable() {
                                @Override
                                public void run() {
                                    if (CommonUtils.isNetWorkConnected(context)) {
                                        DD.d(TAG, "is network connected");
                                        ObjectNode params = HttpUtils.generateObjectNode();
                                        params.put("per_page", String.valueOf(perPageCount));
                                        params.put("t_changetime", String.valueOf(lastUpdateTime + ""));

                                        URL url = HttpUtils.generateUrlWithParams(Constant.SCHEMA_HTTPS, "api.server.example", Constant.PORT, Constant.PATH_REFRESH_L_ON, params);
                                        String method = "GET";
                                        ObjectNode result = HttpUtils.sendHttpRequest(url, null, null, method);

                                        DD.d(TAG, "result: " + result);

                                        if (result != null) {
                                            // The list key is OnlineList, as in the T online
                                            // refresh.
                                            JsonNode onlineList = result.path("OnlineList");
                                            if (!TextUtils.isEmpty(onlineList.toString())) {
                                                ArrayList<LCourseOnlineEntity> listLOnTempEntity = new ArrayList<LCourseOnlineEntity>();
                                                for (int i = 0; i < onlineList.size(); i++) {
                                                    JsonNode courseNode = onlineList.get(i);
                                                    DD.d(TAG, "i====================: " + i);
                                                    LCourseOnlineEntity entity = new LCourseOnlineEntity();
                                                    entity.publisherId = courseNode.path("t_publisher_id").asInt();
                                                    // t_content is mapped here. There are no begin or
                                                    // end times, and the creation time comes from
                                                    // systemTime.
                                                    entity.content = courseNode.path("t_content").asText();
                                                    entity.courseId = courseNode.path("t_course_id").asInt();
                                                    entity.courseType = courseNode.path("t_course_type").asInt();
                                                    entity.tag = courseNode.path("t_tag").asText();
                                                    entity.title = courseNode.path("t_title").asText();
                                                    entity.costType = courseNode.path("t_cost_type").asInt();
                                                    entity.price = courseNode.path("t_price").asDouble();
                                                    entity.isOnline = courseNode.path("t_is_online").asInt();
                                                    entity.headportrait = courseNode.path("u_face_pic").asText();
                                                    entity.createTime = courseNode.path("systemTime").asLong();
                                                    entity.readCount = courseNode.path("t_read").asInt();
                                                    entity.commentCount = courseNode.path("t_comment").asInt();
                                                    listLOnTempEntity.add(entity);
                                                }
                                                // The same backward merge by courseId for
                                                // lastUpdateTime 0, and a plain append otherwise.
                                                if (lastUpdateTime == 0) {
                                                    for (int i = listLOnTempEntity.size() - 1; i >= 0; i--) {
                                                        LCourseOnlineEntity entity = listLOnTempEntity.get(i);
                                                        boolean found = false;
                                                        for(int j = 0, sizej = listLOnEntity.size(); j < sizej; j++){
                                                            if(entity.courseId == listLOnEntity.get(j).courseId){
                                                                found = true;
                                                                String headportrait = listLOnEntity.get(j).headportrait;
                                                                listLOnEntity.set(j, entity);
                                                                listLOnEntity.get(j).headportrait = headportrait;
                                                            }
                                                        }
                                                        if(!found){
                                                            listLOnEntity.add(0, entity);
                                                        }
                                                    }
                                                } else {
                                                    for (int i = 0, size = listLOnTempEntity.size(); i < size; i++) {
                                                        listLOnEntity.add(listLOnTempEntity.get(i));
                                                    }
                                                }
                                                // Recomputed over the whole list. An empty list
                                                // gives 0.
                                                oldestLOnUpdateTime = getOldestLOnUpdateTime(listLOnEntity);
                                                MainActivity.handler.sendEmptyMessage(MainActivity.REQUEST_DATA_SUCCESS_L_ON);
                                                MainActivity.isFetchingCourseLOnData = false;
                                                return;
                                            }
                                        }
                                        MainActivity.handler.sendEmptyMessage(MainActivity.RESULT_CODE_FAIL);
                                        MainActivity.isFetchingCourseLOnData = false;
                                    } else {
                                        DD.d(TAG, "is not network connected");
                                        MainActivity.handler.sendEmptyMessage(MainActivity.RESULT_CODE_NETWORK_ERROR);
                                        MainActivity.isFetchingCourseLOnData = false;
                                    }
                                }
                            }
        );
    }

    /**
     *  刷新线下模式课程card数据
     */
    public static void refreshLCourseOffData(final int perPageCount, final long lastUpdateTime) {
        // Refreshes the L offline course list. It sends the same coordinate parameters as
        // refreshTCourseOffData and merges the same way, then signals REQUEST_DATA_SUCCESS_L_OFF,
        // RESULT_CODE_FAIL or RESULT_CODE_NETWORK_ERROR.
        DD.d(TAG, "refreshLCourseOffData()");
        ThreadUtils.execute(new Runnable() {
                                @Override
                                public void run() {
                                    if (CommonUtils.isNetWorkConnected(context)) {
                                        DD.d(TAG, "is network connected");
                                        ObjectNode params = HttpUtils.generateObjectNode();
                                        params.put("per_page", String.valueOf(perPageCount + ""));
                                        params.put("t_changetime", String.valueOf(lastUpdateTime));
                                        // The coordinates are taken from userEntity when the
                                        // runnable runs, not when the method is called.
                                        params.put("t_user_x", String.valueOf(userEntity.latitude));
                                        params.put("t_user_y", String.valueOf(userEntity.longitude));
                                        params.put("t_distance", String.valueOf("0"));

                                        URL url = HttpUtils.generateUrlWithParams(Constant.SCHEMA_HTTPS, "api.server.example", Constant.PORT, Constant.PATH_REFRESH_L_OFF, params);
                                        String method = "GET";
                                        ObjectNode result = HttpUtils.sendHttpRequest(url, null, null, method);

                                        DD.d(TAG, "result: " + result);

                                        if (result != null) {
                                            // The list is read from OfflineList. Each item also
                                            // carries an address and a server-computed distance.
                                            JsonNode offlineList = result.path("OfflineList");
                                            if (!TextUtils.isEmpty(offlineList.toString())) {
                                                ArrayList<LCourseOfflineEntity> listLOffTempEntity = new ArrayList<LCourseOfflineEntity>();
                                                for (int i = 0; i < offlineList.size(); i++) {
                                                    JsonNode courseNode = offlineList.get(i);
                                                    DD.d(TAG, "i====================: " + i);
                                                    LCourseOfflineEntity entity = new LCourseOfflineEntity();
                                                    entity.publisherId = courseNode.path("t_publisher_id").asInt();
                                                    entity.courseId = courseNode.path("t_course_id").asInt();
                                                    entity.address = courseNode.path("t_address").asText();
                                                    entity.courseType = courseNode.path("t_course_type").asInt();
                                                    entity.tag = courseNode.path("t_tag").asText();
                                                    entity.title = courseNode.path("t_title").asText();
                                                    entity.costType = courseNode.path("t_cost_type").asInt();
                                                    entity.price = courseNode.path("t_price").asDouble();
                                                    entity.isOnline = courseNode.path("t_is_online").asInt();
                                                    entity.headportrait = courseNode.path("u_face_pic").asText();
                                                    entity.createTime = courseNode.path("systemTime").asLong();
                                                    entity.readCount = courseNode.path("t_read").asInt();
                                                    entity.distance = courseNode.path("t_distance").asDouble();
                                                    entity.commentCount = courseNode.path("t_comment").asInt();
                                                    listLOffTempEntity.add(entity);
                                                }
                                                // Known courseIds are updated in place with their
                                                // old headportrait kept. New ones go to the front in
                                                // server order, and later pages are appended.
                                                if (lastUpdateTime == 0) {
                                                    for (int i = listLOffTempEntity.size() - 1; i >= 0; i--) {
                                                        LCourseOfflineEntity entity = listLOffTempEntity.get(i);
                                                        boolean found = false;
                                                        for(int j = 0, sizej = listLOffEntity.size(); j < sizej; j++){
                                                            if(entity.courseId == listLOffEntity.get(j).courseId){
                                                                found = true;
                                                                String headportrait = listLOffEntity.get(j).headportrait;
                                                                listLOffEntity.set(j, entity);
                                                                listLOffEntity.get(j).headportrait = headportrait;
                                                            }
                                                        }
                                                        if(!found){
                                                            listLOffEntity.add(0, entity);
                                                        }
                                                    }
                                                } else {
                                                    for (int i = 0, size = listLOffTempEntity.size(); i < size; i++) {
                                                        listLOffEntity.add(listLOffTempEntity.get(i));
                                                    }
                                                }
                                                // Recomputed over the whole list. An empty list
                                                // gives 0.
                                                oldestLOffUpdateTime = getOldestLOffUpdateTime(listLOffEntity);
                                                MainActivity.handler.sendEmptyMessage(MainActivity.REQUEST_DATA_SUCCESS_L_OFF);
                                                return;
                                            }
                                        }
                                        MainActivity.handler.sendEmptyMessage(MainActivity.RESULT_CODE_FAIL);
                                    } else {
                                        DD.d(TAG, "is not network connected");
                                        MainActivity.handler.sendEmptyMessage(MainActivity.RESULT_CODE_NETWORK_ERROR);
                                    }
                                }
                            }
        );
    }

    /**
     * 从服务器加载联系人和群组数据
     */
    public static void loadContactDataFromServer() {
        // Everything after the group fetch runs inside the chat SDK's success callback, so the
        // blacklist and friend lookups below happen in sequence there.
        DD.d(TAG, "loadContactDataFromServer()");

        // Groups come from the chat SDK asynchronously. On error, none of the three lists changes
        // and only LOAD_CONTACT_DATA_FAIL is sent.
        EMGroupManager.getInstance().asyncGetGroupsFromServer(new EMValueCallBack<List<EMGroup>>() {
            @Override
            public void onSuccess(List<EMGroup> listEMGroups) {
                DD.d(TAG, "onSuccess()");
                int sizeEMGroup = listEMGroups.size();
                DD.d(TAG, "listGroups.size: " + sizeEMGroup);
                ArrayList<GroupEntity> listTempGroups = new ArrayList<GroupEntity>();
                for (int i = 0; i < sizeEMGroup; i++) {
                    EMGroup group = listEMGroups.get(i);
                    GroupEntity entityTemp = new GroupEntity();
                    // The display name and exGroupName both take the group name reported by the
                    // SDK.
                    entityTemp.name = group.getGroupName();
                    entityTemp.exOwner = group.getOwner();
                    entityTemp.exGroupId = group.getGroupId();
                    entityTemp.exGroupName = group.getGroupName();
                    entityTemp.exDescription = group.getDescription();
                    entityTemp.exAffiliationCount = group.getAffiliationsCount();
                    DD.d(TAG, "MEMBER: " + group.getMembers().size());

                    listTempGroups.add(entityTemp);
                }
                // The group list is replaced whole and then saved through the group DAO's saveAll.
                listGroups = listTempGroups;

                DBHelper.getInstance(context).getGroupDao().saveAll(listGroups);

                //获取黑名单列表
                List<String> listBlacklistUserNames = null;
                // If the server blacklist cannot be read, the error is printed and the list stays
                // null. listBlacklists then keeps its earlier contents, and those are what filter
                // friends below.
                try {
                    listBlacklistUserNames = EMContactManager.getInstance().getBlackListUsernamesFromServer();
                } catch (EaseMobException e) {
                    e.printStackTrace();
                }
                if (listBlacklistUserNames != null) {
                    int sizeBlacklist = listBlacklistUserNames.size();
                    ArrayList<BlacklistEntity> listUserBlack = new ArrayList<BlacklistEntity>();
                    // Each blacklisted name is sent as u_phone to a lookup request, one request at
                    // a time. A list of n names makes n requests.
                    for (int i = 0; i < sizeBlacklist; i++) {
                        DD.d(TAG, "loadContactDataFromServer() -> listblack " + i);
                        ObjectNode params = HttpUtils.generateObjectNode();
                        params.put("u_phone", listBlacklistUserNames.get(i));
                        URL url = HttpUtils.generateUrlWithParams(Constant.SCHEMA_HTTPS, "api.server.example", Constant.PORT, Constant.PATH_FINDPHONE, params);
                        String method = "GET";
                        ObjectNode result = HttpUtils.sendHttpRequest(url, null, null, method);
                        DD.d(TAG, "result: " + result);
                        int status = result.path("status").asInt();
                        // Names whose lookup returns RESULT_CODE_FAIL are dropped, so the saved
                        // blacklist can be shorter than the server's.
                        if (status != Constant.RESULT_CODE_FAIL) {
                            BlacklistEntity blacklistEntity = new BlacklistEntity();
                            // The profile fields are read from the node under the key nikename,
                            // spelled as the response uses it.
                            JsonNode userNode = result.path("nikename");
                            blacklistEntity.pic = userNode.path("u_face_pic").asText();
                            blacklistEntity.name = userNode.path("u_nickname").asText();
                            blacklistEntity.content = userNode.path("u_signature").asText();
                            blacklistEntity.exUsername = listBlacklistUserNames.get(i);
                            blacklistEntity.exNickname = userNode.path("u_nickname").asText();
                            listUserBlack.add(blacklistEntity);
                        }
                    }
                    // Replaced and saved before the friend pass, because the friend filter below
                    // reads listBlacklists.
                    listBlacklists = listUserBlack;
                    DBHelper.getInstance(context).getBlacklistDao().saveAll(listBlacklists);
                }

                //获取好友名单
                List<String> listFriendUserNames = null;
                // The friend usernames come from the chat SDK. On failure, the error is printed
                // and listFriends keeps its earlier contents.
                try {
                    listFriendUserNames = EMContactManager.getInstance().getContactUserNames();
                } catch (EaseMobException e) {
                    e.printStackTrace();
                }
                if (listFriendUserNames != null) {
                    int sizeFriend = listFriendUserNames.size();
                    ArrayList<FriendEntity> listFriend = new ArrayList<FriendEntity>();
                    for (int i = 0; i < sizeFriend; i++) {
                        String userNameFriend = listFriendUserNames.get(i);
                        boolean is_in_black_list = false;
                        // A friend who is on the blacklist is skipped without a request. Friends
                        // [a,b,c] with blacklist [b] give lookups for a and c only.
                        for(int j = 0, sizeBlacklist = listBlacklists.size(); j < sizeBlacklist; j++){
                            if(userNameFriend.equals(listBlacklists.get(j).exUsername)){
                                is_in_black_list = true;
                                break;
                            }
                        }
                        // Remaining friends go through the same phone lookup as the blacklist. A
                        // RESULT_CODE_FAIL status drops the friend.
                        if(!is_in_black_list){
                            ObjectNode params = HttpUtils.generateObjectNode();
                            params.put("u_phone", listFriendUserNames.get(i));
                            URL url = HttpUtils.generateUrlWithParams(Constant.SCHEMA_HTTPS, "api.server.example", Constant.PORT, Constant.PATH_FINDPHONE, params);
                            String method = "GET";
                            ObjectNode result = HttpUtils.sendHttpRequest(url, null, null, method);
                            DD.d(TAG, "result: " + result);
                            int status = result.path("status").asInt();
                            if (status != Constant.RESULT_CODE_FAIL) {
                                FriendEntity friendEntity = new FriendEntity();
                                JsonNode userNode = result.path("nikename");
                                friendEntity.pic = userNode.path("u_face_pic").asText();
                                friendEntity.name = userNode.path("u_nickname").asText();
                                friendEntity.content = userNode.path("u_signature").asText();
                                friendEntity.exUsername = listFriendUserNames.get(i);
                                friendEntity.exNickname = userNode.path("u_nickname").asText();
                                listFriend.add(friendEntity);
                            }
                        }
                    }
                    // The friend list is replaced whole and then saved through the friend DAO's
                    // saveAll.
                    listFriends = listFriend;
                    DBHelper.getInstance(context).getFriendDao().saveAll(listFriends);
                }
                for(int i = 0, sizeFriend = listFriends.size(); i < sizeFriend; i++){
                    DD.d(TAG, "friend " + i + ": " + listFriends.get(i).exUsername);
                }
                for(int i = 0, sizeBlacklist = listBlacklists.size(); i < sizeBlacklist; i++){
                    DD.d(TAG, "black " + i + ": " + listBlacklists.get(i).exUsername);
                }

                // Success is signalled once groups were fetched, even if the blacklist or friend
                // pass failed and kept old data.
                MainActivity.handler.sendEmptyMessage(MainActivity.LOAD_CONTACT_DATA_SUCCESS);
                MainActivity.isFetchingMessageData = false;
            }
            @Override
            public void onError(int error, String errorMsg) {
                DD.d(TAG, "onError() -> error: " + error + ", errorMsg: " + errorMsg);
                MainActivity.handler.sendEmptyMessage(MainActivity.LOAD_CONTACT_DATA_FAIL);
                MainActivity.isFetchingMessageData = false;
            }
        });
    }

    /**
     * 加载服务器个人资料数据
     */
    public static void loadPersonalData() {
        // Fetches the logged-in user's profile with the current sessionId and writes it into the
        // existing userEntity. Because the object is updated rather than replaced, the
        // coordinates, phone, area code and password stay.
        DD.d(TAG, "loadPersonalData()");
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                if (CommonUtils.isNetWorkConnected(context)) {
                    DD.d(TAG, "is network connected");
                    ObjectNode params = HttpUtils.generateObjectNode();
                    // The static sessionId is read when the runnable runs, so a logout in between
                    // sends the value logout stored.
                    params.put("sessionid", sessionId);
                    URL url = HttpUtils.generateUrlWithParams(Constant.SCHEMA_HTTPS, "api.server.example", Constant.PORT, Constant.PATH_LOAD_USER, params);
                    String method = "GET";
                    ObjectNode result = HttpUtils.sendHttpRequest(url, null, null, method);
                    DD.d(TAG, "loadPersonalData() -> result: " + result);
                    JsonNode userInfoNode = result.path("UserInfo");
                    // An empty UserInfo text counts as failure and sends LOAD_USER_DATA_FAIL
                    // without touching userEntity.
                    if (!userInfoNode.toString().equals("")) {
                        userEntity.nickname = userInfoNode.path("u_nickname").asText();
                        userEntity.sex = userInfoNode.path("u_sex").asText();
                        userEntity.facepic = userInfoNode.path("u_face_pic").asText();
                        userEntity.constellation = userInfoNode.path("u_constellation").asText();
                        userEntity.background = userInfoNode.path("u_background").asText();
                        // The server age is used only when born is 0. Any other born value
                        // replaces it with an age computed by getAge.
                        userEntity.age = userInfoNode.path("u_age").asInt();
                        userEntity.signature = userInfoNode.path("u_signature").asText();
                        userEntity.born = userInfoNode.path("u_born").asLong();
                        if(userEntity.born != 0){
                            userEntity.age = getAge(userEntity.born);
                        }
                        DD.d(TAG, "loadPersonalData() -> getAge() -> userEntity.age: " + userEntity.age);
                        /**
                         * 存入数据库
                         */
                        DBHelper.getInstance(context).getUserDataDao().saveUserData(userEntity);
                        // Sent after the updated user has been written to the database.
                        MainActivity.handler.sendEmptyMessage(MainActivity.LOAD_USER_DATA_SUCCESS);
                    } else {
                        MainActivity.handler.sendEmptyMessage(MainActivity.LOAD_USER_DATA_FAIL);
                    }
                } else {
                    DD.d(TAG, "is not network connected");
                    MainActivity.handler.sendEmptyMessage(MainActivity.RESULT_CODE_NETWORK_ERROR);
                }
            }
        });
    }

    /**
     * Returns the smallest createTime in the list, or 0 for an empty list, so 0 means no items.
     * Starting at Long.MAX_VALUE makes any real time smaller: 700, 200 and 450 give 200.
     */
    public static long getOldestTOnUpdateTime(ArrayList<TCourseOnlineEntity> list){
        long tempTime = 0;
        if(list.size() == 0){
            return tempTime;
        } else {
            tempTime = Long.MAX_VALUE;
            for(TCourseOnlineEntity entity : list){
                if(entity.createTime < tempTime){
                    tempTime = entity.createTime;
                }
            }
        }
        return tempTime;
    }

    /**
     * Same rule for offline T courses: 0 for empty, otherwise the minimum createTime.
     */
    public static long getOldestTOffUpdateTime(ArrayList<TCourseOfflineEntity> list){
        long tempTime = 0;
        if(list.size() == 0){
            return tempTime;
        } else {
            tempTime = Long.MAX_VALUE;
            for(TCourseOfflineEntity entity : list){
                if(entity.createTime < tempTime){
                    tempTime = entity.createTime;
                }
            }
        }
        return tempTime;
    }

    /**
     * Same rule for online L courses: 0 for empty, otherwise the minimum createTime.
     */
    public static long getOldestLOnUpdateTime(ArrayList<LCourseOnlineEntity> list){
        long tempTime = 0;
        if(list.size() == 0){
            return tempTime;
        } else {
            tempTime = Long.MAX_VALUE;
            for(LCourseOnlineEntity entity : list){
                if(entity.createTime < tempTime){
                    tempTime = entity.createTime;
                }
            }
        }
        return tempTime;
    }

    /**
     * Same rule for offline L courses: 0 for empty, otherwise the minimum createTime.
     */
    public static long getOldestLOffUpdateTime(ArrayList<LCourseOfflineEntity> list){
        long tempTime = 0;
        if(list.size() == 0){
            return tempTime;
        } else {
            tempTime = Long.MAX_VALUE;
            for(LCourseOfflineEntity entity : list){
                if(entity.createTime < tempTime){
                    tempTime = entity.createTime;
                }
            }
        }
        return tempTime;
    }

    /**
     * 计算出生日期对应年龄
     *
     * @param born : 出生日期
     * @return age : 年龄
     */
    private static int getAge(long born) {
        // The stored birth value goes through TimeUtils three times: to a date string, from that
        // string to a Calendar, and from the Calendar to an age. Its units are whatever
        // TimeUtils.getStrTime expects.
        String strBirthday = TimeUtils.getStrTime(String.valueOf(born));
        Calendar birth = TimeUtils.getCalendarByInintData(strBirthday);
        DD.d(TAG, "getAge() -> calendar: " + birth);
        return TimeUtils.getAge(birth);
    }

    public static void getQiniuUploadToken(final Handler handler, final String sessionId, final String type, final String suffix){
        // With a null handler nothing happens at all, since there is nowhere to report a result.
        if(handler != null){
            // A null or empty session, type or suffix is rejected at once on the caller's thread
            // with REQUEST_NETWORK_ERROR, and no request is made.
            if(sessionId == null || "".equals(sessionId) || type == null || "".equals(type) || suffix == null || "".equals(suffix)){
                handler.sendEmptyMessage(PersonalInfoActivity.REQUEST_NETWORK_ERROR);
                return;
            }
            // The request sends sessionid, type and suffix. The result codes belong to
            // PersonalInfoActivity, so the handler must understand them.
            ThreadUtils.execute(new Runnable() {
                @Override
                public void run() {
                    if (CommonUtils.isNetWorkConnected(context)) {
                        DD.d(TAG, "getQiniuUploadToken(), is network connected");
                        ObjectNode params = HttpUtils.generateObjectNode();
                        params.put("sessionid", sessionId);
                        params.put("type", type);
                        params.put("suffix", suffix);
                        URL url = HttpUtils.generateUrlWithParams(Constant.SCHEMA_HTTPS, "api.server.example", Constant.PORT, Constant.PATH_GET_QINIU_UPLOAD_TOKEN, params);
                        String method = "GET";
                        ObjectNode result = HttpUtils.sendHttpRequest(url, null, null, method);
                        DD.d(TAG, "getQiniuUploadToken() -> result received: " + (result != null));
                        // Any non-empty result text counts as success, and the whole result object
                        // is passed in msg.obj for the receiver to read.
                        if(!"".equals(result.toString())){
                            Message msg = new Message();
                            msg.what = PersonalInfoActivity.GET_UPLOAD_TOKEN_SUCCESS;
                            msg.obj = result;
                            handler.sendMessage(msg);
                        } else {
                            handler.sendEmptyMessage(PersonalInfoActivity.GET_UPLOAD_TOKEN_FAIL);
                        }
                    } else {
                        DD.d(TAG, "is not network connected");
                        // Lack of a connection is reported with NETWORK_ERROR, a different code
                        // from the one used for missing arguments above.
                        handler.sendEmptyMessage(PersonalInfoActivity.NETWORK_ERROR);
                    }
                }
            });
        }
    }

    /**
     * The caller picks both result codes. Success carries the server result in msg.obj, and a
     * failed check or no connection sends whatFail.
     */
    public static void checkVersion(final Handler handler, final int whatSuccess, final int whatFail){
        DD.d(TAG, "checkVersion()");
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                if(CommonUtils.isNetWorkConnected(context)){
                    DD.d(TAG, "is network connected");
                    ObjectNode params = HttpUtils.generateObjectNode();
                    // Sends the version name that onCreate stored in preferences, together with
                    // the platform constant.
                    params.put("version", PreferenceUtils.getVersionName());
                    params.put("platform", Constant.PLATFORM);
                    URL url = HttpUtils.generateUrlWithParams(Constant.SCHEMA_HTTPS, "api.server.example", Constant.PORT, Constant.PATH_CHECK_VERSION, params);
                    String method = "GET";
                    ObjectNode result = HttpUtils.sendHttpRequest(url, null, null, method);
                    DD.d(TAG, "loadPersonalData() -> result: " + result);
                    // An answer without a version (a failed request gives an empty one) is a failure.
                    if(!result.has("version")){
                        handler.sendEmptyMessage(whatFail);
                    } else {
                        // obtainMessage gives a Message whose target is this handler, and
                        // sendMessage then queues it there.
                        Message msg = handler.obtainMessage();
                        msg.what = whatSuccess;
                        msg.obj = result;
                        handler.sendMessage(msg);
                    }
                } else {
                    DD.d(TAG, "is not network connected");
                    handler.sendEmptyMessage(whatFail);
                }
            }
        });
    }

    /**
     * On a production device the platform does not call this, so no cleanup may depend on it.
     */
    @Override
    public void onTerminate() {
        DD.d(TAG, "onTerminate()");
        super.onTerminate();
    }
}

/*
 * Holds app-wide constants used across the program: page size, user and visitor type codes, server
 * result and request state codes, server address parts and endpoint paths, push message type
 * codes, contact and course labels, and names with drawable ids for message categories. Request
 * code builds URLs from a SCHEMA_* value, HOST, PORT and one PATH_* value, as MyGetuiReceiver does
 * through HttpUtils.generateUrl.
 */
package cn.fenretor.funcourse;

public class Constant {
  //变量
  public static final int PER_PAGE_COUNT = 10;
  public static final int COURSE_ID = 1;
  /**
   * User type codes are Strings, not ints, so they must be compared with equals rather than ==.
   */
  public static final String TYPE_USER_SELF = "0";
  public static final String TYPE_USER_FRIEND = "1";
  public static final String TYPE_USER_STRANGER = "2";
  
  /**
   * RESULT_CODE_* values are compared with the "status" field of the server's JSON replies;
   * RESULT_CODE_AUTH_FAIL and RESULT_CODE_FAIL share the value 1, so a status of 1 alone cannot
   * tell them apart.
   */
  public static final int RESULT_CODE_NETWORK_ERROR = 2;
  public static final int RESULT_CODE_AUTH_FAIL = 1;
  public static final int RESULT_CODE_FAIL = 1;
  public static final int RESULT_CODE_SUCCESS = 0;
  /**
   * INT_NONE and STATE_NONE (-1) match none of the real codes here, so they serve as "not set"
   * defaults; MyGetuiReceiver starts its status at STATE_NONE so that a missing reply never equals
   * RESULT_CODE_SUCCESS (0).
   */
  public static final int INT_NONE = -1;
  public static final int VISITOR_TYPE_MYSELF = 1;
  public static final int VISITOR_TYPE_OTHERS = 2;
  /**
   * The request states 0, 1 and 2 reuse the same numbers as the result codes and visitor types, so
   * a value only has meaning within its own group.
   */
  public static final int STATE_NOT_DEAL = 0;
  public static final int STATE_ACCEPT = 1;
  public static final int STATE_REFUSE = 2;
  public static final int STATE_NONE = -1;
  //环信中独有的变量
  public static final String MESSAGE_ATTR_IS_VOICE_CALL = "is_voice_call";
  public static final int MSG_COUNT_NONE = 0;
  
  //环信中固定的用户名
  public final static String NEW_FRIENDS_USERNAME = "item_new_friends";
  public final static String GROUP_USERNAME = "item_groups";
  
  //----------------------------------常量-----------------------------------  
  //URI相关的常量
  public static final String HOST = "api.coursehost.example";
  public static final int PORT = 8080;
  public static final String PLATFORM = "android";
  public static final String SCHEMA_HTTP = "http";
  public static final String SCHEMA_HTTPS = "https";
  //PATH
  public static final String PATH_WELCOME = "/funcourseD/Welcome";
  public static final String PATH_LOAD_USER = "/funcourseD/LoadPersonalData";
  public static final String PATH_LOAD_USER_DETAIL = "/funcourseD/LoadPersonalDetailInfo";
  public static final String PATH_EDITUSERINFO = "/funcourseD/EditUserInfo";
  public static final String PATH_PUB_EVENT_SCHOOL = "/funcourseD/LoadPublicEventData";
  public static final String PATH_PUB_EVENT_PUBLIC = "/funcourseD/LoadPublicEvent_activityData";
  public static final String PATH_PUB_EVENT_TRAIN = "/funcourseD/LoadPublicEvent_trainData";
  public static final String PATH_FAVOURITE = "/funcourseD/AddtoMyFavourite";
  public static final String PATH_MYHISTORY = "/funcourseD/LoadMyHistoryEvent";
  public static final String PATH_MYRECENT = "/funcourseD/LoadMyRecentEventListCardData";
  public static final String PATH_MYFAVOURITE = "/funcourseD/LoadMyFavouriteListCard";
  public static final String PATH_REFRESH_T_OFF = "/funcourseD/LoadTCourseOfflineListCardData";
  public static final String PATH_REFRESH_T_ON = "/funcourseD/LoadTCourseOnlineListCardData";
  public static final String PATH_REFRESH_L_OFF = "/funcourseD/LoadLCourseOfflineListCardData";
  public static final String PATH_REFRESH_L_ON = "/funcourseD/LoadLCourseOnlineListCardData";
  public static final String PATH_UPDATE_PWD_SMS = "/funcourseD/TookBackPasswordWithPhone";
  public static final String PATH_UPDATE_PWD = "/funcourseD/AlertUserPassword";
  public static final String PATH_L_COURSE_ONLINE_DETAIL = "/funcourseD/LoadLCourseOnlineDetailData";
  public static final String PATH_L_COURSE_OFFLINE_DETAIL = "/funcourseD/LoadLCourseOfflineDetailData";
  public static final String PATH_T_COURSE_ONLINE_DETAIL = "/funcourseD/LoadTCourseOnlineDetailData";
  public static final String PATH_T_COURSE_OFFLINE_DETAIL = "/funcourseD/LoadTCourseOfflineDetailData";
  public static final String PATH_ADDTOFF = "/funcourseD/AddTCourse";
  public static final String PATH_ADDTON = "/funcourseD/AddTOnlineCourse";
  public static final String PATH_ADDLOFF = "/funcourseD/AddLCourse";
  public static final String PATH_ADDLON = "/funcourseD/AddLOnlineCourse";
  public static final String PATH_APPLY = "/funcourseD/ApplyEvent";
  public static final String PATH_FINDPHONE = "/funcourseD/FindPhone";
  /**
   * PATH_ADD_CONTACT_BY_PHONE holds the same string as PATH_FINDPHONE, so both names reach one
   * endpoint.
   */
  public static final String PATH_ADD_CONTACT_BY_PHONE = "/funcourseD/FindPhone";
  public static final String PATH_ADD_CONTACT_BY_NICKNAME = "/funcourseD/FindFriend";
  public static final String PATH_GET_APPLIED_COURSE_LIST = "/funcourseD/AcceptRequestListData";
  public static final String PATH_ACCEPT_COURSE_APPLY = "/funcourseD/AcceptOrRefuseApply";
  public static final String PATH_REFUSE_COURSE_APPLY = "/funcourseD/RefuseOrAcceptApply";
  public static final String PATH_GET_HEADPORTRAIT = "/funcourseD/GetUserFacePic";
  public static final String PATH_GET_QINIU_UPLOAD_TOKEN = "/funcourseD/GetQiniuToken";
  public static final String PATH_LOGIN = "/funcourseD/Login";
  public static final String PATH_REG = "/funcourseD/Registration";
  public static final String PATH_COMPLETE = "/funcourseD/CompletePersonalInfo";
  public static final String PATH_FEEDBACK = "/funcourseD/UserFeedBack";
  public static final String PATH_COMMENT = "/funcourseD/Comment";
  public static final String PATH_REPORT = "/funcourseD/Report";
  public static final String PATH_SUBMIT_CID = "/funcourseD/SubmitCID";
  public static final String PATH_SUBMIT_USER_LOCATION = "/funcourseD/SubmitUserPosition";
  public static final String PATH_CHECK_VERSION = "/funcourseD/VersionUpdate";
  public static final String PATH_LOGOUT = "/funcourseD/Logout";
  
  //推送消息
  public static final int PUSH_MSG_TYPE_UNRECOGNIZED = 0;
  public static final int PUSH_MSG_TYPE_COURSE_BE_APPLIED = 1;
  public static final int PUSH_MSG_TYPE_COURSE_BE_EVALUATED = 2;
  public static final int PUSH_MSG_TYPE_COURSE_BE_REPORTED = 3;
  public static final int PUSH_MSG_TYPE_COURSE_BE_COLLECT = 4;
  public static final int PUSH_MSG_TYPE_COURSE_APPLY_BE_ACCEPT = 5;
  public static final int PUSH_MSG_TYPE_COURSE_APPLY_BE_REFUSED = 6;
  public static final int PUSH_MSG_TYPE_COURSE_BE_COMMENTED = 7;
  public static final int PUSH_MSG_TYPE_WELCOME = 8;
  public static final int PUSH_MSG_TYPE_UPDATE = 9;
  
  //标签
  public static final String CONTACT_FRIEND = "好友";
  public static final String CONTACT_BLACK_LIST = "黑名单";
  public static final String CONTACT_GROUP = "群组";
  
  /**
   * Course mode codes are the Strings "0" and "1", in the same string form as the user type codes.
   */
  public static final String COURSE_ONLINE = "0";
  public static final String COURSE_OFFLINE = "1";
  
  //应用相关信息
  public static final String SYSTEM_NAME = "系统消息";
  /**
   * The drawable ids come from the generated R class; SYSTEM_PIC, COURSE_MESSAGE_PIC and
   * EVALUATE_MESSAGE_PIC all use the launcher icon, while APPLY_PIC uses a different drawable.
   */
  public static final int SYSTEM_PIC = R.drawable.ic_launcher;
  
  public static final String APPLY_NAME = "联系人消息";
  public static final int APPLY_PIC = R.drawable.home_on;
  
  public static final String COURSE_MESSAGE_NAME = "课程消息";
  public static final int COURSE_MESSAGE_PIC = R.drawable.ic_launcher;
  
  public static final String EVALUATE_MESSAGE_NAME = "评价消息";
  public static final int EVALUATE_MESSAGE_PIC = R.drawable.ic_launcher;
  
  /**
   * Message texts for the two outcomes of the PATH_CHECK_VERSION request.
   */
  public static final String DETECT_NEW_VERSION = "检查到新版本";
  public static final String NO_DETECT_NEW_VERSION = "当前为最新版本";
}

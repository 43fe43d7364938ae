/*
 * Shows a user's profile: a worker thread fetches the user's details and course list, and the main
 * thread then fills the views and the course list. A static handler, reached through the static
 * context and instance fields that init and onResume point at the running screen, carries results
 * from the worker back to the screen. On one's own profile, tapping the card or the head portrait
 * opens a gallery-or-camera dialog, then a crop intent. The cropped bitmap becomes either the card
 * background or a head portrait that is saved to the cache directory, gets an upload token and is
 * uploaded with the Qiniu UploadManager. The image suffix must be worked out before the crop
 * result arrives, because the saved file's name and format depend on it.
 */
package cn.fenretor.funcourse.screen.me;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.fenretor.funcourse.Constant;
import cn.fenretor.funcourse.MyApplication;
import cn.fenretor.funcourse.R;
import cn.fenretor.funcourse.data.adapter.CourseListAdapter;
import cn.fenretor.funcourse.data.entity.CourseEntity;
import cn.fenretor.funcourse.data.entity.UserEntity;
import cn.fenretor.funcourse.screen.course.LCourseDetail;
import cn.fenretor.funcourse.screen.course.TCourseDetail;
import cn.fenretor.funcourse.util.CommentListView;
import cn.fenretor.funcourse.util.CommonUtils;
import cn.fenretor.funcourse.util.CustomImageView;
import cn.fenretor.funcourse.util.DD;
import cn.fenretor.funcourse.util.HttpUtils;
import cn.fenretor.funcourse.util.ThreadUtils;
import cn.fenretor.funcourse.util.TimeUtils;
import cn.fenretor.funcourse.util.Tip;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * 个人信息界面
 */
public class PersonalInfoActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener{

    private static final String TAG = "PersonalInfoActivity";
    /** Picasso holds a Target weakly, so the screen keeps its head portrait's own. */
    private Target faceTarget;

    /**
     * Values of Message.what for the shared handler. They only need to differ from each other, not
     * from the request codes below, because the two sets travel through different channels.
     */
    public static final int NETWORK_ERROR = 0; 				// 网络连接错误
    public static final int REQUEST_NETWORK_ERROR = 1; 		// 网络连接错误
    public static final int LOAD_DETAIL_DATA_SUCCESS = 2; 	// 详情加载成功
    public static final int LOAD_DETAIL_DATA_FAIL = 3; 		// 详情加载失败
    public static final int GET_UPLOAD_TOKEN_SUCCESS = 4; 	// 获取七牛上传token成功
    public static final int GET_UPLOAD_TOKEN_FAIL = 5; 		// 获取七牛上传token失败
    public static final int UPLOAD_HEADPORTRAIT_SUCCESS = 6;// 头像上传成功（到七牛）
    public static final int UPLOAD_HEADPORTRAIT_FAIL = 7; 	// 头像上传失败（到七牛）
    /**
     * onActivityResult refreshes the views only when the update screen answers with
     * RESULT_CODE_UPDATE_PERSONAL_INFO. This request code must stay distinct from the three image
     * request codes below (1, 2 and 3).
     */
    public static final int REQUEST_CODE_UPDATE_PERSONAL_INFO = 4; // 修改资料后打开个人资料请求码
    public static final int RESULT_CODE_UPDATE_PERSONAL_INFO = 44; // 修改资料后打开个人资料后响应码
    /* 请求识别码 */
    private static final int IMAGE_REQUEST_CODE = 1;
    /**
     * The camera, crop and update steps each come back through onActivityResult, which tells them
     * apart by these codes.
     */
    private static final int CAMERA_REQUEST_CODE = 2;
    private static final int RESULT_REQUEST_CODE = 3;
    /**
     * The camera writes to this fixed name and onActivityResult rebuilds the same File from it, so
     * both sides must keep using this constant. Its ".jpg" ending makes getImageFileSuffix return
     * "jpeg".
     */
    private static final String IMAGE_FILE_NAME = "faceImage.jpg";

    /**
     * Both are set in init and again in onResume, so the static handler always calls into the
     * screen that last came to the front. Context and instance point to the same object.
     */
    private static Context context;  // 上下文引用，在handlerMessage中使用
    private static PersonalInfoActivity instance;
    @SuppressLint("HandlerLeak")
    private static final Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            DD.d(TAG, "handler -> handlerMessage() -> msg.what: " + msg.what);
            switch (msg.what){
                // 网络连接错误
                case PersonalInfoActivity.NETWORK_ERROR:
                    // The overlay is hidden on every outcome, because while it is visible it
                    // swallows all touches (see init).
                    instance.rlLoading.setVisibility(View.INVISIBLE);
                    Tip.showToast(context, "网络连接错误");
                    break;
                // 详情加载成功，刷新界面
                case PersonalInfoActivity.LOAD_DETAIL_DATA_SUCCESS:
                    instance.rlLoading.setVisibility(View.INVISIBLE);
                    ((PersonalInfoActivity)context).setData();
                    break;
                case PersonalInfoActivity.LOAD_DETAIL_DATA_FAIL:
                    instance.rlLoading.setVisibility(View.INVISIBLE);
                    Tip.showToast(context, "失败");
                    break;
                // msg.obj is cast to JsonNode, so the sender must put the parsed token response in
                // it.
                case PersonalInfoActivity.GET_UPLOAD_TOKEN_SUCCESS:
                    ((PersonalInfoActivity)context).onGetUploadTokenSuccess((JsonNode)msg.obj);
                    break;
                case PersonalInfoActivity.GET_UPLOAD_TOKEN_FAIL:
                    Tip.showToast(context, "获取token失败");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Set from the "type" extra in userType; it decides which click listeners are attached.
     */
    private int type = 1; //1详情本人，2详情他人
    /**
     * Sent to the server as the "type" parameter. It also decides whether userEntity stays the
     * shared application object or is replaced by a fresh one.
     */
    private int visitorType;
    /**
     * line and techType are overwritten for every course while loading, and again on each click
     * before onItemClick reads them.
     */
    private int line;// 1在线，2线下
    private int techType;

    private String account;
    /**
     * Starts as the app-wide user object, so loading one's own profile writes straight into it.
     * userType swaps in a new UserEntity for other users, so their data never lands in the shared
     * object.
     */
    private UserEntity userEntity = MyApplication.userEntity;
    /**
     * Filled on the worker thread and handed to the adapter in setData only after the success
     * message arrives.
     */
    private ArrayList<CourseEntity> listCourseEntity = new ArrayList<CourseEntity>();
    private CourseListAdapter adapter;

    private RelativeLayout rlLoading;
    private ScrollView svContent;
    private RelativeLayout rlInfoCardbg;
    private RelativeLayout rlInfoCard;
    private ImageView ivInfoBack;
    private ImageView ivInfoUpdate;
    private ImageView ivInfoAdd;
    private TextView tvInfoTalk;
    private ImageView ivInfoSex;
    private CustomImageView cvInfoFacePic;
    private TextView tvInfoName;
    private TextView tvInfoSignature;
    private TextView tvInfoScore;
    private TextView tvInfoTeach;
    private TextView tvInfoLearn;
    private CommentListView clvInfoCourse;
    private TextView tvInfoAge;
    private TextView tvInfoConstellation;

    /**
     * The order matters: index 0 is the gallery and index 1 is the camera, matching the switch in
     * showDialog.
     */
    private String[] items = new String[] { "选择本地图片", "拍照" };
    /**
     * 1 sends the cropped image to the card background and 2 saves and uploads it as the head
     * portrait. onClick sets it before the dialog opens, and getImageToView reads it after the
     * crop.
     */
    private int num = 1;
    /**
     * Kept from the crop until the upload finishes, so that onUploadHeadportraitSuccess can show
     * the very image that was uploaded.
     */
    private Drawable drawableHeadportrait;
    private File tempFile;
    private String imgPath;
    /**
     * Holds "png", "jpeg" or "". It picks both the compress format and the file name, and an empty
     * value stops saveHeadportraitToLocal from saving anything.
     */
    private String imageFileSuffix;
    private Bitmap bitmap;
    private Uri uri;

    /******************************** 回调、监听等事件方法 ********************************/

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // 去掉窗体中的标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.personal_personal_info);
        // The order is required: init binds the views that userType touches, and userType reads
        // the account and visitorType that the load request sends.
        init();
        userType();
        loadPersonalDetailInfo();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // 回到本界面时，handler和修改资料的结果交给本界面
        context = this;
        instance = this;
    }

    /**
     * 获取七牛上传token成功，解析token和key后上传头像
     * @param node
     */
    private void onGetUploadTokenSuccess(JsonNode node){
        // 1. 解析
        JsonNode nodeToken = node.path("QiniuToken");
        // path never returns null; a missing field yields a node whose asText is empty, which the
        // check below catches.
        JsonNode nodeKey = node.path("key");
        String token = nodeToken.asText();
        String key = nodeKey.asText();
        // Both the token and the key must be non-empty. For example, a response that has a token
        // but no "key" field shows the parse-failure toast and uploads nothing.
        if(!"".equals(token) && !"".equals(key)){
            DD.d(TAG, "handler -> case Constant.RESULT_CODE_SUCCESS -> key: " + key);
            // 2. 上传到七牛
            uploadHeadportraitToServer(token, key);
        }else{
            Tip.showToast(context, "解析上传图片token失败！");
        }
    }

    /**
     * 上传头像成功，刷新UI
     */
    private void onUploadHeadportraitSuccess(){
        // Runs from the upload completion callback and shows the drawable kept from the latest
        // crop.
        cvInfoFacePic.setImageDrawable(drawableHeadportrait);
        Tip.showToast(context, "头像修改成功");
    }

    /*
     * 加载个人详情数据
     */
    private void loadPersonalDetailInfo(){
        // Cleared on the calling thread before the worker starts adding to it. Without this, a
        // second load would duplicate every course.
        listCourseEntity.clear();
        // 异步加载数据
        ThreadUtils.execute(new Runnable(){
            @Override
            public void run(){
                // 判断是否有网
                if(CommonUtils.isNetWorkConnected(MyApplication.context)){
                    DD.d(TAG, "is network connected");
                    // 加载网络数据
                    //1.构造发送请求参数
                    ObjectNode params = HttpUtils.generateObjectNode();
                    params.put("sessionid", MyApplication.sessionId);
                    params.put("u_phone", account);
                    params.put("type", String.valueOf(visitorType));
                    // 2.根据url和参数，发送http请求,返回结果
                    URL url = HttpUtils.generateUrlWithParams(Constant.SCHEMA_HTTPS, "api.server.example", Constant.PORT,
                            Constant.PATH_LOAD_USER_DETAIL, params);
                    // A blocking GET. The code reads result directly, so the request is expected
                    // to return an object, empty or not.
                    ObjectNode result = HttpUtils.sendHttpRequest(url, null, null, "GET");
                    DD.d(TAG, "result: " + result);
                    //3.处理返回结果
                    JsonNode courseInfoNode = result.path("UserCourseInfo");
                    // An empty course-info section sends LOAD_DETAIL_DATA_FAIL without reading
                    // anything else. User info is read only when this section is present.
                    if(!courseInfoNode.toString().equals("")){
                        //UserCourseInfo
                        userEntity.average = courseInfoNode.path("Average").asInt();
                        userEntity.lCourseCount = courseInfoNode.path("LCourse").asInt();
                        userEntity.tCourseCount = courseInfoNode.path("TCourse").asInt();
                        JsonNode userInfoNode = result.path("UserInfo");
                        if(!userInfoNode.toString().equals("")){
                            userEntity.nickname = userInfoNode.path("u_nickname").asText();
                            userEntity.sex = userInfoNode.path("u_sex").asText();
                            userEntity.facepic = userInfoNode.path("u_face_pic").asText();
                            userEntity.constellation = userInfoNode.path("u_constellation").asText();
                            userEntity.background = userInfoNode.path("u_background").asText();
                            // The server's age is stored first but is replaced just below by the
                            // age computed from the birth date.
                            userEntity.age = userInfoNode.path("u_age").asInt();
                            userEntity.signature = userInfoNode.path("u_signature").asText();
                            //加上出生日期
                            userEntity.born = userInfoNode.path("u_born").asLong();
                            DD.d(TAG, "loadPersonalDetailInfo() -> userEntity.born: " + userEntity.born);
                            //把出生日期转字符串,用作解析
                            String bornDay = TimeUtils.getStrTime(String.valueOf(userEntity.born));
                            Calendar calendar = TimeUtils.getCalendarByInintData(bornDay);
                            DD.d(TAG, "loadPersonalDetailInfo() -> calendar: " + calendar);
                            // 手动计算年龄
                            userEntity.age = TimeUtils.getAge(calendar);
                            DD.d(TAG, "loadPersonalDetailInfo() -> userEntity.age: " + userEntity.age);
                            //存储用户信息结束,开始存储申请列表course
                            JsonNode applyListNode = result.path("ApplyCourseList");
                            if(!applyListNode.toString().equals("")){
                                // Items are collected in a local list first. The reverse loop
                                // below then inserts each at index 0, which puts them at the front
                                // in server order. For example, [A,B,C] inserted as C, then B,
                                // then A gives [A,B,C] ahead of any older entries.
                                ArrayList<CourseEntity> list = new ArrayList<CourseEntity>();
                                // size() is 0 for a node that is not an array, so the loop simply
                                // does nothing then.
                                for(int j = 0; j < applyListNode.size(); j++){
                                    JsonNode applyNode = applyListNode.get(j);
                                    DD.d(TAG, "i====================: " + j);
                                    CourseEntity entity = new CourseEntity();
                                    entity.headportrait = applyNode.path("u_face_pic").asText();
                                    entity.title = applyNode.path("title").asText();
                                    entity.userId = applyNode.path("u_user_id").asInt();
                                    entity.score = applyNode.path("e_eva_score").asDouble();
                                    entity.techType = applyNode.path("t_tech_learn_type").asInt();
                                    entity.isOnline = applyNode.path("t_is_online").asInt();
                                    entity.courseType = applyNode.path("t_course_type").asInt();
                                    entity.courseId = applyNode.path("t_course_id").asInt();
                                    // After the loop these hold the last course's values.
                                    // onItemClick sets them again from the clicked row before
                                    // using them.
                                    line = entity.isOnline;
                                    techType = entity.techType;
                                    list.add(entity);
                                }
                                // 数据加载完
                                // 此处需要注意顺序!!!!!!!!!!!!!!!!!!
                                for(int k = list.size() - 1; k >= 0; k--){
                                    ((PersonalInfoActivity)context).listCourseEntity.add(0, list.get(k));
                                }
                            }
                            // 加载成功, with or without a course list
                            handler.sendEmptyMessage(LOAD_DETAIL_DATA_SUCCESS);
                        }else{
                            // UserInfo 为空
                            handler.sendEmptyMessage(LOAD_DETAIL_DATA_FAIL);
                        }
                    }else{
                        // UserCourseInfo 为空
                        handler.sendEmptyMessage(LOAD_DETAIL_DATA_FAIL);
                    }
                }else{
                    // With no connection, nothing is requested and the handler shows the network
                    // error toast.
                    DD.d(TAG, "is not network connected");
                    handler.sendEmptyMessage(NETWORK_ERROR);
                }
            }
        });
    }

    /**
     * Called by the handler on the main thread after a successful load. It rewrites every field
     * view and builds a new adapter each time.
     */
    private void setData(){
        DD.d(TAG, userEntity.lCourseCount + " " + userEntity.tCourseCount + "userEntity.lCourseCount + userEntity.tCourseCount");
        // 头像
        DD.d(TAG, "setData() -> userEntity.facepic: " + userEntity.facepic);
        // An empty URL skips loading, so the head portrait keeps whatever the layout shows.
        if(!TextUtils.isEmpty(userEntity.facepic)){
            // Picasso calls these on the main thread. A failed or pending load leaves the current
            // image unchanged.
            Picasso.with(PersonalInfoActivity.this).load(userEntity.facepic).into(faceTarget = new Target(){
                @Override
                public void onPrepareLoad(Drawable placeholder){
                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from){

                    cvInfoFacePic.setImageBitmap(bitmap);
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable){
                }
            });
        }

        // 性别
        DD.d(TAG, "setData() -> userEntity.sex: " + userEntity.sex);
        // Made visible first, then hidden for any value other than the two handled ones.
        ivInfoSex.setVisibility(View.VISIBLE);
        if("男".equals(userEntity.sex)){
            ivInfoSex.setImageResource(R.drawable.sex_man);
        }else if("女".equals(userEntity.sex)){
            ivInfoSex.setImageResource(R.drawable.sex_woman);
        }else{
            ivInfoSex.setVisibility(View.INVISIBLE);
        }

        // 年龄
        if(userEntity.born != 0){
            // The age appears only when a birth date came back; otherwise the age view keeps its
            // layout text.
            tvInfoAge.setText(userEntity.age + "");
        }

        // 星座
        tvInfoConstellation.setText(userEntity.constellation);

        tvInfoLearn.setText(userEntity.lCourseCount + "");
        tvInfoName.setText(userEntity.nickname);
        tvInfoScore.setText(userEntity.average + "");
        tvInfoSignature.setText(userEntity.signature + "");
        tvInfoTeach.setText(userEntity.tCourseCount + "");

        // 适配器
        adapter = new CourseListAdapter(this, listCourseEntity);
        // The adapter is given listCourseEntity itself, which the worker has already filled before
        // this runs.
        clvInfoCourse.setAdapter(adapter);
        // Scrolls back to the top after the list is filled.
        svContent.smoothScrollTo(0, 0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id){
        // 根据课程类型跳转到对应的详情界面
        Intent intent = new Intent();
        // The position indexes listCourseEntity, so rows must map one-to-one to that list.
        line = listCourseEntity.get(position).isOnline;
        techType = listCourseEntity.get(position).techType;
        DD.d(TAG, "onItemClick() -> line: " + line + ", techType: " + techType);
        // 1 is online and 2 is offline; any other value adds no "line" extra.
        if(line == 1){
            intent.putExtra("line", Constant.COURSE_ONLINE);
        }else if(line == 2){
            intent.putExtra("line", Constant.COURSE_OFFLINE);
        }
        // The course id comes from the row's view holder tag, not from the entity at this
        // position.
        CourseListAdapter.ViewHolder holder = (CourseListAdapter.ViewHolder)view.getTag();
        int courseId = holder.id;
        intent.putExtra("courseId", courseId);
        DD.d(TAG, "onItemClick() -> courseId: " + courseId);
        intent.putExtra("position", position);
        // 1 opens TCourseDetail and 2 opens LCourseDetail; any other value starts nothing.
        if(techType == 1){
            intent.setClass(this, TCourseDetail.class);
            startActivity(intent);
            overridePendingTransition(R.anim.activity_come_from_right, R.anim.activity_exit_to_left);
        }else if(techType == 2){
            intent.setClass(this, LCourseDetail.class);
            startActivity(intent);
            overridePendingTransition(R.anim.activity_come_from_right, R.anim.activity_exit_to_left);
        }
    }

    @Override
    public void onClick(View v){
        // The person layout sets num to 1 (card background); the card and the face picture set num
        // to 2 (head portrait). userType attaches these three listeners only when the profile is
        // one's own.
        switch (v.getId()){
            case R.id.iv_personal_info_back:
                finish();
                overridePendingTransition(R.anim.activity_come_from_left, R.anim.activity_exit_to_right);
                break;
            case R.id.iv_personal_info_update:
                Intent intent = new Intent();
                intent.setClass(this, PersonalInfoUpdateActivity.class);
                startActivityForResult(intent, REQUEST_CODE_UPDATE_PERSONAL_INFO);
                overridePendingTransition(R.anim.activity_come_from_right, R.anim.activity_exit_to_left);
                break;
            case R.id.rl_personal_info_person:
                num = 1;
                showDialog();
                break;
            case R.id.rl_personal_info_card:
                num = 2;
                showDialog();
                break;
            case R.id.cv_personal_info_face_pic:
                num = 2;
                showDialog();
                break;
            default:
                break;
        }
    }

    /**
     *  选择获取图片的方式的对话框
     */
    private void showDialog(){
        // The chosen intent's result comes back to onActivityResult under IMAGE_REQUEST_CODE or
        // CAMERA_REQUEST_CODE.
        new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){
                switch (which) {
                    // 选择本地图片
                    case 0:
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        // 查看类型
                        intent.setType("image/*");
                        startActivityForResult(intent, IMAGE_REQUEST_CODE);
                        overridePendingTransition(R.anim.activity_come_from_right, R.anim.activity_exit_to_left);
                        break;
                    // 拍照
                    case 1:
                        Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // 判断存储卡是否可以用，可用进行存储
                        if(CommonUtils.isExitsSdcard()){
                            System.out.println("camera1");
                            // The photo is sent to IMAGE_FILE_NAME only when storage is available.
                            // onActivityResult checks the same condition before reading it back.
                            intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
                                    IMAGE_FILE_NAME)));
                        }

                        startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);
                        overridePendingTransition(R.anim.activity_come_from_right, R.anim.activity_exit_to_left);
                        break;
                    default:
                        break;
                }
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){
                dialog.dismiss();
            }
        }).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        DD.d(TAG, "onActivityResult() -> requestCode: " + requestCode + ", resultCode: " + resultCode);
        switch (requestCode) {
            case IMAGE_REQUEST_CODE:
                // A cancelled pick returns no data, so nothing is loaded or cropped.
                if(data != null){
                    uri = data.getData();
                    saveImage(uri);
                }
                break;
            case CAMERA_REQUEST_CODE:
                // Without RESULT_OK there is no new photo to crop.
                if(resultCode != RESULT_OK){ // no photo was taken
                    break;
                }
                if(CommonUtils.isExitsSdcard()){
                    // Rebuilds the path the camera was told to write to, then crops that file.
                    tempFile = new File(Environment.getExternalStorageDirectory(), IMAGE_FILE_NAME);
                    imgPath = tempFile.getPath();
                    DD.d(TAG, "tempFile.getPath(): " + tempFile.getPath());
                    imageFileSuffix = getImageFileSuffix(imgPath);
                    DD.d(TAG, "onActivityResult() -> case CAMERA_REQUEST_CODE -> imageFileSuffix: " + imageFileSuffix);
                    startPhotoZoom(Uri.fromFile(tempFile));
                }else{
                    Tip.showToast(this, "未找到存储卡，无法存储照片！", Toast.LENGTH_LONG);
                }
                break;
            case RESULT_REQUEST_CODE:
                if(data != null){
                    // The crop result carries the bitmap in its extras because startPhotoZoom asks
                    // for return-data.
                    getImageToView(data);
                }
                break;
            case REQUEST_CODE_UPDATE_PERSONAL_INFO:
                // Only the update screen's own result code triggers a refresh; a plain back press
                // changes nothing.
                if(resultCode == RESULT_CODE_UPDATE_PERSONAL_INFO){
                    ((PersonalInfoActivity)context).refreshUI();
                }
                break;
            default:
                break;
        }
        // Runs for every request code after the cases above are handled.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /******************************** UI ********************************/
    private void init(){
        // Set here as well as in onResume, so the handler can reach this screen during the load
        // started in onCreate.
        context = this;
        instance = this;
        svContent = (ScrollView)findViewById(R.id.sv_detail_t_scrollview);
        tvInfoAge = (TextView)findViewById(R.id.tv_personal_info_age);
        tvInfoConstellation = (TextView)findViewById(R.id.tv_personal_info_constellation);
        rlInfoCardbg = (RelativeLayout)findViewById(R.id.rl_personal_info_person);
        rlInfoCard = (RelativeLayout)findViewById(R.id.rl_personal_info_card);
        ivInfoBack = (ImageView)findViewById(R.id.iv_personal_info_back);
        ivInfoUpdate = (ImageView)findViewById(R.id.iv_personal_info_update);
        ivInfoSex = (ImageView)findViewById(R.id.iv_personal_info_sex);
        cvInfoFacePic = (CustomImageView)findViewById(R.id.cv_personal_info_face_pic);
        tvInfoName = (TextView)findViewById(R.id.tv_personal_info_name);
        tvInfoSignature = (TextView)findViewById(R.id.tv_personal_info_signature);
        tvInfoScore = (TextView)findViewById(R.id.tv_personal_info_score);
        tvInfoTeach = (TextView)findViewById(R.id.tv_personal_info_teach_count);
        tvInfoLearn = (TextView)findViewById(R.id.tv_personal_info_learn_count);
        clvInfoCourse = (CommentListView)findViewById(R.id.lv_personal_info_course);
        ivInfoAdd = (ImageView)findViewById(R.id.iv_personal_info_add);
        tvInfoTalk = (TextView)findViewById(R.id.tv_personal_info_talk);
        rlLoading = (RelativeLayout)findViewById(R.id.rl_loading);

        // 不能穿透该布局去点击其他item
        rlLoading.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event){
                v.performClick(); // 再主动调用下View的performClick
                return true;// 不传递事件
            }
        });
        ivInfoBack.setOnClickListener(this);
        ivInfoUpdate.setOnClickListener(this);
        clvInfoCourse.setOnItemClickListener(this);
    }

    private void userType(){
        // The overlay stays up until the handler hides it on success, failure or network error.
        rlLoading.setVisibility(View.VISIBLE);
        Intent intent = getIntent();
        String typeUser = intent.getStringExtra("type");
        // Compared against the two user-type constants; any other value leaves type at 1.
        if(typeUser.equals(Constant.TYPE_USER_FRIEND)){
            type = 2;
            ivInfoAdd.setVisibility(View.GONE);
            tvInfoTalk.setVisibility(View.VISIBLE);
            ivInfoUpdate.setVisibility(View.GONE);
        }else if(typeUser.equals(Constant.TYPE_USER_SELF)){
            type = 1;
            ivInfoAdd.setVisibility(View.GONE);
            tvInfoTalk.setVisibility(View.GONE);
            ivInfoUpdate.setVisibility(View.VISIBLE);
        }
        if(type == 1){
            rlInfoCard.setOnClickListener(this);
            rlInfoCardbg.setOnClickListener(this);
            cvInfoFacePic.setOnClickListener(this);
        }else if(type == 2){
            tvInfoTalk.setOnClickListener(this);
        }
        account = intent.getStringExtra("account");
        // Defaults to VISITOR_TYPE_MYSELF when the extra is absent.
        visitorType = intent.getIntExtra("visitorType", Constant.VISITOR_TYPE_MYSELF);
        // Whatever the type branch set, the talk view ends hidden here, and visitorType then
        // decides the update button's visibility.
        tvInfoTalk.setVisibility(View.GONE);
        // 根据visitorType决定是否显示修改按钮
        if(visitorType == Constant.VISITOR_TYPE_MYSELF){
            ivInfoUpdate.setVisibility(View.VISIBLE);
        }else if(visitorType == Constant.VISITOR_TYPE_OTHERS){
            ivInfoUpdate.setVisibility(View.GONE);
            // A fresh entity for other users keeps the shared MyApplication.userEntity untouched
            // by this load.
            userEntity = new UserEntity();
        }

    }

    /**
     * 修改资料界面完成，刷新UI
     */
    private void refreshUI(){
        // Reads userEntity again after the update screen returns, showing the age as stored
        // without the birth-date check that setData applies.
        tvInfoName.setText(userEntity.nickname);
        tvInfoAge.setText(String.valueOf(userEntity.age));
        tvInfoConstellation.setText(userEntity.constellation);
        tvInfoSignature.setText(userEntity.signature);
        // 性别
        ivInfoSex.setVisibility(View.VISIBLE);
        if("男".equals(userEntity.sex)){
            ivInfoSex.setImageResource(R.drawable.sex_man);
        }else if("女".equals(userEntity.sex)){
            ivInfoSex.setImageResource(R.drawable.sex_woman);
        }else{
            ivInfoSex.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 获取图片路径的后缀部分的名称（不带点）
     * @param path
     * @return
     */
    private String getImageFileSuffix(String path){
        // Only these six exact endings are recognised. For example, "/x/faceImage.jpg" gives
        // "jpeg", while ".gif" or ".Jpg" give "".
        String suffix = "";
        if(path.endsWith(".png")){
            suffix = "png";
        }else if(path.endsWith(".jpg")){
            suffix = "jpeg";
        }else if(path.endsWith(".jpeg")){
            suffix = "jpeg";
        }else if(path.endsWith(".PNG")){
            suffix = "png";
        }else if(path.endsWith(".JPG")){
            suffix = "jpeg";
        }else if(path.endsWith(".JPEG")){
            suffix = "jpeg";
        }
        return suffix;
    }

    /**
     * 选择本地图片后读取图片及其路径，然后进行裁剪
     */
    private void saveImage(Uri uri){
        // 判断是否被回收，否则无法进行置空
        if(bitmap != null && !bitmap.isRecycled()){
            bitmap.recycle();
            bitmap = null;
        }
        System.gc();
        // 本地图片的URI转换成Bitmap
        try{
            // If decoding throws, the error is logged and the flow still goes on to query the path
            // and crop.
            bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
        }catch(FileNotFoundException e1){
            e1.printStackTrace();
        }catch(IOException e2){
            e2.printStackTrace();
        }

        // 查询图片的真实路径
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        imgPath = cursor.getString(column_index);
        DD.d(TAG, "path: " + imgPath);
        imageFileSuffix = getImageFileSuffix(imgPath);
        DD.d(TAG, "onActivityResult() -> case CAMERA_REQUEST_CODE -> imageFileSuffix: " + imageFileSuffix);
        startPhotoZoom(uri);

    }

    /**
     * 裁剪图片方法实现
     * @param uri
     */
    public void startPhotoZoom(Uri uri){
        DD.d(TAG, "startPhotoZoom()");
        // Asks the crop activity for a 1:1 crop scaled to 320 by 320. Because of return-data, the
        // bitmap comes back in the "data" extra that getImageToView reads.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // crop为true是设置在开启的intent中设置显示的view可以剪裁
        intent.putExtra("crop", "true");
        // aspectX, aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX, outputY 是剪裁图片的宽高
        intent.putExtra("outputX", 320);
        intent.putExtra("outputY", 320);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, RESULT_REQUEST_CODE);
        overridePendingTransition(R.anim.activity_come_from_right, R.anim.activity_exit_to_left);
    }

    /**
     * 处理裁剪之后的图片数据：设置背景，或保存到本地后获取上传token
     */
    private void getImageToView(Intent data){
        Bundle extras = data.getExtras();
        if(extras != null){
            // The cropped bitmap is wrapped once and used either as the card background or, after
            // the upload, as the head portrait.
            Bitmap photo = extras.getParcelable("data");
            drawableHeadportrait = new BitmapDrawable(photo);
            // 设置背景
            if(num == 1){
                DD.d(TAG, "11111111111");
                rlInfoCardbg.setBackgroundDrawable(drawableHeadportrait);
            }else if(num == 2){
                DD.d(TAG, "22222222222");
                // 保存设置头像到本地
                boolean isSuccess = saveHeadportraitToLocal(photo);
                if(!isSuccess){
                    Tip.showToast(this, "设置头像失败！");
                }else{
                    // The token reply comes back to the static handler as GET_UPLOAD_TOKEN_SUCCESS
                    // or GET_UPLOAD_TOKEN_FAIL.
                    DD.d(TAG, "do getQiniuUploadToken()");
                    // 获取上传token
                    MyApplication.getQiniuUploadToken(handler, MyApplication.sessionId, "headportrait",
                            imageFileSuffix);
                }
            }
        }

    }

    /**
     * 上传前，保存头像到本地目录
     * @param bitmap
     * @return
     */
    private boolean saveHeadportraitToLocal(Bitmap bitmap){
        // Returns false without writing when the last username is null or empty, or when the
        // suffix is empty.
        boolean result = false;
        if(MyApplication.lastLoginedUsername != null && !MyApplication.lastLoginedUsername.equals("")
                && !"".equals(imageFileSuffix)){
            // The file is stored as cacheDir/username/headportrait.suffix, for example
            // ".../alice/headportrait.jpeg" for a JPEG crop.
            String sPath = getCacheDir() + "/" + MyApplication.lastLoginedUsername;
            DD.d(TAG, "sPath: " + sPath);
            String sName = "headportrait" + "." + imageFileSuffix;
            DD.d(TAG, "sName: " + sName);
            File file = new File(sPath, sName);
            DD.d(TAG, "saveHeadportraitToLocal() -> file.path: " + file.getPath() + ", file.absPath: " + file
                    .getAbsolutePath());
            FileOutputStream fos = null;
            try{
                DD.d(TAG, "file.parentFile: " + file.getParentFile());
                DD.d(TAG, "file.parentFile: " + file.getParentFile().getParent());
                // Creates the per-user directory on first use; the stream would fail without it.
                if(!file.getParentFile().exists()){
                    DD.d(TAG, "dir not exits");
                    file.getParentFile().mkdirs();
                }
                if(!file.exists()){
                    DD.d(TAG, "file not exits");
                    file.createNewFile();
                }
                DD.d(TAG, "file is a dir?: " + file.isDirectory());
                fos = new FileOutputStream(file);
                // 默认是PNG
                Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
                if(imageFileSuffix.equals("png")){
                    format = Bitmap.CompressFormat.PNG;
                }else if(imageFileSuffix.equals("jpeg")){
                    format = Bitmap.CompressFormat.JPEG;
                }
                // Quality 100 means the least loss for JPEG; PNG ignores the quality value.
                bitmap.compress(format, 100, fos);
                fos.flush();
                fos.close();
                // Set only after the compress, flush and close steps all finish without an
                // exception.
                result = true;
            }catch(FileNotFoundException e){
                e.printStackTrace();
            }catch(IOException e){
                e.printStackTrace();
            }

        }
        return result;

    }

    /**
     * 上传文件到服务器
     * @param token
     * @param key
     * @return
     */
    private boolean uploadHeadportraitToServer(String token, String key){
        // Rebuilds the same path as saveHeadportraitToLocal, so the two must change together.
        String sPath = getCacheDir() + "/" + MyApplication.lastLoginedUsername;
        DD.d(TAG, "uploadHeadportraitToServer() -> sPath: " + sPath);
        String sName = "headportrait" + "." + imageFileSuffix;
        DD.d(TAG, "uploadHeadportraitToServer() -> sName: " + sName);
        File file = new File(sPath, sName);
        // If the file is missing, nothing is uploaded and no message is shown.
        if(file.exists()){
            String path = file.getPath();
            DD.d(TAG, "uploadHeadportraitTpServer() -> path: " + path + ", absPath: " + file.getAbsolutePath());
            UploadManager uploadManager = new UploadManager();
            // A null response counts as a failed upload; any response object counts as success.
            uploadManager.put(path, key, token, new UpCompletionHandler(){
                @Override
                public void complete(String key, ResponseInfo info, JSONObject response){
                    if(response == null){
                        Tip.showToast(((PersonalInfoActivity)context), "头像修改失败");
                    }else{
                        onUploadHeadportraitSuccess();
                    }
                }
            }, new UploadOptions(null, null, false, new UpProgressHandler(){

                @Override
                public void progress(String key, double percent){
                    DD.d(TAG, key + ": " + percent);
                }
            }, new UpCancellationSignal(){
                @Override
                public boolean isCancelled(){
                    DD.d(TAG, "isCancelled()");
                    return false;
                }
            }));
        }
        return false;
    }
}

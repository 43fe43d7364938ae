/*
 * Shows one course's detail screen, either online or offline, chosen by the "line" extra and
 * loaded by the "courseId" extra. onCreate binds the views, then lineType reads the extras and
 * starts loadCourseDetail on a worker thread through ThreadUtils. That thread fills a static
 * course entity and the comment list, then posts a code to the static handler, which hides the
 * loading cover and calls setData to bind the fields and build the comment adapter. Favourite,
 * report, join and comment each start their own worker request, and its outcome returns as a
 * message code to handler or handlerData. Workers and handlers share the static status, instance
 * and context fields.
 */
package cn.fenretor.funcourse.screen.course;

import static cn.fenretor.funcourse.util.DD.d;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.fenretor.funcourse.Constant;
import cn.fenretor.funcourse.MainActivity;
import cn.fenretor.funcourse.MyApplication;
import cn.fenretor.funcourse.R;
import cn.fenretor.funcourse.data.adapter.CommentListAdapter;
import cn.fenretor.funcourse.data.entity.CommentEntity;
import cn.fenretor.funcourse.data.entity.LCourseOfflineEntity;
import cn.fenretor.funcourse.data.entity.LCourseOnlineEntity;
import cn.fenretor.funcourse.screen.CourseScreenFragment;
import cn.fenretor.funcourse.screen.me.PersonalInfoActivity;
import cn.fenretor.funcourse.third.CustomShareBoard;
import cn.fenretor.funcourse.util.CommentListView;
import cn.fenretor.funcourse.util.CommonUtils;
import cn.fenretor.funcourse.util.CustomImageView;
import cn.fenretor.funcourse.util.HttpUtils;
import cn.fenretor.funcourse.util.ThreadUtils;
import cn.fenretor.funcourse.util.Tip;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * Activity that both handles taps on its own views and receives the text typed into
 * CommentDialogFragment through onCommentComplete.
 */
public class LCourseDetail extends Activity implements OnClickListener,
CommentDialogFragment.CommentListener {
	/**
	 * Message codes for the static handler. Load, comment and apply codes all go through one
	 * switch, so their values must stay distinct from each other.
	 */
	private static final int REQUEST_NETWORK_ERROR = 3;
	private static final int REQUEST_ONLINE_SUCCESS = 1;
	private static final int REQUEST_ONLINE_FAIL = 2;
	
	private static final int REQUEST_OFFLINE_SUCCESS = 4;
	private static final int REQUEST_OFFLINE_FAIL = 5;

	/**
	 * Passed to setData to pick which static entity to bind.
	 */
	private static final int TYPE_ONLINE = 1;
	private static final int TYPE_OFFLINE = 2;
	
	private static final int COMMENT_COURSE_SUCCESS = 11;
	private static final int COMMENT_COURSE_FAIL = 12;
	
	private static final int APPLY_COURSE_SUCCESS = 13;
	private static final int APPLY_COURSE_FAIL = 14;
	
	/**
	 * Compared in setData with the t_isAppied and t_isFavourited flags read from the server reply.
	 */
	private static final int IS_APPLIED = 1;
	private static final int IS_FAVOURATE = 1;
	
	/**
	 * Values of the server's "status" field. handlerData shows the same failure toast for auth
	 * fail, data error and any other nonzero value, and RESPONSE_CODE_SUCCESS is also reused as a
	 * message code sent to handlerData.
	 */
	private static final int RESPONSE_CODE_SUCCESS = 0;
	private static final int RESPONSE_CODE_AUTH_FAIL = 1;
	private static final int RESPONSE_CODE_DATA_ERROR = 5;
	
	private static final String TAG = "LCourseDetail";
	/** Picasso holds a Target weakly, so the screen keeps its head portrait's own. */
	private Target faceTarget;
	
	/**
	 * Holds the "line" extra. onClick, the dialogs, refreshComment and the worker requests read it
	 * to choose between the online and offline entity.
	 */
	private static String line;
	/**
	 * Set in init so the static handlers can reach the screen. Each new screen overwrites the
	 * screen stored by the one before it.
	 */
	private static LCourseDetail instance;
	/**
	 * Created in lineType only when null, so a later screen of the same kind reuses the object and
	 * loadCourseDetail overwrites its fields.
	 */
	private static LCourseOnlineEntity lOnEntity;
	private static LCourseOfflineEntity lOffEntity;
	/**
	 * Stays null until setData runs after a successful load. refreshComment calls
	 * notifyDataSetChanged on it.
	 */
	private CommentListAdapter adapter;
	private static Context context;
	
	private CommentListView clvLDetailCommentCard;
	private CustomImageView cvLDetailFacePic;
	private ImageView ivLDetailBack;
	private ImageView ivLDetailFavourate;
	private ImageView ivLDetailJoin;
	private ImageView ivLDetailSex;
	private ImageView ivLDetailShare;
	private LinearLayout llLDetailAddress;
	private LinearLayout llLDetailComment;
	private LinearLayout llLDetailFavourate;
	private LinearLayout llLDetailJoin;
	private RelativeLayout rlLDetailCard;
	private RelativeLayout rlLDetailPerson;
	private RelativeLayout rlLoading;
	private ScrollView svLDetailAll;
	private TextView tvLDetailAddress;
	private TextView tvLDetailAge;
	private TextView tvLDetailComment;
	private TextView tvLDetailConstellation;
	private TextView tvLDetailContent;
	private TextView tvLDetailFavourate;
	private TextView tvLDetailJoin;
	private TextView tvLDetailMoney;
	private TextView tvLDetailName;
	private TextView tvLDetailRead;
	private TextView tvLDetailReport;
	private TextView tvLDetailSignature;
	private TextView tvLDetailTag;
	private TextView tvLDetailTitle;
	private TextView tvLDetailType;
	
	/**
	 * Filled by loadCourseDetail in the reverse of the reply's order. refreshComment inserts new
	 * local entries at index 0. The adapter wraps this same list, so a notify is enough to show
	 * changes.
	 */
	private ArrayList<CommentEntity> listComment;
	
	/**
	 * True means the join or favourite action is still allowed. These flags are cleared from the
	 * server's flags, by setData, and by a successful favourite or apply reply.
	 */
	private Boolean bjoin = true;
	private Boolean bfavourite = true;
	/**
	 * Reason code from 1 to 3 chosen in the report dialog and sent by reportToCorner.
	 */
	private static int reportType;
	
	/**
	 * headUrl comes from the head portrait request after a comment is posted. content holds the
	 * last text submitted. refreshComment reads both.
	 */
	private String headUrl, nickname, content;
	
	/**
	 * init must run before lineType, because lineType uses llLDetailAddress and rlLoading, which
	 * init looks up.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_l_course_detail);
		
		init();
		lineType();
	}

	/**
	 * Reads the extras and prepares the entity for the chosen kind. A missing courseId comes back
	 * as the default -1. The address row is shown only for offline courses.
	 */
	private void lineType() {
		Intent intent = getIntent();
		line = intent.getStringExtra("line");
		id = intent.getIntExtra("courseId", -1);
		d(TAG, "onCreate() -> line: " + line + ", id: " + id);
		d(TAG, "onCreate(), MyApplication.sessionid: " + MyApplication.sessionId);
		if (Constant.COURSE_ONLINE.equals(line)) {
			llLDetailAddress.setVisibility(View.GONE);
			if (lOnEntity == null) {
				lOnEntity = new LCourseOnlineEntity();
			}
		}
		else if (Constant.COURSE_OFFLINE.equals(line)) {
			llLDetailAddress.setVisibility(View.VISIBLE);
			if (lOffEntity == null) {
				lOffEntity = new LCourseOfflineEntity();
			}
		}
		
		// When either extra is missing, the screen closes with the slide-back animation instead of
		// loading. Calling overridePendingTransition right after finish sets that exit animation.
		if (line == null || id == -1) {
			finish();
			overridePendingTransition(
					R.anim.activity_come_from_left,
					R.anim.activity_exit_to_right);
		}else {
			d(TAG, "do loadCourseDetail()");
			// Shows the loading cover before the worker starts. Each load result message hides it
			// again.
			rlLoading.setVisibility(View.VISIBLE);
			loadCourseDetail(line, id);
		}
	}

	/**
	 * Stores this in the static context and instance first, so messages posted later by workers
	 * reach this screen.
	 */
	private void init() {
		context = this;
		instance = this;
		listComment = new ArrayList<CommentEntity>();
		clvLDetailCommentCard = (CommentListView) findViewById(R.id.lv_detail_l_comment);
		tvLDetailAddress = (TextView) findViewById(R.id.tv_detail_l_address);
		tvLDetailAge = (TextView) findViewById(R.id.tv_detail_l_card_age);
		tvLDetailComment = (TextView) findViewById(R.id.tv_detail_l_comment);
		llLDetailComment = (LinearLayout) findViewById(R.id.ll_detail_l_comment);
		tvLDetailConstellation = (TextView) findViewById(R.id.tv_detail_l_card_constellation);
		tvLDetailContent = (TextView) findViewById(R.id.tv_detail_l_content);
		tvLDetailFavourate = (TextView) findViewById(R.id.tv_detail_l_favourate);
		tvLDetailMoney = (TextView) findViewById(R.id.tv_detail_l_money);
		tvLDetailName = (TextView) findViewById(R.id.tv_detail_l_card_name);
		tvLDetailRead = (TextView) findViewById(R.id.tv_detail_l_read);
		tvLDetailSignature = (TextView) findViewById(R.id.tv_detail_l_card_signature);
		tvLDetailTag = (TextView) findViewById(R.id.tv_detail_l_tag);
		tvLDetailTitle = (TextView) findViewById(R.id.tv_detail_l_title);
		tvLDetailType = (TextView) findViewById(R.id.tv_detail_l_type);
		llLDetailJoin = (LinearLayout) findViewById(R.id.ll_detail_l_join);
		llLDetailFavourate = (LinearLayout) findViewById(R.id.ll_detail_l_favourate);
		cvLDetailFacePic = (CustomImageView) findViewById(R.id.cv_detail_l_card_face_pic);
		ivLDetailBack = (ImageView) findViewById(R.id.iv_detail_l_card_back);
		tvLDetailReport = (TextView) findViewById(R.id.tv_detail_l_card_report);
		ivLDetailSex = (ImageView) findViewById(R.id.iv_detail_l_card_sex);
		ivLDetailFavourate = (ImageView) findViewById(R.id.iv_detail_l_favourate);
		svLDetailAll = (ScrollView) findViewById(R.id.sv_detail_l_scrollview);
		ivLDetailJoin = (ImageView) findViewById(R.id.iv_detail_l_join);
		tvLDetailJoin = (TextView) findViewById(R.id.tv_detail_l_join);
		rlLDetailPerson = (RelativeLayout) findViewById(R.id.rl_detail_l_card_person);
		rlLDetailCard = (RelativeLayout) findViewById(R.id.rl_detail_l_person_card);
		ivLDetailShare = (ImageView) findViewById(R.id.iv_detail_l_card_share);
		llLDetailAddress = (LinearLayout) findViewById(R.id.ll_detail_l_address);
		
		rlLoading = (RelativeLayout) findViewById(R.id.rl_loading);
		// The loading cover consumes every touch by returning true, so views under it can't be
		// tapped while it is visible. performClick keeps the normal click handling for
		// accessibility.
		rlLoading.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.performClick();
				return true;
			}
		});
		
		ivLDetailShare.setOnClickListener(this);
		rlLDetailCard.setOnClickListener(this);
		rlLDetailPerson.setOnClickListener(this);
		ivLDetailBack.setOnClickListener(this);
		tvLDetailReport.setOnClickListener(this);
		llLDetailComment.setOnClickListener(this);
		llLDetailFavourate.setOnClickListener(this);
		llLDetailJoin.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_detail_l_card_back:
			finish();
			overridePendingTransition(
					R.anim.activity_come_from_left,
					R.anim.activity_exit_to_right);
			break;
		case R.id.iv_detail_l_card_share:
			postShare();
			break;
		// Both the person row and the card open PersonalInfoActivity. The "type" extra comes from
		// isFriend.
		case R.id.rl_detail_l_card_person:
		case R.id.rl_detail_l_person_card:
			
			Intent intent = new Intent();
			intent.setClass(this, PersonalInfoActivity.class);
			if (isFriend()) {
				intent.setClass(this, PersonalInfoActivity.class);
				intent.putExtra("type", Constant.TYPE_USER_FRIEND);
			}
			else {
				intent.setClass(this, PersonalInfoActivity.class);
				intent.putExtra("type", Constant.TYPE_USER_STRANGER);
			}
			// Takes the publisher's account from the entity that matches line. A null account
			// falls back to the last logged-in user name.
			String account = null;
			if (Constant.COURSE_ONLINE.equals(line)) {
				account = lOnEntity.account;
			}
			else {
				account = lOffEntity.account;
			}
			if (account == null) {
				account = MyApplication.lastLoginedUsername;
			}

			// visitorType is decided by comparing names. For example, account "A" with
			// lastLoginedUsername "A" gives VISITOR_TYPE_MYSELF, and any other value gives
			// VISITOR_TYPE_OTHERS.
			int visitorType = account.equals(MyApplication.lastLoginedUsername)
					? Constant.VISITOR_TYPE_MYSELF : Constant.VISITOR_TYPE_OTHERS;
			intent.putExtra("account", account);
			intent.putExtra("visitorType", visitorType);
			startActivity(intent);
			overridePendingTransition(
					R.anim.activity_come_from_right,
					R.anim.activity_exit_to_left);
			break;
		case R.id.ll_detail_l_favourate:
			
			// The icon switches to "on" at once, before the server replies. bfavourite is cleared
			// only when the reply's status is success, so taps made before that still send the
			// request again.
			if (bfavourite)
			{
				favouriteToCorner(line);
				ivLDetailFavourate.setImageResource(R.drawable.favourites_on);
			} else {
				Tip.showToast(this, "此课程已经存在于你的收藏列表中");
			}
			break;
		// The typed text comes back through onCommentComplete.
		case R.id.ll_detail_l_comment:
			CommentDialogFragment dialog=new CommentDialogFragment();
			dialog.show(getFragmentManager(), "CommentDialogFragment");
			break;
		// Asks for confirmation first. bjoin is cleared by APPLY_COURSE_SUCCESS or by the server
		// flag.
		case R.id.ll_detail_l_join:
			if (bjoin) {
				showDialogJoin();
			} else {
				Tip.showToast(this, "您已经申请了此课程，不能重复申请");
			}
			break;
		case R.id.tv_detail_l_card_report:
			showDialogReport();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Rejects null or empty text with a toast, but text made only of spaces passes. The text is
	 * kept in content so refreshComment can show it after the server accepts it.
	 */
	@Override
	public void onCommentComplete(String content) {
		if (content != null && !"".equals(content)) {
			this.content = content;
			comment(content);
		}
		else {
			Tip.showToast(this, "内容不能为空", Toast.LENGTH_SHORT);
		}
	}
	
	/**
	 * Posts the comment on a worker thread. On success it also fetches the current user's head
	 * portrait URL, so the local entry can show it. Every result comes back to the static handler
	 * as a message.
	 */
	private void comment(final String content) {
		d(TAG, "comment");
		ThreadUtils.execute(new Runnable() {
			
			@Override
			public void run() {
				if (CommonUtils.isNetWorkConnected(MyApplication.context)) {
					
					// The POST body carries the session id, the course id read from the intent,
					// and the text.
					ObjectNode params = HttpUtils.generateObjectNode();
					params.put("sessionid", MyApplication.sessionId);
					params.put("t_course_id", String.valueOf(id));
					params.put("content", content);
					URL url = HttpUtils.generateUrl(
							Constant.SCHEMA_HTTPS, "api.lessons.example", Constant.PORT, Constant.PATH_COMMENT);
					String method = "POST";
					ObjectNode result = HttpUtils.sendHttpRequest(url, null, params, method);
					
					d(TAG, "result: " + result);
					// status is read only when the reply's text form is non-empty, and it defaults
					// to STATE_NONE when the field is missing. When the reply is empty, status
					// keeps whatever the last request left in it.
					if (!"".equals(result.toString())) {
						status = result.path("status").asInt(Constant.STATE_NONE);
					}
					
					if (status != RESPONSE_CODE_SUCCESS) {
						handler.sendEmptyMessage(COMMENT_COURSE_FAIL);
					}
					else {
						// Second request, a GET with "type" set to headportrait. It runs only
						// after the comment has been accepted.
						ObjectNode headportraitParams = HttpUtils.generateObjectNode();
						headportraitParams.put("sessionid", MyApplication.sessionId);
						headportraitParams.put("type", "headportrait");
						URL headportraitUrl = HttpUtils.generateUrlWithParams(
								Constant.SCHEMA_HTTPS, "api.lessons.example", Constant.PORT, Constant.PATH_GET_HEADPORTRAIT, headportraitParams);
						ObjectNode headportraitResult = HttpUtils.sendHttpRequest(headportraitUrl, null, null, "GET");
						
						d(TAG, "headportraitResult: " + headportraitResult);
						// If DownloadURL is missing, path gives a missing node whose asText is
						// empty. If the whole reply is empty, headUrl keeps its earlier value,
						// which is null if it was never set.
						if (!"".equals(headportraitResult.toString())) {
							headUrl = headportraitResult.path("DownloadURL").asText();
						}
						// The comment is saved; a user with no head portrait gets it shown without one.
						handler.sendEmptyMessage(COMMENT_COURSE_SUCCESS);
						
					}
					
					}
					else {
						// Uses the same code as a failed load, so posting a comment with no
						// network closes the screen.
						d(TAG, "is not network connected");
						handler.sendEmptyMessage(REQUEST_NETWORK_ERROR);
					}
				}
				
				
		});
	}
	
	/**
	 * Static handler that all load, comment and apply workers post to. It reaches the screen only
	 * through instance and shows toasts with the static context.
	 */
	public static Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg)
		{
			d(TAG, "msg.what: " + msg.what);
			switch (msg.what)
			{
			// On success it hides the cover, then binds the entity of the matching kind. The
			// worker has already filled the entity and listComment before posting, so setData sees
			// complete data.
			case REQUEST_ONLINE_SUCCESS:
				instance.rlLoading.setVisibility(View.INVISIBLE);
				instance.setData(TYPE_ONLINE);
				break;
			case REQUEST_OFFLINE_SUCCESS:
				instance.rlLoading.setVisibility(View.INVISIBLE);
				instance.setData(TYPE_OFFLINE);
                break;
			// A lost network closes the screen after the toast. This happens whether the request
			// was a load, a comment or an apply.
			case REQUEST_NETWORK_ERROR:
				instance.rlLoading.setVisibility(View.INVISIBLE);
				Tip.showToast(context, "网络连接失败");

				instance.finish();
				instance.overridePendingTransition(
						R.anim.activity_come_from_left,
						R.anim.activity_exit_to_right);
				break;
			// A failed online load closes the screen with no toast. A failed offline load asks the
			// user to log in again first.
			case REQUEST_ONLINE_FAIL:
				instance.rlLoading.setVisibility(View.INVISIBLE);

				instance.finish();
				instance.overridePendingTransition(
						R.anim.activity_come_from_left,
						R.anim.activity_exit_to_right);
				break;
			case REQUEST_OFFLINE_FAIL:
				instance.rlLoading.setVisibility(View.INVISIBLE);
				Tip.showToast(context, "请重新登录！");

				instance.finish();
				instance.overridePendingTransition(
						R.anim.activity_come_from_left,
						R.anim.activity_exit_to_right);
				break;
			// Prepends the local entry and updates the count without reloading from the server.
			case COMMENT_COURSE_SUCCESS:
				instance.refreshComment();
				Tip.showToast(context, "评论成功");
				break;
			case COMMENT_COURSE_FAIL:
				Tip.showToast(context, "评论失败");
				break;
			// Only the flag changes here, so further join taps show the "already applied" toast.
			// The join icon is not switched.
			case APPLY_COURSE_SUCCESS:
				instance.bjoin = false;
				Tip.showToast(context, "申请课程中");
				break;
			case APPLY_COURSE_FAIL:
				Tip.showToast(context, "申请课程失败");
				break;

			}
		}
	};
	
	/**
	 * Builds a local entry from headUrl, the fixed nickname "我", content (or "" if null) and the
	 * current time in milliseconds. It is inserted at index 0, so it shows first. The count of the
	 * matching entity goes up by one; for example, 4 becomes 5 in tvLDetailComment. adapter must
	 * already exist, which holds once setData has run.
	 */
	public void refreshComment() {
		d(TAG, "refreshComment()");
		CommentEntity entity = new CommentEntity();
		entity.headportrait = headUrl;
		entity.nickname = "我";
		content = content == null ? "" : content;
		entity.comment = content;
		entity.time = new Date().getTime();
		listComment.add(0, entity);
		
		if (line.equals(Constant.COURSE_ONLINE)) {
			lOnEntity.commentCount ++;
			tvLDetailComment.setText(String.valueOf(lOnEntity.commentCount));
		}else if (line.equals(Constant.COURSE_OFFLINE)) {
			lOffEntity.commentCount ++;
			tvLDetailComment.setText(String.valueOf(lOffEntity.commentCount));
		}
		
		d(TAG, "refreshComment() -> entity.headportrait: " + entity.headportrait);
		d(TAG, "refreshComment() -> entity.nickname: " + entity.nickname);
		d(TAG, "refreshComment() -> entity.content: " + entity.comment);
		d(TAG, "refreshComment() -> entity.time: " + entity.time);
		adapter.notifyDataSetChanged();
	}
	
	private boolean isFriend() {
		return true;
	}

	
	/**
	 * Report dialog with three reasons. Index 0 to 2 maps to reportType 1 to 3. reportType is
	 * reset to 1 when the dialog opens, to match the preselected index 0, so confirming without a
	 * choice sends 1.
	 */
	private void showDialogReport() {
		final CharSequence[] items = { "垃圾、敏感、欺诈信息", "传播色情、暴力、反动等信息", "不实信息" };
		reportType = 1;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("你要举报的原因是：");
		builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int position) {

						switch (position) {
						case 0:
							reportType = 1;
							break;
						case 1:
							reportType = 2;
							break;
						case 2:
							reportType = 3;
							break;
						default:
							break;
						}


					}
				});

		// The success toast shows right away, before the reply. handlerData later shows a second
		// toast for the real outcome.
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				reportToCorner(line);
				Tip.showToast(context, "举报课程成功，我们会尽快处理");
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Confirmation dialog. Only the positive button sends the apply request; the negative one just
	 * dismisses.
	 */
	private void showDialogJoin() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setIcon(getResources().getDrawable(R.drawable.ic_launcher));
		dialog.setMessage("你确定申请此课程？");
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				joinToCorner(line);
			}
		});
		dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.create().show();
	}

	/**
	 * Shared by every worker thread. Each request writes it from the reply's "status" field, and
	 * the handlers read it afterwards. comment and joinToCorner also read it on their own thread.
	 */
	private static int status = Constant.STATE_NONE;
	/**
	 * Course id from the intent, or -1 when missing. comment sends this value, while the
	 * favourite, report and join requests send the courseId parsed from the reply.
	 */
	private int id;
	private long time;

	/**
	 * Loads the course on a worker thread. type picks the online or offline path, and each path
	 * sends a GET with the session id and course id. A type matching neither constant posts no
	 * message at all.
	 */
	private void loadCourseDetail(final String type, final int id) {

		ThreadUtils.execute(new Runnable() {

				@Override
				public void run() {
					if (CommonUtils.isNetWorkConnected(MyApplication.context)) {
						d(TAG, "is network connected");
						if (type.equals(Constant.COURSE_ONLINE)) {
						ObjectNode params = HttpUtils.generateObjectNode();
						params.put("sessionid", MyApplication.sessionId);
						params.put("t_course_id", String.valueOf(id));

						URL url = HttpUtils.generateUrlWithParams(
								Constant.SCHEMA_HTTPS, "api.lessons.example", Constant.PORT, Constant.PATH_L_COURSE_ONLINE_DETAIL, params);
						String method = "GET";
						ObjectNode result = HttpUtils.sendHttpRequest(url, null, null, method);
						
						d(TAG, "result: " + result);
						// The reply carries course info under LCourseInfo and comments under
						// CourseCommentList. Both text forms must be non-empty for the load to
						// count as a success.
						JsonNode courseNode = result.path("LCourseInfo");
						JsonNode commentListNode = result.path("CourseCommentList");
						String courseData = courseNode.toString();
						String commentData = commentListNode.toString();

						if (!"".equals(courseData) && !"".equals(commentData)) {
							lOnEntity.nickname = courseNode.path("u_nickname").asText();
							lOnEntity.sex = courseNode.path("u_sex").asText();
							lOnEntity.headportrait = courseNode.path("u_face_pic").asText();
							lOnEntity.constellation = courseNode.path("u_constellation").asText();
							lOnEntity.signature = courseNode.path("u_signature").asText();
							lOnEntity.account = courseNode.path("u_phone").asText();
							lOnEntity.age = courseNode.path("u_age").asInt();
							lOnEntity.background = courseNode.path("u_background").asText();
							
							lOnEntity.courseId = courseNode.path("t_course_id").asInt();
							lOnEntity.courseType = courseNode.path("t_course_type").asInt();
							lOnEntity.tag = courseNode.path("t_tag").asText();
							lOnEntity.title = courseNode.path("t_title").asText();
							lOnEntity.content = courseNode.path("t_content").asText();
							lOnEntity.publisherId = courseNode.path("t_publisher_id").asInt();
							lOnEntity.costType = courseNode.path("t_cost_type").asInt();
							lOnEntity.price = courseNode.path("t_price").asDouble();
							lOnEntity.isOnline = courseNode.path("t_is_online").asInt();
							lOnEntity.createTime = courseNode.path("t_release_time").asLong();
							lOnEntity.commentCount = courseNode.path("t_comment").asInt();
							lOnEntity.readCount = courseNode.path("t_read").asInt();

							// A server flag of 0 allows the action and 1 blocks it. Any other
							// value leaves bfavourite or bjoin as they were.
							lOnEntity.isFavourate = courseNode.path("t_isFavourited").asInt();
							if (lOnEntity.isFavourate == 0) {
								bfavourite = true;
							}
							else if(lOnEntity.isFavourate == 1) {
								bfavourite = false;
							}

							lOnEntity.isApplied = courseNode.path("t_isAppied").asInt();
							if (lOnEntity.isApplied == 0) {
								bjoin = true;
							}
							else if(lOnEntity.isApplied == 1) {
								bjoin = false;
							}
							
							lOnEntity.isReport = courseNode.path("t_isReported").asInt();

							d(TAG, "commentListNode.size(): " + commentListNode.size());
							d(TAG, "commentListNode: " + commentListNode.toString());
							// Walks the array from last to first, so a reply of [A, B, C] becomes
							// the list [C, B, A]. get returns null when the node is not an array,
							// and the loop then stops.
							for (int i = commentListNode.size() - 1; i >= 0  ; i--) {
								CommentEntity entity = new CommentEntity();
								JsonNode commentNode = commentListNode.get(i);
								if (commentNode != null) {
									entity.nickname = commentNode.path("u_nickname").asText();
									entity.headportrait = commentNode.path("u_face_pic").asText();
									entity.comment = commentNode.path("c_comment").asText();
									entity.time = commentNode.path("c_comment_time").asLong();
									listComment.add(entity);
								}
								else {
									d(TAG, "loadCourseDetail -> commentNode is null");
									break;
								}
							}
							handler.sendEmptyMessage(REQUEST_ONLINE_SUCCESS);
						}
						else {
							handler.sendEmptyMessage(REQUEST_ONLINE_FAIL);
						}
						}
						else if (type.equals(Constant.COURSE_OFFLINE)) {
							ObjectNode params = HttpUtils.generateObjectNode();
							params.put("sessionid", MyApplication.sessionId);
							params.put("t_course_id", String.valueOf(id));

							URL url = HttpUtils.generateUrlWithParams(
									Constant.SCHEMA_HTTPS, "api.lessons.example", Constant.PORT, Constant.PATH_L_COURSE_OFFLINE_DETAIL, params);
							String method = "GET";
							ObjectNode result = HttpUtils.sendHttpRequest(url, null, null, method);
							
							d(TAG, "result: " + result);
							JsonNode courseNode = result.path("LCourseInfo");
							JsonNode commentListNode = result.path("CourseCommentList");
							String courseData = courseNode.toString();
							String commentData = commentListNode.toString();

							if (!"".equals(courseData) && !"".equals(commentData)) {
								lOffEntity.nickname = courseNode.path("u_nickname").asText();
								lOffEntity.sex = courseNode.path("u_sex").asText();
								lOffEntity.headportrait = courseNode.path("u_face_pic").asText();
								lOffEntity.constellation = courseNode.path("u_constellation").asText();
								lOffEntity.background = courseNode.path("u_background").asText();
								lOffEntity.signature = courseNode.path("u_signature").asText();
								lOffEntity.account = courseNode.path("u_phone").asText();
								lOffEntity.age = courseNode.path("u_age").asInt();
								lOffEntity.courseId = courseNode.path("t_course_id").asInt();
								lOffEntity.address = courseNode.path("t_address").asText();
								lOffEntity.courseType = courseNode.path("t_course_type").asInt();
								lOffEntity.tag = courseNode.path("t_tag").asText();
								lOffEntity.title = courseNode.path("t_title").asText();
								lOffEntity.content = courseNode.path("t_content").asText();
								lOffEntity.costType = courseNode.path("t_cost_type").asInt();
								lOffEntity.publisherId = courseNode.path("t_publisher_id").asInt();
								lOffEntity.price = courseNode.path("t_price").asDouble();
								lOffEntity.isOnline = courseNode.path("t_is_online").asInt();
								lOffEntity.createTime = courseNode.path("t_release_time").asLong();
								lOffEntity.commentCount = courseNode.path("t_comment").asInt();
								lOffEntity.readCount = courseNode.path("t_read").asInt();
								
								lOffEntity.isFavourate = courseNode.path("t_isFavourited").asInt();
								if (lOffEntity.isFavourate == 0) {
									bfavourite = true;
								}
								else if(lOffEntity.isFavourate == 1) {
									bfavourite = false;
								}

								lOffEntity.isApplied = courseNode.path("t_isAppied").asInt();
								if (lOffEntity.isApplied == 0) {
									bjoin = true;
								}
								else if(lOffEntity.isApplied == 1) {
									bjoin = false;
								}
								
								lOffEntity.isReport = courseNode.path("t_isReported").asInt();

								d(TAG, "commentListNode.size(): " + commentListNode.size());
								d(TAG, "commentListNode: " + commentListNode.toString());
								for (int i = commentListNode.size() - 1; i >= 0 ; i--) {
									CommentEntity entity = new CommentEntity();
									JsonNode commentNode = commentListNode.get(i);
									if (commentNode != null) {
										entity.nickname = commentNode.path("u_nickname").asText();
										entity.headportrait = commentNode.path("u_face_pic").asText();
										entity.comment = commentNode.path("c_comment").asText();
										entity.time = commentNode.path("c_comment_time").asLong();
										listComment.add(entity);
									}
									else {
										d(TAG, "loadCourseDetail -> commentNode is null");
										break;
									}
								}
								handler.sendEmptyMessage(REQUEST_OFFLINE_SUCCESS);
							}
							else {
								handler.sendEmptyMessage(REQUEST_OFFLINE_FAIL);
							}
						}
					}
					else {
						d(TAG, "is not network connected");
						handler.sendEmptyMessage(REQUEST_NETWORK_ERROR);
					}
				
				}
			});
	}
	
	/**
	 * Sends the favourite request with the course id taken from the reply; it stays "" when type
	 * matches neither constant. Only a success status clears bfavourite. handlerData then picks
	 * the toast.
	 */
	private void favouriteToCorner(final String type) {
		d(TAG, "favouriteToCorner");
		ThreadUtils.execute(new Runnable() {
			
			@Override
			public void run() {
				if (CommonUtils.isNetWorkConnected(MyApplication.context)) {
					String id = "";
					d(TAG, "is network connected");
					if (type.equals(Constant.COURSE_ONLINE)) {
						id = lOnEntity.courseId + "";
					}
					else if(type.equals(Constant.COURSE_OFFLINE)) {
						id = lOffEntity.courseId + "";
					}
					
					ObjectNode params = HttpUtils.generateObjectNode();
					params.put("sessionid", MyApplication.sessionId);
					params.put("f_course_id", id);
					
					URL url = HttpUtils.generateUrlWithParams(
							Constant.SCHEMA_HTTPS, "api.lessons.example", Constant.PORT, Constant.PATH_FAVOURITE, params);
					String method = "GET";
					ObjectNode result = HttpUtils.sendHttpRequest(url, null, null, method);
					
					d(TAG, "result: " + result);
					if (!"".equals(result.toString())) {
						status = result.path("status").asInt(Constant.STATE_NONE);
						if (status == RESPONSE_CODE_SUCCESS) {
							bfavourite = false;
						}
					}
					
					// An empty reply sends RESULT_CODE_FAIL. Any other reply sends 0, and
					// handlerData reads status to choose the text; for example, status 1 shows
					// "失败".
					if (result.toString().equals("")) {
						handlerData.sendEmptyMessage(Constant.RESULT_CODE_FAIL);
					}
					else {
						handlerData.sendEmptyMessage(RESPONSE_CODE_SUCCESS);
					}
					
				}
				else {
					d(TAG, "is not network connected");
					handlerData.sendEmptyMessage(Constant.RESULT_CODE_NETWORK_ERROR);
				}
				
				
			}
		});
	}
	
	/**
	 * Same request pattern as favouriteToCorner. It also sends reportType as "type" and leaves the
	 * flags unchanged.
	 */
	private void reportToCorner(final String type) {
		d(TAG, "reportToCorner");
		ThreadUtils.execute(new Runnable() {
			
			@Override
			public void run() {
				if (CommonUtils.isNetWorkConnected(MyApplication.context)) {
					String id = "";
					d(TAG, "is network connected");
					if (type.equals(Constant.COURSE_ONLINE)) {
						id = lOnEntity.courseId + "";
					}
					else if(type.equals(Constant.COURSE_OFFLINE)) {
						id = lOffEntity.courseId + "";
					}
					
					ObjectNode params = HttpUtils.generateObjectNode();
					params.put("sessionid", MyApplication.sessionId);
					params.put("t_course_id", id);
					params.put("type", reportType+"");
					
					URL url = HttpUtils.generateUrlWithParams(
							Constant.SCHEMA_HTTPS, "api.lessons.example", Constant.PORT, Constant.PATH_REPORT, params);
					String method = "GET";
					ObjectNode result = HttpUtils.sendHttpRequest(url, null, null, method);
					
					d(TAG, "result: " + result);
					if (!"".equals(result.toString())) {
						status = result.path("status").asInt(Constant.STATE_NONE);
					}
					
					if (result.toString().equals("")) {
						handlerData.sendEmptyMessage(Constant.RESULT_CODE_FAIL);
					}
					else {
						handlerData.sendEmptyMessage(RESPONSE_CODE_SUCCESS);
					}
					

				}
				else {
					d(TAG, "is not network connected");
					handlerData.sendEmptyMessage(Constant.RESULT_CODE_NETWORK_ERROR);
				}
				

			}
		});
	}
	
	/**
	 * Apply request. Its result goes to handler, not handlerData, so a failed status shows
	 * APPLY_COURSE_FAIL and a lost network closes the screen. Here id stays null when type matches
	 * neither constant.
	 */
	private void joinToCorner(final String type) {
		d(TAG, "joinToCorner");
		ThreadUtils.execute(new Runnable() {
			
			@Override
			public void run() {
				if (CommonUtils.isNetWorkConnected(MyApplication.context)) {
					String id = null;
					d(TAG, "is network connected");
					if (type.equals(Constant.COURSE_ONLINE)) {
						id = lOnEntity.courseId + "";
					}
					else if(type.equals(Constant.COURSE_OFFLINE)) {
						id = lOffEntity.courseId + "";
					}
					
					ObjectNode params = HttpUtils.generateObjectNode();
					params.put("sessionid", MyApplication.sessionId);
					params.put("t_course_id", id);
					
					URL url = HttpUtils.generateUrlWithParams(
							Constant.SCHEMA_HTTPS, "api.lessons.example", Constant.PORT, Constant.PATH_APPLY, params);
					String method = "GET";
					ObjectNode result = HttpUtils.sendHttpRequest(url, null, null, method);
					
					d(TAG, "result: " + result);
					if (!"".equals(result.toString())) {
						status = result.path("status").asInt(Constant.STATE_NONE);
					}
					
					// The status that was just read, or the earlier one when the reply is empty,
					// decides between success and failure.
					if (status != RESPONSE_CODE_SUCCESS) {
						handler.sendEmptyMessage(APPLY_COURSE_FAIL);
					}
					else {
						handler.sendEmptyMessage(APPLY_COURSE_SUCCESS);
					}
					
					
				}
				else {
					d(TAG, "is not network connected");
					handler.sendEmptyMessage(REQUEST_NETWORK_ERROR);
				}
				
				
			}
		});
	}
	
	// 0: request answered (toast depends on status), 1: empty answer, 2: no network
	private static Handler handlerData = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			// Toasts the result of a favourite or report request. For code 0 it looks at the
			// shared status, and only status 0 shows "成功".
			d(TAG, "msg.what: " + msg.what);
			switch (msg.what) {
			case Constant.RESULT_CODE_NETWORK_ERROR:
				Tip.showToast(context, "网络连接有问题，请检查网络！");
				break;

			case RESPONSE_CODE_SUCCESS: 
				
				switch (status) {
				case RESPONSE_CODE_SUCCESS: 
					Tip.showToast(context, "成功");
					break;
				case RESPONSE_CODE_AUTH_FAIL: 
					Tip.showToast(context, "失败");
					break;

				case RESPONSE_CODE_DATA_ERROR: 
					Tip.showToast(context, "失败");
					break;

				default:
					Tip.showToast(context, "失败");
					break;
				}
				break;
			case Constant.RESULT_CODE_FAIL:
				Tip.showToast(context, "失败");
				break;
			}
		};
	};
	
	/**
	 * Binds the loaded entity of the given kind to the views. Both branches follow the same steps;
	 * the offline one also sets the address. It ends by building the adapter over listComment and
	 * scrolling to the top.
	 */
	private void setData(int type) {
		d(TAG, "setData() -> type: " + type);
		if (type == TYPE_ONLINE) {
			// The head portrait loads only when the URL is non-empty. If the load fails, the view
			// keeps its default image.
			if (!TextUtils.isEmpty(lOnEntity.headportrait)) {
				Picasso.with(this).load(lOnEntity.headportrait)
				.into(faceTarget = new Target(){
					@Override
					public void onBitmapFailed(Drawable errorDrawable) {
						return;
					}
					
					@Override
					public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
						cvLDetailFacePic.setImageBitmap(bitmap);
					}

					@Override
					public void onPrepareLoad(Drawable placeHolderDrawable) {
						return ;
					}
					
				});
			}
			tvLDetailName.setText(lOnEntity.nickname);
			// Only "男" gets the man icon. Any other value, including empty, gets the woman icon.
			if ("男".equals(lOnEntity.sex)) {
				ivLDetailSex.setImageResource(R.drawable.sex_man);
			}
			else {
				ivLDetailSex.setImageResource(R.drawable.sex_woman);
			}
			tvLDetailAge.setText(String.valueOf(lOnEntity.age));
			tvLDetailConstellation.setText(lOnEntity.constellation);
			tvLDetailSignature.setText(lOnEntity.signature);
			String tempCourseType = CourseScreenFragment.parseCourseType(lOnEntity.courseType);
			tvLDetailType.setText(tempCourseType);
			tvLDetailTag.setText(lOnEntity.tag);
			d(TAG, "setData() -> lOnEntity.readCount: " + lOnEntity.readCount);
			tvLDetailRead.setText(String.valueOf(lOnEntity.readCount));
			tvLDetailTitle.setText(lOnEntity.title);
			// A price of 0 shows "Free". Any other price shows its double form, so 25.5 shows
			// "25.5".
			if (lOnEntity.price == 0) {
				tvLDetailMoney.setText("Free");
			} else {
				tvLDetailMoney.setText(String.valueOf(lOnEntity.price));
			}
			tvLDetailContent.setText(lOnEntity.content);
			
			// Repeats the server flag here so the icon matches it. Only the value 1 switches the
			// icon on and blocks the action.
			if (lOnEntity.isFavourate == IS_FAVOURATE)
			{
				bfavourite = false;
				ivLDetailFavourate.setImageResource(R.drawable.favourites_on);
			}
			
			tvLDetailComment.setText(String.valueOf(lOnEntity.commentCount));
			
			if (lOnEntity.isApplied == IS_APPLIED)
			{
				bjoin = false;
				ivLDetailJoin.setImageResource(R.drawable.join_on);
			}
		} else if (type == TYPE_OFFLINE) {
			if (!TextUtils.isEmpty(lOffEntity.headportrait)) {
				Picasso.with(this).load(lOffEntity.headportrait)
				.into(faceTarget = new Target(){
					@Override
					public void onBitmapFailed(Drawable errorDrawable) {
						return;
					}
					
					@Override
					public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
						cvLDetailFacePic.setImageBitmap(bitmap);
					}

					@Override
					public void onPrepareLoad(Drawable placeHolderDrawable) {
						return ;
					}
					
				});
			}
			tvLDetailName.setText(lOffEntity.nickname);
			if ("男".equals(lOffEntity.sex)) {
				ivLDetailSex.setImageResource(R.drawable.sex_man);
			}
			else {
				ivLDetailSex.setImageResource(R.drawable.sex_woman);
			}
			tvLDetailAge.setText(String.valueOf(lOffEntity.age));
			tvLDetailConstellation.setText(lOffEntity.constellation);
			tvLDetailSignature.setText(lOffEntity.signature);
			String tempCourseType = CourseScreenFragment.parseCourseType(lOffEntity.courseType);
			tvLDetailType.setText(tempCourseType);
			tvLDetailTag.setText(lOffEntity.tag);
			tvLDetailRead.setText(String.valueOf(lOffEntity.readCount));
			tvLDetailTitle.setText(lOffEntity.title);
			if (lOffEntity.price == 0) {
				tvLDetailMoney.setText("Free");
			} else {
				tvLDetailMoney.setText(String.valueOf(lOffEntity.price));
			}
			tvLDetailAddress.setText(lOffEntity.address);
			tvLDetailContent.setText(lOffEntity.content);
			
			if (lOffEntity.isFavourate == IS_FAVOURATE)
			{
				bfavourite = false;
				ivLDetailFavourate.setImageResource(R.drawable.favourites_on);
			}
			
			tvLDetailComment.setText(String.valueOf(lOffEntity.commentCount));
			
			if (lOffEntity.isApplied == IS_APPLIED)
			{
				bjoin = false;
				ivLDetailJoin.setImageResource(R.drawable.join_on);
			}
		}
		d(TAG, "this.listComment.size(): " + listComment.size());
		// Built only here, after listComment is filled. Later insertions into the same list need
		// only notifyDataSetChanged.
		adapter = new CommentListAdapter(this, listComment);
		clvLDetailCommentCard.setAdapter(adapter);
		// Returns to the top after binding.
		svLDetailAll.smoothScrollTo(0, 0);
	}
	
	private void postShare()
	{
		// Needs MainActivity.instance and its controller to be set. The share board opens at the
		// bottom of this window's decor view.
		CustomShareBoard shareBoard = new CustomShareBoard(this, MainActivity.instance.controller);
		shareBoard.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
	}
}

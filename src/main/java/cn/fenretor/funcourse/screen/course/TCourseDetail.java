/*
 * Shows the detail screen for one course: it reads the course kind and id from the launching
 * Intent, fetches the course and its comments on a background thread, and lets the user share the
 * course, open the publisher's profile, report, favourite, apply for and comment on it. Every
 * network call runs through ThreadUtils.execute and reports back only by sending a message code to
 * the static handler, which updates views or closes the screen through the static instance and
 * context fields. The online and offline paths mirror each other and are chosen by the line
 * string. lineType creates the matching entity before any loading starts. The bfavourite and bjoin
 * flags stop repeat favourite and apply requests.
 */
package cn.fenretor.funcourse.screen.course;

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
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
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
import cn.fenretor.funcourse.data.entity.TCourseOfflineEntity;
import cn.fenretor.funcourse.data.entity.TCourseOnlineEntity;
import cn.fenretor.funcourse.screen.CourseScreenFragment;
import cn.fenretor.funcourse.screen.me.PersonalInfoActivity;
import cn.fenretor.funcourse.third.CustomShareBoard;
import cn.fenretor.funcourse.util.CommentListView;
import cn.fenretor.funcourse.util.CommonUtils;
import cn.fenretor.funcourse.util.CustomImageView;
import cn.fenretor.funcourse.util.DD;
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

import org.apache.http.util.TextUtils;

/**
 * 教育课程详情页面
 */

public class TCourseDetail extends Activity implements View.OnClickListener, CommentDialogFragment.CommentListener{

	private static final String TAG = "TCourseDetail";
	/** Picasso holds a Target weakly, so the screen keeps its head portrait's own. */
	private Target faceTarget;

	/**
	 * Receives the result codes posted by the worker runnables below and applies them to the
	 * screen; it reaches views only through the static instance set in init, so it always acts on
	 * the most recently created TCourseDetail rather than on the one that started the request.
	 */
	public static final Handler handler = new Handler(){
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			DD.d(TAG, "msg.what: " + msg.what);
			switch (msg.what) {
			// Sent by all five background tasks (load, favourite, report, apply, comment) when no
			// network is found, so losing the connection during a favourite or a comment also
			// hides the overlay and closes the page.
			case REQUEST_NETWORK_ERROR:
				instance.rlLoading.setVisibility(View.INVISIBLE);
				Tip.showToast(context, "网络连接失败");
				instance.finish();
				instance.overridePendingTransition(R.anim.activity_come_from_left, R.anim.activity_exit_to_right);
				break;
			// The worker thread has already filled tOnEntity and listComment before posting this
			// code, so setData only has to copy those values into the views.
			case REQUEST_ONLINE_SUCCESS:
				DD.d(TAG, "case -> REQUEST_ONLINE_SUCCESS");
				instance.rlLoading.setVisibility(View.INVISIBLE);
				instance.setData(TYPE_ONLINE);
				break;
			// A failed load closes the screen without a toast; only the network-error case tells
			// the user why.
			case REQUEST_ONLINE_FAIL:
				DD.d(TAG, "case -> REQUEST_ONLINE_FAIL");
				instance.rlLoading.setVisibility(View.INVISIBLE);
				instance.finish();
				instance.overridePendingTransition(R.anim.activity_come_from_left, R.anim.activity_exit_to_right);
				break;
			case REQUEST_OFFLINE_SUCCESS:
				DD.d(TAG, "case -> REQUEST_OFFLINE_SUCCESS");
				instance.rlLoading.setVisibility(View.INVISIBLE);
				instance.setData(TYPE_OFFLINE);
				break;
			case REQUEST_OFFLINE_FAIL:
				DD.d(TAG, "case -> REQUEST_OFFLINE_FAIL");
				instance.rlLoading.setVisibility(View.INVISIBLE);
				instance.finish();
				instance.overridePendingTransition(R.anim.activity_come_from_left, R.anim.activity_exit_to_right);
				break;
			// Clearing bfavourite makes a second tap on the favourite row show the "already
			// favourited" toast instead of sending another request.
			case COLLECT_COURSE_SUCCESS:
				instance.ivTDetailFavourate.setImageResource(R.drawable.favourites_on);
				instance.bfavourite = false;
				Tip.showToast(context, "收藏课程成功");
				break;
			case COLLECT_COURSE_FAIL:
				Tip.showToast(context, "收藏课程失败");
				break;
			case REPORT_COURSE_SUCCESS:
				Tip.showToast(context, "举报课程成功，我们会尽快处理");
				break;
			case REPORT_COURSE_FAIL:
				Tip.showToast(context, "举报课程失败");
				break;
			// Clearing bjoin makes later taps on the join row show the "already applied" toast
			// instead of opening the confirm dialog again.
			case APPLY_COURSE_SUCCESS:
				instance.bjoin = false;
				Tip.showToast(context, "报名课程中");
				break;
			case APPLY_COURSE_FAIL:
				Tip.showToast(context, "报名课程失败");
				break;
			// refreshComment reads the content and headUrl fields, which onCommentComplete and the
			// comment worker set before this code is posted.
			case COMMENT_COURSE_SUCCESS:
				instance.refreshComment();
				Tip.showToast(context, "评论成功");
				break;
			case COMMENT_COURSE_FAIL:
				Tip.showToast(context, "评论失败");
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Codes carried in Message.what from the worker threads to handler; they must stay distinct
	 * because the switch matches on the exact value.
	 */
	private static final int REQUEST_NETWORK_ERROR = 0;
	private static final int REQUEST_ONLINE_SUCCESS = 1;
	private static final int REQUEST_ONLINE_FAIL = 2;
	private static final int REQUEST_OFFLINE_SUCCESS = 3;
	private static final int REQUEST_OFFLINE_FAIL = 4;
	private static final int COLLECT_COURSE_SUCCESS = 5;
	private static final int COLLECT_COURSE_FAIL = 6;
	private static final int REPORT_COURSE_SUCCESS = 7;
	private static final int REPORT_COURSE_FAIL = 8;
	private static final int APPLY_COURSE_SUCCESS = 9;
	private static final int APPLY_COURSE_FAIL = 10;
	private static final int COMMENT_COURSE_SUCCESS = 11;
	private static final int COMMENT_COURSE_FAIL = 12;

	/**
	 * IS_FAVOURATE and IS_APPLIED are the server flag value meaning "yes"; TYPE_ONLINE and
	 * TYPE_OFFLINE tell setData which entity to read.
	 */
	private static final int IS_FAVOURATE = 1;
	private static final int IS_APPLIED = 1;
	private static final int TYPE_ONLINE = 1;
	private static final int TYPE_OFFLINE = 2;
	/**
	 * Report reason sent with the report request, from 1 to 3; showDialogReport resets it to 1
	 * each time it opens, to match the preselected first item.
	 */
	private static int reportType = 0;
	@SuppressWarnings("unused")
	private static int status = Constant.STATE_NONE;
	/**
	 * Set in init and read by the static handler, which has no other way to reach the Activity.
	 */
	private static Context context;
	private static TCourseDetail instance;

	private TextView tvTDetailAddress;
	private TextView tvTDetailAge;
	private TextView tvTDetailComment;
	private LinearLayout llTDetailComment;
	private TextView tvTDetailConstellation;
	private TextView tvTDetailContent;
	private TextView tvTDetailMoney;
	private TextView tvTDetailName;
	private TextView tvTDetailPerLimit;
	private TextView tvTDetailRead;
	private TextView tvTDetailScore;
	private TextView tvTDetailSignature;
	private TextView tvTDetailTag;
	private TextView tvTDetailTime;
	private TextView tvTDetailTitle;
	private TextView tvTDetailType;
	private LinearLayout llTDetailJoin;
	private LinearLayout llTDetailFavourate;
	private CustomImageView cvTDetailFacePic;
	private ImageView ivTDetailBack;
	private TextView tvTDetailReport;
	private ImageView ivTDetailShare;
	private ImageView ivTDetailSex;
	private ImageView ivTDetailFavourate;
	private ImageView ivTDetailJoin;

	private ScrollView svTDetailAll;
	//评论列表
	private CommentListView clvTDetailCommentCard;
	private RelativeLayout rlLoading;

	/**
	 * Only the entity that matches line is created in lineType; the other one stays null for the
	 * life of the screen.
	 */
	private TCourseOnlineEntity tOnEntity;
	private TCourseOfflineEntity tOffEntity;
	/**
	 * Filled by the load worker and by refreshComment; the adapter is built over this same list,
	 * so adding to it and calling notifyDataSetChanged is enough to update the comment list.
	 */
	private ArrayList<CommentEntity> listComment;
	
	/**
	 * Compared against Constant.COURSE_ONLINE and Constant.COURSE_OFFLINE to choose the entity,
	 * the request path and the address row.
	 */
	private String line;//线上或者线下
	/**
	 * Holds -1 when the Intent carries no courseId, which lineType treats as a reason to close the
	 * screen.
	 */
	private int id;	//课程ID
	private CommentListAdapter adapter;

	/**
	 * True means the action is still allowed; the loader sets them from the server's favourite and
	 * applied flags, and the success handler cases clear them.
	 */
	private Boolean bjoin = true;
	private Boolean bfavourite = true;

	/**
	 * headUrl comes from the head-portrait request made after a comment is saved; content keeps
	 * the last submitted comment text so refreshComment can show it locally.
	 */
	private String headUrl;
	private String nickname;
	private String content;
	@SuppressWarnings("unused")
	private long time;

	private RelativeLayout rlTDetailPerson;
	private RelativeLayout rlTDetailCard;
	private LinearLayout llTDetailAddress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView; init has to run before lineType,
		// because lineType uses llTDetailAddress and rlLoading.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_t_course_detail);
		init();
		lineType();
	}

	private void lineType() {
		Intent intent = getIntent();
		line = intent.getStringExtra("line");
		// -1 is the fallback when the extra is absent, and it matches the check further down in
		// this method.
		id = intent.getIntExtra("courseId", -1);
		DD.d(TAG, "onCreate() -> line: " + line +  ", id: " + id);
		DD.d(TAG, "onCreate(), MyApplication.sessionid: " + MyApplication.sessionId);
		// The address row is shown only for offline courses; setData fills it only in the offline
		// branch.
		if (Constant.COURSE_ONLINE.equals(line)) {
			llTDetailAddress.setVisibility(View.GONE);
			if (tOnEntity == null) {
				tOnEntity = new TCourseOnlineEntity();
			}
		} else if(Constant.COURSE_OFFLINE.equals(line)){
			llTDetailAddress.setVisibility(View.VISIBLE);
			if (tOffEntity == null) {
				tOffEntity = new TCourseOfflineEntity();
			}
		}
		
		// A launch with no "line" extra or no courseId closes the screen at once; otherwise the
		// loading overlay stays up until the handler gets a result code.
		if (line != null && id != -1) {
			DD.d(TAG, "do loadCourseDetail()");
			rlLoading.setVisibility(View.VISIBLE);
			loadCourseDetail(line, id);
		}
		else {
			finish();
			// instance is this Activity, already assigned in init.
			instance.overridePendingTransition(R.anim.activity_come_from_left, R.anim.activity_exit_to_right);
		}
	}
	
	/**
	 * 设置数据
	 */
	@SuppressWarnings("deprecation")
	private void setData(int type) {
		// Must run on the main thread, after the load worker has filled the entity for the given
		// type; the handler calls it only on a load success code.
		DD.d(TAG, "setData() -> type: " + type);
		if (type == TYPE_ONLINE) {
			// Picasso loads the portrait asynchronously and hands the bitmap to the target, which
			// sets it on the round face view; an empty URL leaves the view as it is.
			if (!TextUtils.isEmpty(tOnEntity.headportrait)) {
				Picasso.with(this)
				.load(tOnEntity.headportrait)
				.into(faceTarget = new Target() {
					
					@Override
					public void onPrepareLoad(Drawable placeholder) {
						
					}
					
					@Override
					public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
						cvTDetailFacePic.setImageBitmap(bitmap);
					}
					
					@Override
					public void onBitmapFailed(Drawable errorDrawable) {
						
					}
				});
			}
			tvTDetailName.setText(tOnEntity.nickname);
			// Any sex value other than "男", including empty text from a missing field, gets the
			// woman icon.
			if ("男".equals(tOnEntity.sex)) {
				ivTDetailSex.setImageResource(R.drawable.sex_man);
			} else {
				ivTDetailSex.setImageResource(R.drawable.sex_woman);
			}
			tvTDetailAge.setText(String.valueOf(tOnEntity.age));
			tvTDetailConstellation.setText(tOnEntity.constellation);
			tvTDetailSignature.setText(tOnEntity.signature);
			// Type, time range and "applied / limit" text are formatted by static helpers on
			// CourseScreenFragment, so both branches display them the same way.
			String tempCourseType = CourseScreenFragment.parseCourseType(tOnEntity.courseType);
			tvTDetailType.setText(tempCourseType);
			tvTDetailTag.setText(tOnEntity.tag);
			tvTDetailScore.setText(String.valueOf(tOnEntity.average));
			tvTDetailRead.setText(String.valueOf(tOnEntity.readCount));
			tvTDetailTitle.setText(tOnEntity.title);
			String tempTime = CourseScreenFragment.praseTime(tOnEntity.beginTime, tOnEntity.endTime);
			tvTDetailTime.setText(tempTime);
			String tempPersonCount = CourseScreenFragment.parsePersonCount(tOnEntity.applied, tOnEntity.personLimit);
			tvTDetailPerLimit.setText(tempPersonCount);
			// A price of exactly zero is shown as "Free"; any other value is shown as its number.
			if (tOnEntity.price == 0) {
				tvTDetailMoney.setText("Free");
			} else {
				tvTDetailMoney.setText(String.valueOf(tOnEntity.price));
			}
			tvTDetailContent.setText(tOnEntity.content);
			// In the online branch only the icon changes here; bfavourite and bjoin were already
			// set by the load worker.
			if (tOnEntity.isFavourate == IS_FAVOURATE) {
				ivTDetailFavourate.setImageResource(R.drawable.favourites_on);
			}
			tvTDetailComment.setText(String.valueOf(tOnEntity.commentCount));
			if (tOnEntity.isApplied == IS_APPLIED) {
				ivTDetailJoin.setImageResource(R.drawable.join_on);
			}
		} else if (type == TYPE_OFFLINE) {
			if (!TextUtils.isEmpty(tOffEntity.headportrait)) {
				Picasso.with(this)
				.load(tOffEntity.headportrait)
				.into(faceTarget = new Target() {
					
					@Override
					public void onPrepareLoad(Drawable placeholder) {
						
					}
					
					@Override
					public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
						cvTDetailFacePic.setImageBitmap(bitmap);
					}
					
					@Override
					public void onBitmapFailed(Drawable errorDrawable) {
						
					}
				});
			}
			tvTDetailName.setText(tOffEntity.nickname);
			if ("男".equals(tOffEntity.sex)) {
				ivTDetailSex.setImageResource(R.drawable.sex_man);
			} else {
				ivTDetailSex.setImageResource(R.drawable.sex_woman);
			}
			tvTDetailAge.setText(String.valueOf(tOffEntity.age));
			tvTDetailConstellation.setText(tOffEntity.constellation);
			String tempTime = CourseScreenFragment.praseTime(tOffEntity.beginTime, tOffEntity.endTime);
			tvTDetailTime.setText(tempTime);
			tvTDetailScore.setText(String.valueOf(tOffEntity.average));
			tvTDetailSignature.setText(tOffEntity.signature);
			String tempCourseType = CourseScreenFragment.parseCourseType(tOffEntity.courseType);
			tvTDetailType.setText(tempCourseType);
			tvTDetailTag.setText(tOffEntity.tag);
			tvTDetailRead.setText(String.valueOf(tOffEntity.readCount));
			tvTDetailTitle.setText(tOffEntity.title);
			if (tOffEntity.price == 0) {
				tvTDetailMoney.setText("Free");
			} else {
				tvTDetailMoney.setText(String.valueOf(tOffEntity.price));
			}
			// Address and remark are joined with a single space.
			tvTDetailAddress.setText(tOffEntity.address + " " + tOffEntity.remark);
			String tempPersonCount = CourseScreenFragment.parsePersonCount(tOffEntity.applied, tOffEntity.personLimit);
			tvTDetailPerLimit.setText(tempPersonCount);
			tvTDetailContent.setText(tOffEntity.content);
			// The offline branch clears the flags here as well as in the loader; either way a
			// favourited or applied course blocks a repeat request.
			if (tOffEntity.isFavourate == IS_FAVOURATE) {
				bfavourite = false;
				ivTDetailFavourate.setImageResource(R.drawable.favourites_on);
			}
			tvTDetailComment.setText(String.valueOf(tOffEntity.commentCount));
			if (tOffEntity.isApplied == IS_APPLIED) {
				bjoin = false;
				ivTDetailJoin.setImageResource(R.drawable.join_on);
		}
		}
		// The adapter is created here, after loading finishes, so refreshComment can only run once
		// setData has run at least once.
		DD.d(TAG, "this.listComment.size(): " + this.listComment.size());
		adapter = new CommentListAdapter(this, this.listComment);
		clvTDetailCommentCard.setAdapter(adapter);
		
		//强制让当前ScrollView滚动到顶部
		svTDetailAll.smoothScrollTo(0, 0);
	}

	/**
	 * 初始化
	 */
	private void init() {
		// The static handler reaches this screen only through these two fields.
		context = this;
		instance = this;

		// The list is created before loading starts, because the load worker adds comments to it
		// straight away.
		listComment = new ArrayList<>();

		clvTDetailCommentCard = (CommentListView)findViewById(R.id.lv_detail_t_comment);
		tvTDetailAddress = (TextView)findViewById(R.id.tv_detail_t_address);
		tvTDetailAge = (TextView)findViewById(R.id.tv_detail_t_card_age);
		tvTDetailComment = (TextView)findViewById(R.id.tv_detail_t_comment);
		llTDetailComment = (LinearLayout)findViewById(R.id.ll_detail_t_comment);
		tvTDetailConstellation = (TextView)findViewById(R.id.tv_detail_t_card_constellation);
		tvTDetailContent = (TextView)findViewById(R.id.tv_detail_t_content);
		tvTDetailMoney = (TextView)findViewById(R.id.tv_detail_t_money);
		tvTDetailName = (TextView)findViewById(R.id.tv_detail_t_card_name);
		tvTDetailPerLimit = (TextView)findViewById(R.id.tv_detail_t_per_limit);
		tvTDetailRead = (TextView)findViewById(R.id.tv_detail_t_read);
		tvTDetailScore = (TextView)findViewById(R.id.tv_detail_t_score);
		tvTDetailSignature = (TextView)findViewById(R.id.tv_detail_t_card_signature);
		tvTDetailTag = (TextView)findViewById(R.id.tv_detail_t_tag);
		tvTDetailTime = (TextView)findViewById(R.id.tv_detail_t_time);
		tvTDetailTitle = (TextView)findViewById(R.id.tv_detail_t_title);
		tvTDetailType = (TextView)findViewById(R.id.tv_detail_t_type);
		llTDetailJoin = (LinearLayout)findViewById(R.id.ll_detail_t_join);
		llTDetailFavourate = (LinearLayout)findViewById(R.id.ll_detail_t_favourate);
		cvTDetailFacePic = (CustomImageView)findViewById(R.id.cv_detail_t_card_face_pic);
		ivTDetailBack = (ImageView)findViewById(R.id.iv_detail_t_card_back);
		tvTDetailReport = (TextView)findViewById(R.id.tv_detail_t_card_report);
		ivTDetailShare = (ImageView)findViewById(R.id.iv_detail_t_card_share);
		ivTDetailSex = (ImageView)findViewById(R.id.iv_detail_t_card_sex);
		ivTDetailFavourate = (ImageView)findViewById(R.id.iv_detail_t_favourate);
		svTDetailAll = (ScrollView)findViewById(R.id.sv_detail_t_scrollview);
		ivTDetailJoin = (ImageView)findViewById(R.id.iv_detail_t_join);
		rlTDetailPerson = (RelativeLayout)findViewById(R.id.rl_detail_t_card_person);
		rlTDetailCard = (RelativeLayout)findViewById(R.id.rl_detail_t_person_card);
		llTDetailAddress = (LinearLayout)findViewById(R.id.ll_detail_t_address);
		rlLoading = (RelativeLayout)findViewById(R.id.rl_loading);
		// The loading overlay consumes every touch so views beneath it cannot be tapped while a
		// load runs; performClick is still invoked for the touched view.
		rlLoading.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				//消耗掉事件不分发
				v.performClick();
				return true;
			}
		});

		// All tappable areas share onClick, which switches on the view id.
		ivTDetailShare.setOnClickListener(this);
		rlTDetailPerson.setOnClickListener(this);
		rlTDetailCard.setOnClickListener(this);
		ivTDetailBack.setOnClickListener(this);
		tvTDetailReport.setOnClickListener(this);
		llTDetailComment.setOnClickListener(this);
		llTDetailFavourate.setOnClickListener(this);
		llTDetailJoin.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Every case below is keyed by one of the view ids registered in init.
		switch (v.getId()) {
		//转发
		case R.id.iv_detail_t_card_share:
			postShare();
			break;
			//查看个人信息
		case R.id.rl_detail_t_card_person:
		// Both the portrait area and the card area open the same profile screen.
		case R.id.rl_detail_t_person_card:
			Intent intent = new Intent();
			intent.setClass(TCourseDetail.this, PersonalInfoActivity.class);
			if (isFriend()) {
				intent.putExtra("type", Constant.TYPE_USER_FRIEND);
			} else {
				intent.putExtra("type", Constant.TYPE_USER_STRANGER);
			}
			// The account comes from the entity of the current line; a null account falls back to
			// the logged-in user, which then counts as visiting oneself. For example, when the
			// publisher's account equals lastLoginedUsername, visitorType is VISITOR_TYPE_MYSELF.
			String account = null;
			if (Constant.COURSE_ONLINE.equals(line)) {
				account = tOnEntity.account;
			} else {
				account = tOffEntity.account;
			}
			if (account == null) {
				account = MyApplication.lastLoginedUsername;
			}
			int visitorType = -1;
			if (account.equals(MyApplication.lastLoginedUsername)) {
				visitorType = Constant.VISITOR_TYPE_MYSELF;
			} else {
				visitorType = Constant.VISITOR_TYPE_OTHERS;
			}
			intent.putExtra("account", account);
			intent.putExtra("visitorType", visitorType);
			startActivity(intent);
			overridePendingTransition(R.anim.activity_come_from_right, R.anim.activity_exit_to_left);
			break;
			//返回
		case R.id.iv_detail_t_card_back:
			finish();
			instance.overridePendingTransition(R.anim.activity_come_from_left, R.anim.activity_exit_to_right);
			break;
			//举报
		case R.id.tv_detail_t_card_report:
			showDialogReport();
			break;
			//收藏
		case R.id.ll_detail_t_favourate:
			// A request is sent only while bfavourite is true; the loader or a favourite success
			// clears it.
			if (bfavourite) {
				favouriteToCorner(line);
			} else {
				Tip.showToast(TCourseDetail.this, "您已经收藏了此课程");
			}
			break;
			//参加
		case R.id.ll_detail_t_join:
			// The confirm dialog appears only while bjoin is true; the loader or an apply success
			// clears it.
			if (bjoin) {
				showDialogJoin();
			} else {
				Tip.showToast(TCourseDetail.this, "您已经报名了此课程，不能重复报名");
			}
			break;
			//评论
		case R.id.ll_detail_t_comment:
			// The dialog reports the typed text back through onCommentComplete, because this
			// Activity implements CommentListener.
			CommentDialogFragment dialog = new CommentDialogFragment();
			dialog.show(getFragmentManager(), "CommentDialogFragment");
			break;
		default:
			break;
		}
	}

	@Override
	public void onCommentComplete(String content) {
		// Null or empty text only shows a toast. Otherwise the text is stored in the content field
		// before sending, because refreshComment reads it after the server confirms the comment.
		if (null == content || "".equals(content)) {
			//评论内容为空
			Tip.showToast(TCourseDetail.this, "内容不能为空", Toast.LENGTH_SHORT);
		} else {
			this.content = content;
			//评论
			comment(content);
		}
	}

	/**
	 * 评论成功，刷新评论列表
	 */
	public void refreshComment() {
		DD.d(TAG, "refreshComment()");
		// Instead of reloading comments from the server, a local entry is built with the fixed
		// nickname "我", the head-portrait URL fetched after posting, and the current time in
		// milliseconds, and it is put at the top of the list.
		CommentEntity entity = new CommentEntity();
		entity.headportrait = headUrl;
		entity.nickname = "我";
		// Keeps the displayed comment text non-null.
		if (null == content) {
			content = "";
		}
		entity.comment = content;
		entity.time = new Date().getTime();
		listComment.add(0, entity);
		
		// The comment count is raised locally so the label matches the list without a reload; line
		// is non-null here, because loading only starts when it is set.
		if (line.equals(Constant.COURSE_ONLINE)) {
			tOnEntity.commentCount++;
			tvTDetailComment.setText(String.valueOf(tOnEntity.commentCount));
		} else if (line.equals(Constant.COURSE_OFFLINE)){
			tOffEntity.commentCount++;
			tvTDetailComment.setText(String.valueOf(tOffEntity.commentCount));
		}
		
		DD.d(TAG, "refreshComment() -> entity.headportrait: " + entity.headportrait);
		DD.d(TAG, "refreshComment() -> entity.nickname: " + entity.nickname);
		DD.d(TAG, "refreshComment() -> entity.content: " + entity.comment);
		DD.d(TAG, "refreshComment() -> entity.time: " + entity.time);
		// The adapter shares listComment, so this redraws the list with the new first entry.
		adapter.notifyDataSetChanged();
	}

	/**
	 * 判断是否是好友
	 */
	private boolean isFriend() {
		//TODO 判断是否是好友
		return true;
	}

	/**
	 * 显示举报信息的对话框
	 */
	private void showDialogReport() {
		// The item order maps to reportType 1, 2 and 3 in the listener below.
		final CharSequence[] items = { "垃圾、敏感、欺诈信息", "传播色情、暴力、反动等信息", "不实信息" };
		// Reset to match the preselected index 0, so pressing confirm without choosing sends
		// reason 1.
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

		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Sends whichever reason was last chosen; reportType is a static field, so the
				// worker reads its value at the moment it builds the request.
				reportToCorner(line);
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
	 * 显示参与课程的对话框
	 */
	private void showDialogJoin() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setIcon(this.getResources().getDrawable(R.drawable.ic_launcher));
		dialog.setMessage("你确定报名参加此课程？");
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Applying needs the course id, which joinToCorner reads from the entity filled by
				// the loader.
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
	 * 请求课程详情
	 */
	private void loadCourseDetail(final String type, final int id) {
		// The worker writes the entity fields, the favourite and join flags and listComment from a
		// background thread, then posts a single result code; setData reads those values on the
		// handler side only after that message arrives.
		ThreadUtils.execute(new Runnable() {

			@Override
			public void run() {
				//判断是否连接网络
				if (CommonUtils.isNetWorkConnected(MyApplication.context)) {
					DD.d(TAG, "is network connected");
					if (type.equals(Constant.COURSE_ONLINE)) {
						//收集请求到的参数
						ObjectNode params = HttpUtils.generateObjectNode();
						params.put("sessionid", MyApplication.sessionId);
						// The course id goes as a string query parameter together with the session
						// id.
						params.put("t_course_id", String.valueOf(id));

						//拼接url
						URL url = HttpUtils.generateUrlWithParams(Constant.SCHEMA_HTTPS, 
								"api.courses.example", Constant.PORT, 
								Constant.PATH_T_COURSE_ONLINE_DETAIL, 
								params);
						String method = "GET";
						//发送网络请求
						ObjectNode result = HttpUtils.sendHttpRequest(url, null, null, method);
						DD.d(TAG, "result: " + result);
						//解析返回数据
						JsonNode courseNode = result.path("TCourseInfo");
						JsonNode commentListNode = result.path("CourseCommentList");
						String courseData = courseNode.toString();
						String commentData = commentListNode.toString();
						if(!"".equals(courseData) && !"".equals(commentData)) {
							tOnEntity.nickname = courseNode.path("u_nickname").asText();
							tOnEntity.sex = courseNode.path("u_sex").asText();
							tOnEntity.headportrait = courseNode.path("u_face_pic").asText();
							tOnEntity.background = courseNode.path("u_background").asText();
							tOnEntity.constellation = courseNode.path("u_constellation").asText();
							tOnEntity.age = courseNode.path("u_age").asInt();
							tOnEntity.account = courseNode.path("u_phone").asText();
							tOnEntity.courseId = courseNode.path("t_course_id").asInt();
							tOnEntity.courseType = courseNode.path("t_course_type").asInt();
							tOnEntity.tag = courseNode.path("t_tag").asText();
							tOnEntity.title = courseNode.path("t_title").asText();
							tOnEntity.content = courseNode.path("t_content").asText();
							tOnEntity.signature = courseNode.path("u_signature").asText();
							tOnEntity.personLimit = courseNode.path("t_per_limit").asInt();
							tOnEntity.costType = courseNode.path("t_cost_type").asInt();
							tOnEntity.price = courseNode.path("t_price").asDouble();
							tOnEntity.isOnline = courseNode.path("t_is_online").asInt();
							tOnEntity.publisherId = courseNode.path("t_publisher_id").asInt();
							tOnEntity.createTime = courseNode.path("t_release_time").asLong();
							tOnEntity.commentCount = courseNode.path("t_comment").asInt();
							tOnEntity.readCount = courseNode.path("t_read").asInt();
							tOnEntity.isFavourate = courseNode.path("t_isFavourited").asInt();
							// Only 0 and 1 change the flags; any other value leaves them at their
							// current state.
							if (tOnEntity.isFavourate == 0) {
								bfavourite = true;
							} else if (tOnEntity.isFavourate == 1) {
								bfavourite = false;
							}
							tOnEntity.isApplied = courseNode.path("t_isAppied").asInt();
							if (tOnEntity.isApplied == 0) {
								bjoin = true;
							} else if (tOnEntity.isApplied == 1) {
								bjoin = false;
							}
							tOnEntity.isReport = courseNode.path("t_isReported").asInt();
							tOnEntity.average = courseNode.path("t_avarage").asDouble();
							tOnEntity.applied = courseNode.path("t_Applied").asInt();
							tOnEntity.beginTime = courseNode.path("t_begin_time").asLong();
							tOnEntity.endTime = courseNode.path("t_end_time").asLong();
							
							DD.d(TAG, "commentListNode.size(): " + commentListNode.size());
							DD.d(TAG, "commentListNode: " + commentListNode.toString());
							// The loop walks from the last index down, so listComment holds the
							// comments in reverse of the server's order: an array [a, b, c]
							// becomes [c, b, a]. A missing node has size 0 and adds nothing; if
							// the node is an object, get(i) returns null and the loop stops.
							for (int i = commentListNode.size()-1; i >= 0; i--) {
								CommentEntity entity = new CommentEntity();
								JsonNode commentNode = commentListNode.get(i);
								if (commentNode == null) {
									DD.d(TAG, "loadCourseDetail -> commentNode is null");
									break;
								}
								entity.nickname = commentNode.path("u_nickname").asText();
								entity.headportrait = commentNode.path("u_face_pic").asText();
								entity.comment = commentNode.path("c_comment").asText();
								entity.time = commentNode.path("c_comment_time").asLong();
								listComment.add(entity);
							}
							// Posted only after every field and comment is stored, so the handler
							// never renders a half-filled entity.
							handler.sendEmptyMessage(REQUEST_ONLINE_SUCCESS);
						}else {
							handler.sendEmptyMessage(REQUEST_ONLINE_FAIL);
						}
					} else if (type.equals(Constant.COURSE_OFFLINE)) {
						//收集请求到的参数
						ObjectNode params = HttpUtils.generateObjectNode();
						params.put("sessionid", MyApplication.sessionId);
						params.put("t_course_id", String.valueOf(id));

						//拼接url
						URL url = HttpUtils.generateUrlWithParams(Constant.SCHEMA_HTTPS, 
								"api.courses.example", Constant.PORT, 
								Constant.PATH_T_COURSE_OFFLINE_DETAIL, 
								params);
						String method = "GET";
						//发送网络请求
						ObjectNode result = HttpUtils.sendHttpRequest(url, null, null, method);
						DD.d(TAG, "result: " + result);
						//解析返回数据
						JsonNode courseNode = result.path("TCourseInfo");
						JsonNode commentListNode = result.path("CourseCommentList");
						String courseData = courseNode.toString();
						String commentData = commentListNode.toString();
						if(!"".equals(courseData) && !"".equals(commentData)) {
							tOffEntity.nickname = courseNode.path("u_nickname").asText();
							tOffEntity.sex = courseNode.path("u_sex").asText();
							tOffEntity.headportrait = courseNode.path("u_face_pic").asText();
							tOffEntity.background = courseNode.path("u_background").asText();
							tOffEntity.constellation = courseNode.path("u_constellation").asText();
							tOffEntity.age = courseNode.path("u_age").asInt();
							tOffEntity.signature = courseNode.path("u_signature").asText();
							tOffEntity.account = courseNode.path("u_phone").asText();
							tOffEntity.courseId = courseNode.path("t_course_id").asInt();
							tOffEntity.courseType = courseNode.path("t_course_type").asInt();
							tOffEntity.tag = courseNode.path("t_tag").asText();
							tOffEntity.title = courseNode.path("t_title").asText();
							tOffEntity.content = courseNode.path("t_content").asText();
							tOffEntity.remark = courseNode.path("t_remark").asText();
							tOffEntity.personLimit = courseNode.path("t_per_limit").asInt();
							tOffEntity.costType = courseNode.path("t_cost_type").asInt();
							tOffEntity.price = courseNode.path("t_price").asDouble();
							tOffEntity.isOnline = courseNode.path("t_is_online").asInt();
							tOffEntity.createTime = courseNode.path("t_release_time").asLong();
							tOffEntity.publisherId = courseNode.path("t_publisher_id").asInt();
							tOffEntity.commentCount = courseNode.path("t_comment").asInt();
							tOffEntity.readCount = courseNode.path("t_read").asInt();
							tOffEntity.address = courseNode.path("t_address").asText();
							tOffEntity.isFavourate = courseNode.path("t_isFavourited").asInt();
							// The flags are derived here the same way as in the online branch: 0
							// allows the action, 1 blocks it.
							if (tOffEntity.isFavourate == 0) {
								bfavourite = true;
							} else if (tOffEntity.isFavourate == 1) {
								bfavourite = false;
							}
							tOffEntity.isApplied = courseNode.path("t_isAppied").asInt();
							if (tOffEntity.isApplied == 0) {
								bjoin = true;
							} else if (tOffEntity.isApplied == 1) {
								bjoin = false;
							}
							tOffEntity.isReport = courseNode.path("t_isReported").asInt();
							tOffEntity.average = courseNode.path("t_avarage").asDouble();
							tOffEntity.applied = courseNode.path("t_Applied").asInt();
							tOffEntity.beginTime = courseNode.path("t_begin_time").asLong();
							tOffEntity.endTime = courseNode.path("t_end_time").asLong();
							
							// Same reverse-order copy as in the online branch.
							for (int i = commentListNode.size()-1; i >= 0; i--) {
								CommentEntity entity = new CommentEntity();
								JsonNode commentNode = commentListNode.get(i);
								if (commentNode == null) {
									DD.d(TAG, "loadCourseDetail -> commentNode is null");
									break;
								}
								entity.nickname = commentNode.path("u_nickname").asText();
								entity.headportrait = commentNode.path("u_face_pic").asText();
								entity.comment = commentNode.path("c_comment").asText();
								entity.time = commentNode.path("c_comment_time").asLong();
								listComment.add(entity);
							}
							handler.sendEmptyMessage(REQUEST_OFFLINE_SUCCESS);
						}else {
							handler.sendEmptyMessage(REQUEST_OFFLINE_FAIL);
						}
					}
				} else {
					//网络没有连接
					DD.d(TAG, "is not network connected");
					handler.sendEmptyMessage(REQUEST_NETWORK_ERROR);
				}
			}
		});
	}

	/**
	 * 收藏本课程到服务器
	 */
	private void favouriteToCorner(final String type) {
		// The course id is read from the entity filled by the loader, so a favourite sent before
		// loading finishes carries that entity's default id.
		DD.d(TAG, "favouriteToCorner");
		ThreadUtils.execute(new Runnable() {
			
			@Override
			public void run() {
				//判断是否连接网络
				if (CommonUtils.isNetWorkConnected(MyApplication.context)) {
					// Stays empty if type matches neither line constant.
					String id = "";
					DD.d(TAG, "is network connected");
					if (type.equals(Constant.COURSE_ONLINE)) {
						id = String.valueOf(tOnEntity.courseId);
					} else if (type.equals(Constant.COURSE_OFFLINE)) {
						id = String.valueOf(tOffEntity.courseId);
					}
					//收集请求到的参数
					ObjectNode params = HttpUtils.generateObjectNode();
					params.put("sessionid", MyApplication.sessionId);
					params.put("f_course_id", id);
					
					//拼接url
					URL url = HttpUtils.generateUrlWithParams(Constant.SCHEMA_HTTPS, 
							"api.courses.example", Constant.PORT, 
							Constant.PATH_FAVOURITE, 
							params);
					String method = "GET";
					//发送网络请求
					ObjectNode result = HttpUtils.sendHttpRequest(url, null, null, method);
					DD.d(TAG, "result: " + result);
					//解析返回数据
					if (!"".equals(result.toString())) {
						// asInt with a default returns STATE_NONE when the response has no status
						// field.
						status = result.path("status").asInt(Constant.STATE_NONE);
					}
					// Any status other than RESULT_CODE_SUCCESS counts as a failure.
					if (status != Constant.RESULT_CODE_SUCCESS) {
						handler.sendEmptyMessage(COLLECT_COURSE_FAIL);
					} else {
						handler.sendEmptyMessage(COLLECT_COURSE_SUCCESS);
					}
				} else {
					//网络没有连接
					DD.d(TAG, "is not network connected");
					handler.sendEmptyMessage(REQUEST_NETWORK_ERROR);
				}
			}
		});
	}

	/**
	 * 举报课程到服务器
	 */
	private void reportToCorner(final String type) {
		// Reads the course id from the loaded entity, like favouriteToCorner, and adds the chosen
		// reason.
		DD.d(TAG, "reportToCorner");
		ThreadUtils.execute(new Runnable() {
			
			@Override
			public void run() {
				//判断是否连接网络
				if (CommonUtils.isNetWorkConnected(MyApplication.context)) {
					String id = "";
					DD.d(TAG, "is network connected");
					if (type.equals(Constant.COURSE_ONLINE)) {
						id = String.valueOf(tOnEntity.courseId);
					} else if (type.equals(Constant.COURSE_OFFLINE)) {
						id = String.valueOf(tOffEntity.courseId);
					}
					//收集请求到的参数
					ObjectNode params = HttpUtils.generateObjectNode();
					params.put("sessionid", MyApplication.sessionId);
					params.put("t_course_id", id);
					// Reason code 1 to 3 from the report dialog.
					params.put("type", String.valueOf(reportType));
					
					//拼接url
					URL url = HttpUtils.generateUrlWithParams(Constant.SCHEMA_HTTPS, 
							"api.courses.example", Constant.PORT, 
							Constant.PATH_REPORT, 
							params);
					String method = "GET";
					//发送网络请求
					ObjectNode result = HttpUtils.sendHttpRequest(url, null, null, method);
					DD.d(TAG, "result: " + result);
					//解析返回数据
					if (!"".equals(result.toString())) {
						status = result.path("status").asInt(Constant.STATE_NONE);
					}
					if (status != Constant.RESULT_CODE_SUCCESS) {
						handler.sendEmptyMessage(REPORT_COURSE_FAIL);
					} else {
						handler.sendEmptyMessage(REPORT_COURSE_SUCCESS);
					}
				} else {
					//网络没有连接
					DD.d(TAG, "is not network connected");
					handler.sendEmptyMessage(REQUEST_NETWORK_ERROR);
				}
			}
		});
	}

	/**
	 * 报名本课程到服务器
	 */
	private void joinToCorner(final String type) {
		// Same request and status handling as the favourite and report workers, but with the apply
		// path; success clears bjoin through the handler.
		DD.d(TAG, "joinToCorner");
		ThreadUtils.execute(new Runnable() {
			
			@Override
			public void run() {
				//判断是否连接网络
				if (CommonUtils.isNetWorkConnected(MyApplication.context)) {
					String id = null;
					DD.d(TAG, "is network connected");
					if (type.equals(Constant.COURSE_ONLINE)) {
						id = String.valueOf(tOnEntity.courseId);
					} else if (type.equals(Constant.COURSE_OFFLINE)) {
						id = String.valueOf(tOffEntity.courseId);
					}
					//收集请求到的参数
					ObjectNode params = HttpUtils.generateObjectNode();
					params.put("sessionid", MyApplication.sessionId);
					params.put("t_course_id", id);
					
					//拼接url
					URL url = HttpUtils.generateUrlWithParams(Constant.SCHEMA_HTTPS, 
							"api.courses.example", Constant.PORT, 
							Constant.PATH_APPLY, 
							params);
					String method = "GET";
					//发送网络请求
					ObjectNode result = HttpUtils.sendHttpRequest(url, null, null, method);
					DD.d(TAG, "result: " + result);
					//解析返回数据
					if (!"".equals(result.toString())) {
						status = result.path("status").asInt(Constant.STATE_NONE);
					}
					if (status != Constant.RESULT_CODE_SUCCESS) {
						handler.sendEmptyMessage(APPLY_COURSE_FAIL);
					} else {
						handler.sendEmptyMessage(APPLY_COURSE_SUCCESS);
					}
				} else {
					//网络没有连接
					DD.d(TAG, "is not network connected");
					handler.sendEmptyMessage(REQUEST_NETWORK_ERROR);
				}
			}
		});
	}

	/**
	 * 评论到服务器
	 */
	private void comment(final String content) {
		// Unlike the other actions, this one uses the id field from the Intent rather than the
		// entity's courseId.
		DD.d(TAG, "comment");
		ThreadUtils.execute(new Runnable() {
			
			@Override
			public void run() {
				//判断是否连接网络
				if (CommonUtils.isNetWorkConnected(MyApplication.context)) {
					//收集参数
					ObjectNode params = HttpUtils.generateObjectNode();
					params.put("sessionid", MyApplication.sessionId);
					params.put("t_course_id", String.valueOf(id));
					params.put("content", content);
					
					//拼接参数
					URL url = HttpUtils.generateUrl(Constant.SCHEMA_HTTPS, 
							"api.courses.example", Constant.PORT, 
							Constant.PATH_COMMENT);
					String method = "POST";
					//发送网络请求
					ObjectNode result = HttpUtils.sendHttpRequest(url, null, params, method);
					DD.d(TAG, "result: " + result);
					//解析返回数据
					if (!"".equals(result.toString())) {
						status = result.path("status").asInt(Constant.STATE_NONE);
					}
					if (status != Constant.RESULT_CODE_SUCCESS) {
						handler.sendEmptyMessage(COMMENT_COURSE_FAIL);
					} else {
						//获取头像
						ObjectNode headportraitParams = HttpUtils.generateObjectNode();
						headportraitParams.put("sessionid", MyApplication.sessionId);
						headportraitParams.put("type", "headportrait");
						//拼接参数
						URL headportraitUrl = HttpUtils.generateUrlWithParams(Constant.SCHEMA_HTTPS, 
								"api.courses.example", Constant.PORT, 
								Constant.PATH_GET_HEADPORTRAIT, 
								headportraitParams);
						//发送网络请求
						ObjectNode headportraitResult = HttpUtils.sendHttpRequest(headportraitUrl, null, null, "GET");
						DD.d(TAG, "headportraitResult: " + headportraitResult);
						//解析返回数据
						if (!"".equals(headportraitResult.toString())) {
							// When the response is empty, headUrl keeps any earlier value, or
							// stays null on the first comment.
							headUrl = headportraitResult.path("DownloadURL").asText();
						}
						// The comment is saved; a user with no head portrait gets it shown without one.
						handler.sendEmptyMessage(COMMENT_COURSE_SUCCESS);
					}
				} else {
					//网络没有连接
					DD.d(TAG, "is not network connected");
					handler.sendEmptyMessage(REQUEST_NETWORK_ERROR);
				}
			}
		});
		
	}

	/**
	 * 转发
	 */
	private void postShare() {
		// The share board uses the controller held by MainActivity.instance, so this works only
		// after MainActivity has been created and has set that static field.
		CustomShareBoard shareBoard = new CustomShareBoard(this, MainActivity.instance.controller);
		shareBoard.showAtLocation(this.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
	}
}

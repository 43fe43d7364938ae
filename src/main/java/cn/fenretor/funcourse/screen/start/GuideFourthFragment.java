/*
 * Runs the last registration step: the user picks a gallery image or takes a camera photo, the
 * image passes through the system crop activity, and the cropped thumbnail is shown in the face
 * view. Each step is chained through onActivityResult by its request code, and imgPath records the
 * chosen file path. Pressing OK copies that path into the shared user record and posts the profile
 * fields on a worker thread. The static handler then reads the static status and context to open
 * MainActivity or show a failure toast.
 */
package cn.fenretor.funcourse.screen.start;

import android.app.Activity;
import android.content.Context;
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
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import cn.fenretor.funcourse.Constant;
import cn.fenretor.funcourse.MainActivity;
import cn.fenretor.funcourse.MyApplication;
import cn.fenretor.funcourse.R;
import cn.fenretor.funcourse.util.CommonUtils;
import cn.fenretor.funcourse.util.CustomImageView;
import cn.fenretor.funcourse.util.DD;
import cn.fenretor.funcourse.util.HttpUtils;
import cn.fenretor.funcourse.util.ThreadUtils;
import cn.fenretor.funcourse.util.Tip;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;

public class GuideFourthFragment extends Fragment implements View.OnClickListener {

	private static final String TAG = "GuideFourthFragment";

	private View vPage;
	private Button btnFourthTake;
	private Button btnFourthPick;
	private ImageView ivFourthLast;
	private ImageView ivFourthOk;
	private CustomImageView cvFourthFacePick;
	private RegistrationActivity.User user;

	/**
	 * Static so the static handlerData can reach it; init() sets it to the hosting activity, which
	 * handleMessage casts to RegistrationActivity in order to finish it.
	 */
	private static Context context;
	/*
	 * 与服务器交互所用的参数。
	 */
	private static final int RESPONSE_CODE_SUCCESS = 0;
	private static final int RESPONSE_CODE_AUTH_FAIL = 1;
	private static final int RESPONSE_CODE_DATA_ERROR = 5;
	/**
	 * Written by the worker thread in completeToCorner and read by handleMessage only after a
	 * RESPONSE_CODE_SUCCESS message; being static, it keeps its last value and is overwritten only
	 * when a non-empty reply arrives.
	 */
	private static int status = Constant.STATE_NONE;// 服务器返回的状态码，0-->成功
	/*
	 * 获取和保存当前头像路径的变量。
	 */
	private static final int CAMERA_REQUEST_CODE = 1;
	private static final int RESULT_REQUEST_CODE = 2;
	private Bitmap bitmap;
	private Uri uri;
	private File tempFile;
	/**
	 * Stays null until a gallery query or a camera capture sets it, so pressing OK with no image
	 * stores null in user.pic.
	 */
	private String imgPath = null;
	private static final int IMAGE_REQUEST_CODE = 0;
	/**
	 * The camera writes to this name in the external storage root, and onActivityResult reads the
	 * same name back, so both places must agree.
	 */
	private static final String IMAGE_FILE_NAME = "faceImage.jpg";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView()");
		vPage = inflater.inflate(R.layout.activity_registration_fourth, container, false);
		// Assumes the host is a RegistrationActivity; its shared user object gathers fields across
		// the guide fragments.
		user = ((RegistrationActivity) getActivity()).user;
		init();
		return vPage;
	}

	private void init() {
		context = getActivity();
		ivFourthLast = (ImageView) vPage.findViewById(R.id.iv_reg_fourth_last);
		ivFourthOk = (ImageView) vPage.findViewById(R.id.iv_reg_fourth_ok);
		cvFourthFacePick = (CustomImageView) vPage.findViewById(R.id.cv_reg_fourth_pic);
		btnFourthPick = (Button) vPage.findViewById(R.id.btn_reg_fourth_pick);
		btnFourthTake = (Button) vPage.findViewById(R.id.btn_reg_fourth_take);

		ivFourthLast.setOnClickListener(this);
		ivFourthOk.setOnClickListener(this);
		btnFourthPick.setOnClickListener(this);
		btnFourthTake.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_reg_fourth_ok:
			// Set before completeToCorner so the path is already in the user record when the
			// background request starts.
			user.pic = imgPath;
			//完成注册
			completeToCorner();
			break;
		case R.id.iv_reg_fourth_last:
			RegistrationActivity.fragmentManager.beginTransaction().replace(R.id.rl_content, new GuideThirdFragment()).commit();
			break;
		case R.id.btn_reg_fourth_pick:
			Intent picIntent = new Intent(Intent.ACTION_PICK);
			picIntent.setType("image/*");// 相片类型
			startActivityForResult(picIntent, IMAGE_REQUEST_CODE);
			break;
		case R.id.btn_reg_fourth_take:
			Intent imageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// 判断存储卡是否可以用，可用进行存储
			if (CommonUtils.isExitsSdcard()) {
				System.out.println("camera1");
				imageIntent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(Environment.getExternalStorageDirectory(), IMAGE_FILE_NAME)));
			}
			startActivityForResult(imageIntent, CAMERA_REQUEST_CODE);
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case IMAGE_REQUEST_CODE:// 如果是直接从相册获取
			// Only the presence of data is checked here, not resultCode.
			if (data != null) {
				uri = data.getData();
				saveImage(uri); // 保存图片

			}
			break;
		case CAMERA_REQUEST_CODE:// 如果是调用相机拍照时
			if (resultCode != Activity.RESULT_OK) { // no photo was taken
				break;
			}
			// The photo is read from the fixed file named by IMAGE_FILE_NAME, not from data,
			// because the capture intent was given that file as its output.
			if (CommonUtils.isExitsSdcard()) {
				System.out.println("camera2");
				tempFile = new File(Environment.getExternalStorageDirectory(), IMAGE_FILE_NAME);
				imgPath = tempFile.getPath();// 保存当前图片路径
				System.out.println("camera3" + tempFile.getPath());
				startPhotoZoom(Uri.fromFile(tempFile));
			} else {
				Toast.makeText(getActivity(), "未找到存储卡，无法存储照片！", Toast.LENGTH_LONG).show();
			}

			break;
		// Crop result: return-data was requested, so the bitmap arrives in the extras.
		case RESULT_REQUEST_CODE:
			if (data != null) {
				getImageToView(data); // 显示图片
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 获取当前相册图片的路径，并保存
	 */
	private void saveImage(Uri uri) {

		// 释放上一次未销毁的bitmap，如果bitmap已更新，则也需要释放
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			bitmap = null;
		}
		System.gc();

		// If decoding fails, the exception is only printed and bitmap stays null; the path lookup
		// and crop still go ahead.
		try {
			bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Looks up the file path behind the content Uri through the DATA column; if the cursor is
		// null or empty, imgPath keeps its earlier value.
		Cursor cursor = getActivity().getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			imgPath = cursor.getString(0);
			cursor.close();
		}
		System.out.println("path=" + imgPath);
		startPhotoZoom(uri);
	}

	/**
	 * 调用自带的裁剪功能 uri 图片的Uri
	 */
	public void startPhotoZoom(Uri uri) {
		System.out.println(CommonUtils.getNowTime());
		// Asks a crop activity for a 1:1 region scaled to 320 x 320 pixels and returned inline in
		// the result Intent, which comes back under RESULT_REQUEST_CODE.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// crop=true是设置在开启的Intent中设置显示的VIEW可裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 320);
		intent.putExtra("outputY", 320);
		// return-data=true传递的为缩略图，小内存适用
		intent.putExtra("return-data", true);
		startActivityForResult(intent, RESULT_REQUEST_CODE);
	}

	/**
	 * 取出裁剪后的图片，显示在ImageView中
	 * 
	 * @param data
	 */
	private void getImageToView(Intent data) {
		Bundle extras = data.getExtras();
		if (extras != null) {
			// The cropped bitmap stored under key "data" is wrapped in a drawable for the custom
			// view; imgPath is not changed here, so it still names the uncropped source file.
			Bitmap photo = extras.getParcelable("data");
			Drawable drawable = new BitmapDrawable(photo);
			cvFourthFacePick.setImageDrawable(drawable);
		}
	}

	private void completeToCorner() {
		// The network call runs on ThreadUtils' executor so onClick returns at once; its outcome
		// goes back only through handlerData messages.
		ThreadUtils.execute(new Runnable() {

			@Override
			public void run() {
				if (CommonUtils.isNetWorkConnected(MyApplication.context)) {
					DD.d(TAG, "is network connected");
					ObjectNode params = HttpUtils.generateObjectNode();
					params.put("u_nickname", user.nickname);
					params.put("u_sex", user.sex);
					params.put("u_age", user.age);
					params.put("sessionid", GuideThirdFragment.sessionId);
					params.put("u_constellation", user.Constellation);
					params.put("u_born", user.born);
					URL url = HttpUtils.generateUrl(Constant.SCHEMA_HTTPS, "api.studyapp.example", Constant.PORT,
							Constant.PATH_COMPLETE);
					ObjectNode result = HttpUtils.sendHttpRequest(url, null, params, "POST");
					DD.d(TAG, "result: " + result);
					// An empty reply string counts as failure; otherwise status takes the numeric
					// "status" field, or Constant.STATE_NONE when that field is absent.
					if (!"".equals(result.toString())) {
						status = result.path("status").asInt(Constant.STATE_NONE);
					}
					// RESPONSE_CODE_SUCCESS here only means a non-empty reply arrived; the handler
					// then decides the outcome from status.
					if (result.toString().equals("")) {
						handlerData.sendEmptyMessage(RESPONSE_CODE_AUTH_FAIL);
					} else {
						handlerData.sendEmptyMessage(RESPONSE_CODE_SUCCESS);
					}

				} else {
					DD.d(TAG, "is not network connected");
					// 2: 网络不可用
					handlerData.sendEmptyMessage(Constant.RESULT_CODE_NETWORK_ERROR);
				}
			}
		});

	}

	/**
	 * msg.what says whether a reply arrived, and for a reply, status picks the outcome: a body
	 * with status 0 starts MainActivity and finishes the registration activity, while status 5 or
	 * any other value shows the failure toast.
	 */
	private static Handler handlerData = new Handler() {
		@Override
        public void handleMessage(Message msg) {
            DD.d(TAG, "msg.what: " + msg.what);
            switch (msg.what) {
            case RESPONSE_CODE_SUCCESS:
                switch (status) {
                case RESPONSE_CODE_SUCCESS:
                	Intent intent = new Intent(context, MainActivity.class);
                	context.startActivity(intent);
                	((RegistrationActivity)context).finish();
                    //提示信息
                    Tip.showToast(context, "注册成功！您可以开始使用啦！");
                    break;
                case RESPONSE_CODE_AUTH_FAIL:
                    Tip.showToast(context, "注册失败，请重新注册！");
                    break;
                case RESPONSE_CODE_DATA_ERROR:
                    Tip.showToast(context, "注册失败，请重新注册！");
                    break;
                default:
                    Tip.showToast(context, "注册失败，请重新注册！");
                    break;
                }
                break;
            case RESPONSE_CODE_AUTH_FAIL:
                Tip.showToast(context, "注册失败，请重新注册！");
                break;
            // Falls through into default, which does nothing more.
            case Constant.RESULT_CODE_NETWORK_ERROR:// 网络不可用
            	Tip.showToast(context, "网络连接有问题，请检查网络！");
            default:
                break;
            }

        }
	};
}

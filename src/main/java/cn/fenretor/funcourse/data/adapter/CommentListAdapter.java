/*
 * Fills the course comment list, one row per CommentEntity with avatar, nickname, comment text and
 * formatted time. getView recycles rows through a ViewHolder stored in the row's tag. It resets
 * the avatar to a default, cancels the row's earlier Picasso request, then loads the commenter's
 * picture into a Target held by that holder. A null or empty nickname is shown as "匿名".
 */
package cn.fenretor.funcourse.data.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.fenretor.funcourse.R;
import cn.fenretor.funcourse.data.entity.CommentEntity;
import cn.fenretor.funcourse.util.CustomImageView;
import cn.fenretor.funcourse.util.DD;
import cn.fenretor.funcourse.util.TimeUtils;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;

/**
 * 课程评论适配器
 */
public class CommentListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * Held by reference, so getCount and getView read the caller's current contents.
	 */
	private ArrayList<CommentEntity> list;
	private Context context;

	public static final String ME = "me";

	private static final String TAG = "CommentListAdapter";

	public CommentListAdapter(Context context, ArrayList<CommentEntity> list) {
		this.list = list;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the CommentEntity itself, while getItemId returns only the position.
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DD.d(TAG, "getView() -> position: " + position);
		final ViewHolder holderForImage;
		// position must be below list.size(), or get throws IndexOutOfBoundsException.
		CommentEntity entity = list.get(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.card_comment, null);
			holder = new ViewHolder();
			holder.civHead = (CustomImageView) convertView.findViewById(R.id.cv_card_comment_face_pic);
			holder.tvNickname = (TextView) convertView.findViewById(R.id.tv_card_comment_name);
			holder.tvContent = (TextView) convertView.findViewById(R.id.tv_card_comment_content);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tv_card_comment_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A final copy of holder for the anonymous Target to capture.
		holderForImage = holder;

		// 加载头像
		// Picasso holds a Target weakly, so the row keeps its own; a recycled row drops its old load and image.
		if (holder.target != null) {
			Picasso.with(context).cancelRequest(holder.target);
		}
		// Resetting first keeps a recycled row from showing the previous commenter's face while
		// loading, and leaves the default when headportrait is empty.
		holder.civHead.setImageResource(R.drawable.default_avatar);
		if (!TextUtils.isEmpty(entity.headportrait)) {
			DD.d(TAG, "picasso load, headportrait: " + entity.headportrait);
			Picasso.with(context).load(entity.headportrait)
					.into(holder.target = new Target() {
						@Override
						public void onPrepareLoad(Drawable placeHolderDrawable) {
							DD.d(TAG, "onPrepareLoad() -> drawable: " + placeHolderDrawable);
						}

						@Override
						public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
							DD.d(TAG, "onBitmapLoaded() -> bitmap: " + bitmap
									+ ", from: " + loadedFrom);
							holderForImage.civHead.setImageBitmap(bitmap);
						}

						@Override
						public void onBitmapFailed(Drawable errorDrawable) {
							DD.d(TAG, "onBitmapFailed() -> drawable: " + errorDrawable);
						}
					});
		}

		String nickname = entity.nickname;
		// Both null and "" fall through to the anonymous label, e.g. a nickname of "" shows 匿名.
		if (nickname != null && !"".equals(nickname)) {
			holder.tvNickname.setText(nickname);
		} else {
			holder.tvNickname.setText("匿名");
		}

		holder.tvContent.setText(entity.comment);

		// entity.time goes to TimeUtils.getStringTime unscaled, so it must already be in the unit
		// that method expects; the pattern shows minutes but no seconds.
		holder.tvTime.setText(TimeUtils.getStringTime(entity.time, "yyyy-MM-dd HH:mm"));
		return convertView;
	}

	private class ViewHolder {
		private Target target;
		private CustomImageView civHead;
		private TextView tvNickname;
		private TextView tvContent;
		private TextView tvTime;
	}
}

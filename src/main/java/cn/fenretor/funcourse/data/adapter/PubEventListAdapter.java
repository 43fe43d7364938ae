/*
 * Renders event cards with a poster, title, start time, location, organiser name, distance and a
 * share icon. getView recycles rows through a ViewHolder kept in the row's tag. It blanks the
 * poster, cancels the row's earlier Picasso request, then loads the new poster into a Target held
 * by that holder. Tapping the share icon opens a CustomShareBoard at the bottom of the view given
 * at construction, built from MainActivity.instance and its controller, so that instance must
 * exist when a user shares.
 */
package cn.fenretor.funcourse.data.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenretor.funcourse.MainActivity;
import cn.fenretor.funcourse.R;
import cn.fenretor.funcourse.data.entity.PubEventEntity;
import cn.fenretor.funcourse.third.CustomShareBoard;
import cn.fenretor.funcourse.util.DD;
import cn.fenretor.funcourse.util.TimeUtils;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.apache.http.util.TextUtils;

/**
 * 发现活动列表适配器
 */
public class PubEventListAdapter extends BaseAdapter {

	private static final String TAG = "PubEventListAdapter";

	/**
	 * Held by reference, so getCount and getView read the caller's current contents.
	 */
	private ArrayList<PubEventEntity> list;
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Anchor view for the share popup; it is stored here and used only by postShare.
	 */
	private View vParentForShare;

	public PubEventListAdapter(Context context, ArrayList<PubEventEntity> list, View vParent) {
		this.list = list;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.vParentForShare = vParent;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the PubEventEntity itself, while getItemId returns only the position.
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holderForImage;
		PubEventEntity entity = list.get(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.card_public, null);
			holder = new ViewHolder();
			holder.ivHead = (ImageView) convertView.findViewById(R.id.iv_card_public_poster_pic);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_card_public_title);
			holder.tvStartTime = (TextView) convertView.findViewById(R.id.tv_card_public_time_start);
			holder.tvLocation = (TextView) convertView.findViewById(R.id.tv_card_public_address);
			holder.tvOrgName = (TextView) convertView.findViewById(R.id.tv_card_public_nickname);
			holder.tvDistance = (TextView) convertView.findViewById(R.id.tv_card_public_distance);
			holder.ivShare = (ImageView) convertView.findViewById(R.id.iv_card_public_share);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A final copy of holder for the anonymous Target below.
		holderForImage = holder;

		DD.d(TAG, "getView() -> entity.posterUrl: " + entity.posterUrl);

		// Picasso holds a Target weakly, so the row keeps its own; a recycled row drops its old load and image.
		if (holder.target != null) {
			Picasso.with(context).cancelRequest(holder.target);
		}
		// Blanking rather than using a placeholder means a recycled row never shows the previous
		// poster, and an event without posterUrl shows an empty image.
		holder.ivHead.setImageDrawable(null);
		// TextUtils here is org.apache.http.util.TextUtils, not Android's; its isEmpty is true for
		// both null and "".
		if (!TextUtils.isEmpty(entity.posterUrl)) {
			// The Target is saved in the holder in the same expression so the next bind of this
			// row can cancel it; a failed load leaves the image blank.
			Picasso.with(context).load(entity.posterUrl).into(holder.target = new Target() {
				@Override
				public void onPrepareLoad(Drawable placeHolderDrawable) {

				}

				@Override
				public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
					DD.d(TAG, "getView() -> Picasso -> onBitmapLoaded() -> bitmap: " + bitmap
							+ ", from: " + loadedFrom);
					holderForImage.ivHead.setImageBitmap(bitmap);
				}

				@Override
				public void onBitmapFailed(Drawable errorDrawable) {

				}
			});
		}

		holder.tvTitle.setText(entity.title);
		// startTime is multiplied by 1000L, converting seconds to milliseconds in long arithmetic;
		// e.g. 1,500,000,000 times 1000 is 1.5e12, beyond int range.
		holder.tvStartTime.setText(TimeUtils.getStringTime(entity.startTime * 1000L, "yyyy-MM-dd HH:mm"));
		holder.tvLocation.setText(entity.location);
		holder.tvOrgName.setText(entity.orgName);

		// 距离，1000米以上以公里显示并保留一位小数
		String sDistance;
		// Below 1000 the "0" pattern gives whole metres, e.g. 856 becomes "856m"; from 1000 up the
		// value divided by 1000 gets one decimal, e.g. 3000 becomes "3.0km".
		if (entity.distance < 1000) {
			DecimalFormat df = new DecimalFormat("0");
			sDistance = df.format(entity.distance) +"m";
		} else {
			DecimalFormat df = new DecimalFormat("0.0");
			sDistance = df.format(entity.distance / 1000) +"km";
		}
		holder.tvDistance.setText(sDistance);

		// A new listener is attached on every bind; it does not use position, so every row's icon
		// opens the same share board.
		holder.ivShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				postShare();
			}
		});

		return convertView;
	}

	/**
	 * Creates a fresh CustomShareBoard on each tap and shows it at the bottom of vParentForShare
	 * with no offset; it fails if MainActivity.instance is null.
	 */
	private void postShare() {
		CustomShareBoard customShareBoard
				= new CustomShareBoard(MainActivity.instance, MainActivity.instance.controller);
		customShareBoard.showAtLocation(vParentForShare, Gravity.BOTTOM, 0, 0);
	}

	private class ViewHolder {
		private Target target;
		private ImageView ivHead;
		private TextView tvTitle;
		private TextView tvStartTime;
		private TextView tvLocation;
		private TextView tvOrgName;
		private TextView tvDistance;
		private ImageView ivShare;
	}
}

/*
 * Shows a list of online course entities as card rows in an Android list. getView reuses inflated
 * rows through a ViewHolder kept in the row's tag. It resets the avatar to a default, starts an
 * asynchronous Picasso load into a Target the holder keeps, then writes price, type, tag, title,
 * time, head count, and read and comment counts from the entity at that position. Type, time and
 * head-count text come from static helpers on CourseScreenFragment. getItem and getItemId both
 * hand back the position, so callers look entities up in their own list.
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
import cn.fenretor.funcourse.data.entity.TCourseOnlineEntity;
import cn.fenretor.funcourse.screen.CourseScreenFragment;
import cn.fenretor.funcourse.util.CustomImageView;
import cn.fenretor.funcourse.util.DD;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.List;

public class TCourseOnlineAdapter extends BaseAdapter {
    private static final String TAG = "TCourseOnlineAdapter";

    private Context context;
    private LayoutInflater inflater;
    private List<TCourseOnlineEntity> list;

    /**
     * The list is kept by reference, so getCount reflects its size at each call; a null list fails
     * on the first getCount.
     */
    public TCourseOnlineAdapter(Context context, List<TCourseOnlineEntity> list) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DD.d(TAG, "getView()");
        TCourseOnlineEntity entity = list.get(position);
        ViewHolder viewHolder = null;
        if (convertView == null) {
            // Inflating with a null parent skips the parent's layout params; the child views are
            // looked up once here and cached in the holder, so recycled rows skip findViewById.
            convertView = inflater.inflate(R.layout.card_course_t_online, null);
            viewHolder = new ViewHolder();
            viewHolder.civHeadportrait = (CustomImageView) convertView.findViewById(R.id.cv_card_t_online_face_pic);
            viewHolder.tvPrice = (TextView) convertView.findViewById(R.id.tv_card_t_online_money);
            viewHolder.tvCourseType = (TextView) convertView.findViewById(R.id.tv_card_t_online_type);
            viewHolder.tvTag = (TextView) convertView.findViewById(R.id.tv_card_t_online_tag);
            viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.tv_card_t_online_title);
            viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_card_t_online_time);
            viewHolder.tvPerson = (TextView) convertView.findViewById(R.id.tv_card_t_online_per_limit);
            viewHolder.tvReadCount = (TextView) convertView.findViewById(R.id.tv_card_t_online_read);
            viewHolder.tvCommentCount = (TextView) convertView.findViewById(R.id.tv_card_t_online_comment);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // 用户头像
        // Picasso holds a Target weakly, so the row keeps its own; a recycled row drops its old load and image.
        if (viewHolder.target != null) {
            Picasso.with(context).cancelRequest(viewHolder.target);
        }
        // The avatar is reset before loading so a recycled row never shows the previous entity's
        // avatar while the new one loads, when the URL is empty, or when the load fails.
        viewHolder.civHeadportrait.setImageResource(R.drawable.default_avatar);
        if (!TextUtils.isEmpty(entity.headportrait)) {
            // The anonymous Target needs a final reference to this holder to reach its image view.
            final ViewHolder holderForImage = viewHolder;
            Picasso.with(context).load(entity.headportrait).into(viewHolder.target = new Target() {
                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    DD.d(TAG, "onPrepareLoad() -> drawable: " + placeHolderDrawable);
                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    DD.d(TAG, "onBitmapLoaded() -> bitmap: " + bitmap + ", from: " + from);
                    // A late result for an earlier entity cannot land here, because rebinding the
                    // row cancels the old Target first.
                    holderForImage.civHeadportrait.setImageBitmap(bitmap);
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    // On failure the default avatar set above stays in place.
                    DD.d(TAG, "onBitmapFailed() -> drawable: " + errorDrawable);
                }
            });
        }
        // 课程id
        viewHolder.id = entity.courseId;
        // 课程价格
        if(entity.price == 0D) {
            viewHolder.tvPrice.setText("Free");
        } else {
            viewHolder.tvPrice.setText("￥" + entity.price);
        }
        // 课程类型
        String tempCourseType = CourseScreenFragment.parseCourseType(entity.courseType);
        viewHolder.tvCourseType.setText(tempCourseType);
        // 课程标签
        viewHolder.tvTag.setText(entity.tag);
        // 课程标题
        viewHolder.tvTitle.setText(entity.title);
        // 课程时间
        String tempTime = CourseScreenFragment.praseTime(entity.beginTime, entity.endTime);
        viewHolder.tvTime.setText(tempTime);
        // 课程人数限制
        String tempPersonCount = CourseScreenFragment.parsePersonCount(entity.applied, entity.personLimit);
        viewHolder.tvPerson.setText(tempPersonCount);
        // 观看次数
        viewHolder.tvReadCount.setText(String.valueOf(entity.readCount));
        // 评论次数
        viewHolder.tvCommentCount.setText(String.valueOf(entity.commentCount));
        return convertView;
    }

    /**
     * Holds the cached row views, the row's course id and the pending avatar Target; there is one
     * instance per inflated row.
     */
    public class ViewHolder {
        public int id;
        private Target target;
        public CustomImageView civHeadportrait;
        private TextView tvPrice;
        private TextView tvCourseType;
        private TextView tvTag;
        private TextView tvTitle;
        private TextView tvTime;
        private TextView tvPerson;
        private TextView tvReadCount;
        private TextView tvCommentCount;
    }
}

/*
 * Renders online course cards: avatar, price, course type, tag, title, and read and comment
 * counts. getView recycles rows through a ViewHolder kept in the row's tag and writes the course
 * id into it on each bind. The avatar is reset to a default, the row's earlier Picasso request is
 * cancelled, and the new picture loads into a Target the holder owns. A price of 0 shows "Free",
 * and CourseScreenFragment.parseCourseType supplies the type label.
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
import cn.fenretor.funcourse.data.entity.LCourseOnlineEntity;
import cn.fenretor.funcourse.screen.CourseScreenFragment;
import cn.fenretor.funcourse.util.CustomImageView;
import cn.fenretor.funcourse.util.DD;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.List;

/**
 * Fragment --> 课程 --> "在线"课程列表适配器
 */
public class LCourseOnlineAdapter extends BaseAdapter {

    private Context context;
    /**
     * Held by reference, so getCount and getView read the caller's current contents.
     */
    private List<LCourseOnlineEntity> list;
    private LayoutInflater inflater;

    private static final String TAG = "LCourseOnlineAdapter";

    public LCourseOnlineAdapter(Context context, List<LCourseOnlineEntity> list) {
        this.context = context;
        this.list = list;
        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the entity; the course is found through the list or holder.id.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holderForImage;
        // position must be below list.size(), or get throws IndexOutOfBoundsException.
        LCourseOnlineEntity entity = list.get(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.card_course_l_online, null);
            holder = new ViewHolder();
            holder.tvPrice = (TextView) convertView.findViewById(R.id.tv_card_l_online_money);
            holder.civHeadportrait = (CustomImageView) convertView.findViewById(R.id.cv_card_l_online_face_pic);
            holder.tvType = (TextView) convertView.findViewById(R.id.tv_card_l_online_type);
            holder.tvTag = (TextView) convertView.findViewById(R.id.tv_card_l_online_tag);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_card_l_online_title);
            holder.tvReadCount = (TextView) convertView.findViewById(R.id.tv_card_l_online_read);
            holder.tvCommentCount = (TextView) convertView.findViewById(R.id.tv_card_l_online_comment);

            // Keeping the holder in the tag lets recycled rows skip the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A final copy of holder that the anonymous Target can capture.
        holderForImage = holder;

        // Rewritten on each bind since the holder is reused, so the row always reports the course
        // it currently shows.
        holder.id = entity.courseId;
        // Picasso holds a Target weakly, so the row keeps its own; a recycled row drops its old load and image.
        if (holder.target != null) {
            Picasso.with(context).cancelRequest(holder.target);
        }
        // The default goes in before loading, so a reused row drops the old avatar and an empty
        // headportrait keeps the default.
        holder.civHeadportrait.setImageResource(R.drawable.default_avatar);
        if (!TextUtils.isEmpty(entity.headportrait)) {
            // Saving the Target in the holder here lets the next bind of this row cancel it; only
            // a successful load replaces the default.
            Picasso.with(context).load(entity.headportrait).into(holder.target = new Target() {
                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    DD.d(TAG, "onPrepareLoad() -> drawable: " + placeHolderDrawable);
                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                    DD.d(TAG, "onBitmapLoaded() -> bitmap: " + bitmap + ", from: " + loadedFrom);
                    holderForImage.civHeadportrait.setImageBitmap(bitmap);
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    DD.d(TAG, "onBitmapFailed() -> drawable: " + errorDrawable);
                }
            });
        }

        // Zero shows "Free"; otherwise the price's default string form follows "￥" unformatted.
        if (entity.price == 0) {
            holder.tvPrice.setText("Free");
        } else {
            holder.tvPrice.setText("￥" + entity.price);
        }
        String tempCourseType = CourseScreenFragment.parseCourseType(entity.courseType);
        holder.tvType.setText(tempCourseType);
        holder.tvTag.setText(entity.tag);
        holder.tvTitle.setText(entity.title);
        // String.valueOf keeps the counts as text; an int given to setText would be read as a
        // string resource id.
        holder.tvReadCount.setText(String.valueOf(entity.readCount));
        holder.tvCommentCount.setText(String.valueOf(entity.commentCount));

        return convertView;
    }

    /**
     * Public, with public id and civHeadportrait, so code holding a row's tag can read the course
     * id and avatar view.
     */
    public class ViewHolder {
        public int id;
        private Target target;
        private TextView tvPrice;
        private TextView tvType;
        private TextView tvTag;
        public CustomImageView civHeadportrait;
        private TextView tvTitle;
        private TextView tvReadCount;
        private TextView tvCommentCount;
    }

}

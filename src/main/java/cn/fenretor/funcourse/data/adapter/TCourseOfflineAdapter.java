/*
 * Binds offline course entities to card_course_t_offline rows. Each row shows the publisher's
 * portrait, price, type, tag, title, time span, address, applied count against the limit, read and
 * comment counts, and distance. Type, time and person-count text come from static helpers on
 * CourseScreenFragment, while price and distance are formatted here. Each recycled row keeps its
 * own Picasso Target in the holder, so the pending load for an earlier course can be cancelled
 * before a new one starts.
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
import cn.fenretor.funcourse.data.entity.TCourseOfflineEntity;
import cn.fenretor.funcourse.screen.CourseScreenFragment;
import cn.fenretor.funcourse.util.CustomImageView;
import cn.fenretor.funcourse.util.DD;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Fragment --> 课程 --> 教课"线下"课程列表适配器
 */
public class TCourseOfflineAdapter extends BaseAdapter {

    private static final String TAG = "TCourseOfflineAdapter";

    private Context context;
    private List<TCourseOfflineEntity> list;
    private LayoutInflater inflater;

    public TCourseOfflineAdapter(Context context, List<TCourseOfflineEntity> list) {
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
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TCourseOfflineEntity entity = list.get(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.card_course_t_offline, null);
            holder = new ViewHolder();
            holder.civHeadportrait = (CustomImageView) convertView.findViewById(R.id.cv_card_t_offline_face_pic);
            holder.tvPrice = (TextView) convertView.findViewById(R.id.tv_card_t_offline_money);
            holder.tvType = (TextView) convertView.findViewById(R.id.tv_card_t_offline_type);
            holder.tvTag = (TextView) convertView.findViewById(R.id.tv_card_t_offline_tag);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_card_t_offline_title);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tv_card_t_offline_time);
            holder.tvAddress = (TextView) convertView.findViewById(R.id.tv_card_t_offline_address);
            holder.tvPerson = (TextView) convertView.findViewById(R.id.tv_card_t_offline_per_limit);
            holder.tvRead = (TextView) convertView.findViewById(R.id.tv_card_t_offline_read);
            holder.tvComment = (TextView) convertView.findViewById(R.id.tv_card_t_offline_comment);
            holder.tvDistance = (TextView) convertView.findViewById(R.id.tv_card_t_offline_distance);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A final copy of the holder that the anonymous Target below can capture.
        final ViewHolder holderForImage = holder;

        // 课程id
        holder.id = entity.courseId;
        // 用户头像
        // Picasso holds a Target weakly, so the row keeps its own; a recycled row drops its old load and image.
        if (holder.target != null) {
            Picasso.with(context).cancelRequest(holder.target);
        }
        holder.civHeadportrait.setImageResource(R.drawable.default_avatar);
        if (!TextUtils.isEmpty(entity.headportrait)) {
            // The assignment inside the call stores the new Target on the holder before Picasso
            // receives it, so the next bind of this row cancels exactly this load.
            Picasso.with(context).load(entity.headportrait).into(holder.target = new Target() {
                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    DD.d(TAG, "onPrepareLoad() -> drawable: " + placeHolderDrawable);
                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    holderForImage.civHeadportrait.setImageBitmap(bitmap);
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    DD.d(TAG, "onBitmapFailed() -> drawable: " + errorDrawable);
                }
            });
        }
        // 课程价格
        if (entity.price == 0D) {
            holder.tvPrice.setText("Free");
        } else {
            holder.tvPrice.setText("￥" + entity.price);
        }
        holder.tvType.setText(CourseScreenFragment.parseCourseType(entity.courseType));
        holder.tvTag.setText(entity.tag);
        holder.tvTitle.setText(entity.title);
        holder.tvTime.setText(CourseScreenFragment.praseTime(entity.beginTime, entity.endTime));
        holder.tvAddress.setText(entity.address);
        holder.tvPerson.setText(CourseScreenFragment.parsePersonCount(entity.applied, entity.personLimit));
        holder.tvRead.setText(String.valueOf(entity.readCount));
        holder.tvComment.setText(String.valueOf(entity.commentCount));

        // 距离，1000米以上以公里显示并保留一位小数
        String sDistance;
        // For example, 850.4 shows "850m", and 1234 becomes 1234 / 1000 = 1.234, formatted as
        // "1.2km". Pattern "0" rounds, so 999.7 still takes the first branch and shows "1000m".
        if (entity.distance < 1000) {
            sDistance = new DecimalFormat("0").format(entity.distance) + "m";
        } else {
            sDistance = new DecimalFormat("0.0").format(entity.distance / 1000) + "km";
        }
        holder.tvDistance.setText(sDistance);

        return convertView;
    }

    /**
     * id follows the course of the latest bind; target is the last Target handed to Picasso for
     * this row and is what the next bind cancels.
     */
    public class ViewHolder {
        public int id;
        private Target target;
        public CustomImageView civHeadportrait;
        private TextView tvPrice;
        private TextView tvType;
        private TextView tvTag;
        private TextView tvTitle;
        private TextView tvTime;
        private TextView tvAddress;
        private TextView tvPerson;
        private TextView tvRead;
        private TextView tvComment;
        private TextView tvDistance;
    }
}

/*
 * Fills a list with one card_event row per CourseEntity. Each row shows the publisher's head
 * portrait, the course title, and a line made of the course type plus the score when there is one.
 * Rows are recycled through a ViewHolder kept as the view's tag, so findViewById runs only when a
 * row is first inflated. The adapter reads the caller's list by reference, so changes the caller
 * makes to it appear after notifyDataSetChanged.
 */
package cn.fenretor.funcourse.data.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.fenretor.funcourse.R;
import cn.fenretor.funcourse.data.entity.CourseEntity;
import cn.fenretor.funcourse.screen.CourseScreenFragment;
import cn.fenretor.funcourse.util.CustomImageView;

import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * 课程简要列表适配器（个人资料的课程列表、我的课程、我的收藏），行布局 card_event
 */
public class CourseListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Assigned straight from the constructor argument, so this is the caller's own list and not a
     * copy.
     */
    private ArrayList<CourseEntity> list;
    private LayoutInflater inflater;

    public CourseListAdapter(Context context, ArrayList<CourseEntity> list) {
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
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id, so an item's id changes when rows before it are
        // inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CourseEntity entity = list.get(position);
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.card_event, null);
            viewHolder = new ViewHolder();
            viewHolder.civHeadportrait = (CustomImageView) convertView.findViewById(R.id.cv_card_event_face_pic);
            viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.tv_card_event_name);
            viewHolder.tvScore = (TextView) convertView.findViewById(R.id.tv_card_event_score);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // 课程id
        viewHolder.id = entity.courseId;
        // 发布者头像
        viewHolder.civHeadportrait.setImageResource(R.drawable.default_avatar);
        // A recycled row still shows the previous course's picture, so the default avatar is set
        // first and only a non-empty head portrait URL is then loaded over it by Picasso.
        if (!TextUtils.isEmpty(entity.headportrait)) {
            Picasso.with(context).load(entity.headportrait).into(viewHolder.civHeadportrait);
        }
        // 课程标题
        viewHolder.tvTitle.setText(entity.title);
        // 课程类型，有评分时显示评分
        String text = CourseScreenFragment.parseCourseType(entity.courseType);
        // A score of 0 or below counts as no score. For example, a score of 4.56 formats with
        // pattern "0.0" to "4.6", giving the course type text, two spaces, then "4.6分".
        if (entity.score > 0) {
            text += "  " + new DecimalFormat("0.0").format(entity.score) + "分";
        }
        viewHolder.tvScore.setText(text);
        return convertView;
    }

    /**
     * id is rewritten on every bind, so it follows the course currently shown in this row.
     */
    public class ViewHolder {
        public int id;
        public CustomImageView civHeadportrait;
        private TextView tvTitle;
        private TextView tvScore;
    }
}

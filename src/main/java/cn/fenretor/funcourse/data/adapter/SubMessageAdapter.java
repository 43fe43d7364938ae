/*
 * Binds the messages of one category to card_sub_message rows and lets the user answer pending
 * ones from the row itself. getView stores the adapter's type and the row's message in the holder,
 * which both buttons carry as their tag. onClick reads that holder back, disables the buttons and
 * passes the answer to answerInvitation or answerCourseApply; both run on a ThreadUtils worker. On
 * success they record the new state through saveState, and they report back through onAnswered,
 * which shows a toast and refreshes the list on the UI thread so an answered row loses its
 * buttons.
 */
package cn.fenretor.funcourse.data.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import cn.fenretor.funcourse.Constant;
import cn.fenretor.funcourse.MyApplication;
import cn.fenretor.funcourse.R;
import cn.fenretor.funcourse.data.db.DBHelper;
import cn.fenretor.funcourse.data.entity.CourseMessageEntity;
import cn.fenretor.funcourse.data.entity.RecentMessageEntity;
import cn.fenretor.funcourse.util.CommonUtils;
import cn.fenretor.funcourse.util.CustomImageView;
import cn.fenretor.funcourse.util.DD;
import cn.fenretor.funcourse.util.HttpUtils;
import cn.fenretor.funcourse.util.ThreadUtils;
import cn.fenretor.funcourse.util.Tip;

import com.easemob.chat.EMChatManager;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.net.URL;
import java.util.ArrayList;

/**
 * 消息 --> 分类消息列表适配器 (type 1 系统, 2 联系人, 3 课程, 4 评价). An unanswered friend invitation or
 * course application (state Constant.STATE_NOT_DEAL) offers accept and refuse.
 */
public class SubMessageAdapter extends BaseAdapter implements View.OnClickListener {

    private static final String TAG = "SubMessageAdapter";

    private Context context;
    /**
     * Any RecentMessageEntity subtype list is accepted. Clicks on a non-contact list cast the
     * message to CourseMessageEntity, so a course list has to hold that subtype.
     */
    private ArrayList<? extends RecentMessageEntity> list;
    /**
     * The category of the whole list. It decides which rows can show the answer buttons and which
     * answer path a click takes.
     */
    private int type;
    private LayoutInflater inflater;

    public SubMessageAdapter(Context context, ArrayList<? extends RecentMessageEntity> list, int type) {
        this.context = context;
        this.list = list;
        this.type = type;
        inflater = LayoutInflater.from(context);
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecentMessageEntity msg = list.get(position);
        final ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.card_sub_message, null);
            holder = new ViewHolder();
            holder.civPic = (CustomImageView) convertView.findViewById(R.id.cv_card_sub_message_face_pic);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_card_sub_message_name);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tv_card_sub_message_time);
            holder.tvContent = (TextView) convertView.findViewById(R.id.tv_card_sub_message_content);
            holder.btnAccept = (Button) convertView.findViewById(R.id.btn_card_sub_message_accept);
            holder.btnRefuse = (Button) convertView.findViewById(R.id.btn_card_sub_message_refuse);
            // The adapter itself is the one listener for every row's buttons, so no listener
            // object is created per bind; the button tag tells the rows apart.
            holder.btnAccept.setOnClickListener(this);
            holder.btnRefuse.setOnClickListener(this);
            // The buttons lead back to the holder, so a click knows which message it answers.
            holder.btnAccept.setTag(holder);
            holder.btnRefuse.setTag(holder);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Rewritten on each bind, because a recycled holder still points at the message of the row
        // it showed before, and onClick answers whatever message the holder holds.
        holder.type = type;
        holder.msg = msg;

        String name = msg.from;
        String pic = msg.pic;
        // Course messages show the course title, falling back to the sender when the title is
        // empty, and take the course head portrait in place of msg.pic.
        if (msg instanceof CourseMessageEntity) {
            CourseMessageEntity courseMsg = (CourseMessageEntity) msg;
            name = TextUtils.isEmpty(courseMsg.exTitle) ? msg.from : courseMsg.exTitle;
            pic = courseMsg.exHeadportrait;
        }
        holder.tvName.setText(name);
        holder.tvTime.setText(msg.time);
        holder.tvContent.setText(msg.content);

        // Reset first so a recycled row does not keep the previous picture when this message has
        // none. A digits-only picture is a drawable id, any other non-empty value except the text
        // "null" is loaded as a URL, and anything else leaves the default.
        holder.civPic.setImageResource(R.drawable.default_avatar);
        if (!TextUtils.isEmpty(pic) && TextUtils.isDigitsOnly(pic)) {
            holder.civPic.setImageResource(Integer.parseInt(pic));
        } else if (!TextUtils.isEmpty(pic) && !"null".equals(pic)) {
            // Stored on the holder because Picasso keeps the Target only weakly; without that
            // reference the load callback could be lost.
            holder.target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    holder.civPic.setImageBitmap(bitmap);
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    DD.d(TAG, "onBitmapFailed() -> drawable: " + errorDrawable);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            };
            Picasso.with(context).load(pic).into(holder.target);
        }

        // Only pending messages in the contact or course category get buttons. For example, a
        // course message already at STATE_ACCEPT shows none, and a system message shows none
        // whatever its state.
        boolean canAnswer = msg.state == Constant.STATE_NOT_DEAL
                && (type == RecentMessageEntity.MSG_TYPE_CONTACT || type == RecentMessageEntity.MSG_TYPE_COURSE);
        holder.btnAccept.setVisibility(canAnswer ? View.VISIBLE : View.GONE);
        holder.btnRefuse.setVisibility(canAnswer ? View.VISIBLE : View.GONE);
        // Re-enabled on each bind because onClick disables them, and the holder may by now be
        // showing another message.
        holder.btnAccept.setEnabled(true);
        holder.btnRefuse.setEnabled(true);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // The tag set in getView leads back to the row's holder; its type and msg are those of the
        // row's latest bind.
        ViewHolder holder = (ViewHolder) v.getTag();
        boolean accept = v.getId() == R.id.btn_card_sub_message_accept;
        DD.d(TAG, "onClick() -> accept: " + accept + ", from: " + holder.msg.from);
        // Both buttons are disabled together so that further taps do not send a second answer for
        // the same message while the first is running.
        holder.btnAccept.setEnabled(false);
        holder.btnRefuse.setEnabled(false);
        // Any type other than contact takes the course path, where msg is cast to
        // CourseMessageEntity; in practice only contact and course rows ever show buttons.
        if (holder.type == RecentMessageEntity.MSG_TYPE_CONTACT) {
            answerInvitation(holder.msg, accept);
        } else {
            answerCourseApply((CourseMessageEntity) holder.msg, accept);
        }
    }

    /**
     * 好友请求: answered through the chat server with the inviter's account.
     */
    private void answerInvitation(final RecentMessageEntity msg, final boolean accept) {
        // The chat server call blocks, so it runs off the UI thread; onAnswered switches back for
        // the toast and the refresh.
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (accept) {
                        EMChatManager.getInstance().acceptInvitation(msg.from);
                    } else {
                        EMChatManager.getInstance().refuseInvitation(msg.from);
                    }
                    // Reached only when the accept or refuse call returned without throwing. A
                    // failure skips saveState, so the message stays pending and its buttons come
                    // back on the next bind.
                    saveState(msg, accept);
                    onAnswered(accept ? "已同意" : "已拒绝");
                    if (accept) {
                        // 刷新好友列表
                        MyApplication.loadContactDataFromServer();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    onAnswered("操作失败");
                }
            }
        });
    }

    /**
     * 课程申请: the publisher answers the applicant (exUserId) of the course (exCourseId).
     */
    private void answerCourseApply(final CourseMessageEntity msg, final boolean accept) {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                // Checked first, so an offline device gets a tip without a request being built.
                if (!CommonUtils.isNetWorkConnected(context)) {
                    onAnswered("网络连接有问题");
                    return;
                }
                // The answer is a GET carrying the session, the course id and the applicant's user
                // id as query parameters; only the chosen path tells accept and refuse apart.
                ObjectNode params = HttpUtils.generateObjectNode();
                params.put("sessionid", MyApplication.sessionId);
                params.put("t_course_id", String.valueOf(msg.exCourseId));
                params.put("u_user_id", String.valueOf(msg.exUserId));
                String path = accept ? Constant.PATH_ACCEPT_COURSE_APPLY : Constant.PATH_REFUSE_COURSE_APPLY;
                URL url = HttpUtils.generateUrlWithParams(Constant.SCHEMA_HTTPS, Constant.HOST, Constant.PORT, path, params);
                ObjectNode result = HttpUtils.sendHttpRequest(url, null, null, HttpUtils.METHOD_GET);
                DD.d(TAG, "answerCourseApply() -> result: " + result);
                // Success needs a non-null result whose status equals
                // Constant.RESULT_CODE_SUCCESS. A null result or a missing status counts as
                // failure, and the message stays pending.
                if (result != null && result.has("status") && result.path("status").asInt() == Constant.RESULT_CODE_SUCCESS) {
                    saveState(msg, accept);
                    onAnswered(accept ? "已接受申请" : "已拒绝申请");
                } else {
                    onAnswered("操作失败");
                }
            }
        });
    }

    /**
     * Keeps the answer in memory and in the message's table row, so the buttons stay away after a
     * restart.
     */
    private void saveState(RecentMessageEntity msg, boolean accept) {
        // The in-memory entity is updated before the table write, so the refresh in onAnswered
        // reads the new state from this object.
        msg.state = accept ? Constant.STATE_ACCEPT : Constant.STATE_REFUSE;
        String sql;
        Object[] args;
        if (msg instanceof CourseMessageEntity) {
            CourseMessageEntity courseMsg = (CourseMessageEntity) msg;
            // The where clause matches only rows of the current owner that are still
            // STATE_NOT_DEAL, so a row answered earlier is left as it is. Course rows are found by
            // course id and applicant id, contact rows by sender.
            sql = "update " + DBHelper.TABLE_NAME_COURSE_MESSAGE + " set c_state = ? where c_owner = ? and c_state = ? and c_ex_course_id = ? and c_ex_user_id = ?;";
            args = new Object[]{msg.state, String.valueOf(MyApplication.lastLoginedUsername), Constant.STATE_NOT_DEAL,
                    courseMsg.exCourseId, courseMsg.exUserId};
        } else {
            sql = "update " + DBHelper.TABLE_NAME_CONTACT_MESSAGE + " set c_state = ? where c_owner = ? and c_state = ? and c_from = ?;";
            args = new Object[]{msg.state, String.valueOf(MyApplication.lastLoginedUsername), Constant.STATE_NOT_DEAL,
                    String.valueOf(msg.from)};
        }
        // Retried once; a second IllegalStateException is not caught here and passes to the
        // calling worker thread.
        try {
            DBHelper.getInstance(context).getWritableDatabase().execSQL(sql, args);
        } catch (IllegalStateException e) {
            // the DAOs close the shared database after each write; another thread may just have done so
            DBHelper.getInstance(context).getWritableDatabase().execSQL(sql, args);
        }
    }

    /**
     * Called from worker threads and casts the context to Activity to reach runOnUiThread.
     * notifyDataSetChanged then runs on the UI thread, so the rebound rows read the updated state.
     */
    private void onAnswered(final String tip) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Tip.showToast(context, tip);
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Shared by the row view and both of its buttons through their tags, which makes it the link
     * between a click and the message currently bound.
     */
    public class ViewHolder {
        public int type;
        public RecentMessageEntity msg;
        public CustomImageView civPic;
        public TextView tvName;
        public TextView tvTime;
        public TextView tvContent;
        public Button btnAccept;
        public Button btnRefuse;
        private Target target;
    }
}

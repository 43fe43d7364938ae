/*
 * Binds the recent-message list to card_notification rows, each showing a name, a picture, the
 * content, the time and an unread badge. The four fixed categories take their name and picture
 * from Constant. Any other type is treated as a conversation, whose name is resolved against
 * MyApplication.listFriends and MyApplication.listGroups. The picture ends up as text that is
 * either a drawable id, which is set directly, or a URL, which Picasso loads into a Target kept on
 * the row's holder.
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

import cn.fenretor.funcourse.Constant;
import cn.fenretor.funcourse.MyApplication;
import cn.fenretor.funcourse.R;
import cn.fenretor.funcourse.data.entity.ConversationMessageEntity;
import cn.fenretor.funcourse.data.entity.FriendEntity;
import cn.fenretor.funcourse.data.entity.GroupEntity;
import cn.fenretor.funcourse.data.entity.RecentMessageEntity;
import cn.fenretor.funcourse.util.CustomImageView;
import cn.fenretor.funcourse.util.DD;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;

/**
 * 消息 --> "通知"列表适配器: one row per message category (types 1-4) and per conversation (type 5).
 */
public class RecentMessageAdapter extends BaseAdapter {

    private static final String TAG = "RecentMessageAdapter";

    private Context context;
    private ArrayList<RecentMessageEntity> list;
    private LayoutInflater inflater;

    /**
     * The list is held by reference; MyApplication.getRecentMessages refills that same list.
     */
    public RecentMessageAdapter(Context context, ArrayList<RecentMessageEntity> list) {
        this.context = context;
        this.list = list;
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
        RecentMessageEntity entity = list.get(position);
        final ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.card_notification, null);
            holder = new ViewHolder();
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_card_notification_name);
            holder.civPic = (CustomImageView) convertView.findViewById(R.id.cv_card_notification_face_pic);
            holder.tvContent = (TextView) convertView.findViewById(R.id.tv_card_notification_content);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tv_card_notification_time);
            holder.tvCount = (TextView) convertView.findViewById(R.id.tv_card_notification_count);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Starts from the entity's own picture. The category cases replace it with a drawable id
        // turned into text, so the code below can handle both kinds through one string.
        String pic = entity.pic;
        switch (entity.type) {
            case RecentMessageEntity.MSG_TYPE_SYSTEM:
                holder.tvName.setText(Constant.SYSTEM_NAME);
                pic = String.valueOf(Constant.SYSTEM_PIC);
                break;
            case RecentMessageEntity.MSG_TYPE_CONTACT:
                holder.tvName.setText(Constant.APPLY_NAME);
                pic = String.valueOf(Constant.APPLY_PIC);
                break;
            case RecentMessageEntity.MSG_TYPE_COURSE:
                holder.tvName.setText(Constant.COURSE_MESSAGE_NAME);
                pic = String.valueOf(Constant.COURSE_MESSAGE_PIC);
                break;
            case RecentMessageEntity.MSG_TYPE_EVALUATE:
                holder.tvName.setText(Constant.EVALUATE_MESSAGE_NAME);
                pic = String.valueOf(Constant.EVALUATE_MESSAGE_PIC);
                break;
            default:
                holder.tvName.setText(getPeerName(entity));
                // A missing picture may arrive as the literal text "null" as well as empty. Either
                // case falls back to the group default when the entity is a
                // ConversationMessageEntity with group chatType, and to the personal default
                // otherwise.
                if (TextUtils.isEmpty(pic) || "null".equals(pic)) {
                    boolean isGroup = entity instanceof ConversationMessageEntity
                            && ((ConversationMessageEntity) entity).chatType == ConversationMessageEntity.CHAT_TYPE_GROUP;
                    pic = String.valueOf(isGroup ? R.drawable.default_group_pic : R.drawable.default_avatar);
                }
                break;
        }

        // The picture is either a drawable id kept as text or the URL of a head portrait.
        if (TextUtils.isDigitsOnly(pic)) {
            // A digits-only value is the text form of a drawable id, for example
            // String.valueOf(R.drawable.default_avatar), and Integer.parseInt turns it back into
            // the same int.
            holder.civPic.setImageResource(Integer.parseInt(pic));
        } else {
            // The default avatar shows until the download finishes. The Target is stored on the
            // holder because Picasso keeps only a weak reference to it, and an otherwise
            // unreferenced Target could be collected before onBitmapLoaded runs.
            holder.civPic.setImageResource(R.drawable.default_avatar);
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

        holder.tvContent.setText(entity.content);
        holder.tvTime.setText(entity.time);
        // A count of 0 or less hides the badge with INVISIBLE rather than GONE, so it keeps its
        // space and the row layout does not shift between read and unread rows.
        if (entity.msgCount > 0) {
            holder.tvCount.setText(String.valueOf(entity.msgCount));
            holder.tvCount.setVisibility(View.VISIBLE);
        } else {
            holder.tvCount.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    /**
     * A conversation shows the friend's nickname or the group's name when they are known, else
     * the chat account itself.
     */
    private String getPeerName(RecentMessageEntity entity) {
        // Friends are searched before groups, so an account matching both shows the friend's
        // nickname. A match with an empty nickname or group name is passed over and the search
        // goes on. With a null from, no entry matches and null is returned.
        String name = entity.from;
        for (FriendEntity friend : MyApplication.listFriends) {
            if (name != null && name.equals(friend.exUsername) && !TextUtils.isEmpty(friend.exNickname)) {
                return friend.exNickname;
            }
        }
        for (GroupEntity group : MyApplication.listGroups) {
            if (name != null && name.equals(group.exGroupId) && !TextUtils.isEmpty(group.exGroupName)) {
                return group.exGroupName;
            }
        }
        return name;
    }

    /**
     * Cached with setTag on the row view. target keeps the current Picasso Target strongly
     * reachable for as long as the row exists.
     */
    public class ViewHolder {
        public TextView tvName;
        public CustomImageView civPic;
        public TextView tvContent;
        public TextView tvTime;
        public TextView tvCount;
        private Target target;
    }
}

/*
 * Supplies the rows of the add-contact list, each showing one user's avatar, nickname, signature
 * and an add button. getView reuses inflated rows through a ViewHolder kept in the row's tag. It
 * resets the avatar to a default picture, then loads the remote one with Picasso into a Target
 * that the holder owns. Every add button shares the listener given at construction, carries the
 * fixed id ID_BUTTON_ADD and holds its row's holder as tag, so the listener can tell which account
 * was tapped from holder.account.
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
import android.widget.Button;
import android.widget.TextView;

import cn.fenretor.funcourse.R;
import cn.fenretor.funcourse.screen.message.AddFriendActivity;
import cn.fenretor.funcourse.util.CustomImageView;
import cn.fenretor.funcourse.util.DD;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;

/**
 * "添加联系人"界面中的联系人列表适配器
 */
public class AddContactAdapter extends BaseAdapter {

    private static final String TAG = "AddContactAdapter";

    /**
     * The caller's list is used directly, so getCount and getView see whatever it holds at the
     * moment they run.
     */
    private ArrayList<AddFriendActivity.UserInfo> list;
    private Context context;
    private View.OnClickListener listener;
    private LayoutInflater inflater;

    /**
     * Every row's add button gets this same id, so the shared listener can recognise an add click
     * by id but must use the button's tag to know which row it came from.
     */
    public static final int ID_BUTTON_ADD = 1;

    public AddContactAdapter(Context context, ArrayList<AddFriendActivity.UserInfo> list, View.OnClickListener listener) {
        this.list = list;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed position, not the UserInfo; code that needs the user must index the
        // list itself.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // position must be below list.size(), or get throws IndexOutOfBoundsException.
        final AddFriendActivity.UserInfo entity = list.get(position);
        final ViewHolder holderForImage;
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_add_contact, null);
            holder = new ViewHolder();
            holder.civHead = (CustomImageView) convertView.findViewById(R.id.civ_head);
            holder.tvNickname = (TextView) convertView.findViewById(R.id.tv_nickname);
            holder.tvSignature = (TextView) convertView.findViewById(R.id.tv_signature);
            holder.btnAdd = (Button) convertView.findViewById(R.id.btn_add);
            // Keeping the holder in the tag lets a recycled row skip the findViewById lookups in
            // the else branch.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A final copy of holder that the anonymous Target below can capture.
        holderForImage = holder;

        DD.d(TAG, "getView() -> entity.headportrait: " + entity.headportrait);
        // Picasso holds a Target weakly, so the row keeps its own; a recycled row drops its old load and image.
        if (holder.target != null) {
            Picasso.with(context).cancelRequest(holder.target);
        }
        // This is set before any load starts, so a reused row does not keep the previous user's
        // face and a user with no URL keeps the default.
        holder.civHead.setImageResource(R.drawable.default_avatar);
        if (!TextUtils.isEmpty(entity.headportrait)) {
            // The new Target is stored in holder.target in the same expression, so the next bind
            // of this row can cancel it; only a successful load replaces the default avatar, and a
            // failure just logs.
            Picasso.with(context).load(entity.headportrait).into(holder.target = new Target() {
                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    DD.d(TAG, "Picasso -> onPrepareLoad() -> drawable: " + placeHolderDrawable);
                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                    DD.d(TAG, "Picasso -> onBitmapLoaded() -> bitmap: " + bitmap + ", from: " + loadedFrom);
                    holderForImage.civHead.setImageBitmap(bitmap);
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    DD.d(TAG, "Picasso -> onBitmapFailed() -> drawable: " + errorDrawable);
                }
            });
        }
        holder.tvNickname.setText(entity.nickname);
        holder.tvSignature.setText(entity.signature);
        holder.btnAdd.setId(ID_BUTTON_ADD);
        holder.btnAdd.setOnClickListener(listener);
        // The account is copied into the holder, and the holder becomes the button's tag, so a
        // click handler can read the account from the tag; since rows are recycled, both are
        // rewritten on each bind or the button would report the previous user.
        holder.account = entity.account;
        holder.btnAdd.setTag(holder);

        return convertView;
    }

    /**
     * Public so the listener outside this adapter can cast the button's tag and read account.
     */
    public class ViewHolder {
        public CustomImageView civHead;
        public TextView tvNickname;
        public TextView tvSignature;
        public Button btnAdd;
        public String account;
        private Target target;
    }

}

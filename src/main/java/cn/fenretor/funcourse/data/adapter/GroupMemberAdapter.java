/*
 * Shows a list of member account strings, one item_group_member row each, with the account text as
 * the only content. Rows are reused through convertView, but no holder is kept, so the TextView is
 * looked up again on every bind.
 */
package cn.fenretor.funcourse.data.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.fenretor.funcourse.R;

import java.util.List;

/**
 * 群组详情 --> 群成员列表适配器, one row per member account.
 */
public class GroupMemberAdapter extends BaseAdapter {

    private List<String> list;
    private LayoutInflater inflater;

    public GroupMemberAdapter(Context context, List<String> list) {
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
        // The position is used as the id, so ids shift when the member list changes order or size.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_group_member, null);
        }
        TextView tvUsername = (TextView) convertView.findViewById(R.id.tv_username);
        tvUsername.setText(list.get(position));
        return convertView;
    }
}

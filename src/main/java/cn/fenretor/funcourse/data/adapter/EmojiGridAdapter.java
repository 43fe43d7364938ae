/*
 * Builds the cells of one emoji page in a grid, each a new ImageView tagged with its emoji index,
 * plus a trailing delete cell tagged -1. A page of 21 cells shows emojiRes[0..19]. Any other count
 * takes the second-page path, where cell p shows emojiRes[p + 20].
 */
package cn.fenretor.funcourse.data.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.fenretor.funcourse.R;
import cn.fenretor.funcourse.util.DD;

public class EmojiGridAdapter extends BaseAdapter {

	private static final String TAG = "EmojiGridAdapter";

	private Context context;
	private int[] emojiRes;
	private int count;

	public EmojiGridAdapter(Context context, int[] emojiRes, int count) {
		this.context = context;
		this.emojiRes = emojiRes;
		// For example, 20 emojis give 21 cells and 15 give 16.
		this.count = count + 1;		// 方格最后一项是删除图标
	}

	@Override
	public int getCount() {
		DD.d(TAG, "getCount(): " + count);
		return count;
	}

	@Override
	public Object getItem(int position) {
		// Cells carry their meaning in their tags, not through getItem.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DD.d(TAG, "getView() -> position: " + position);
		// convertView is ignored, so every call creates a fresh view.
		ImageView iv = new ImageView(context);
		if (count == 21) {
			DD.d(TAG, "count == 20");
			// 4*5个表情 + 一个删除表情
			if (position == 20) {
				DD.d(TAG, "position == 20");
				iv.setTag(-1);
				iv.setImageResource(R.drawable.delete_expression);
			} else {
				DD.d(TAG, "position != 20, position: " + position);
				iv.setTag(position);
				iv.setImageResource(emojiRes[position]);
			}
		} else {
			DD.d(TAG, "count == 15");
			// 3*5个表情 + 一个删除表情
			if (position == 15) {
				DD.d(TAG, "position == 15");
				iv.setTag(-1);
				iv.setImageResource(R.drawable.delete_expression);
			} else {
				DD.d(TAG, "position != 15, position: " + position);
				// The offset of 20 skips the first page's emojis, e.g. position 3 gives tag 23 and
				// emojiRes[23]; with 16 cells emojiRes needs at least 35 entries.
				iv.setTag(position+20);
				iv.setImageResource(emojiRes[position+20]);
			}
		}

		return iv;
	}
}

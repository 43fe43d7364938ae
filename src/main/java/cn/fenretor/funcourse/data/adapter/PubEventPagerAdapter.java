/*
 * Runs a carousel whose pages are the given ImageViews themselves. Each view is added to the pager
 * when it is instantiated and removed when it is destroyed. getItemPosition looks each page up in
 * the current list, which lets a refill of that list replace the pages on the next
 * notifyDataSetChanged.
 */
package cn.fenretor.funcourse.data.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * 公开活动头部轮播图适配器
 * 页面即传入的 ImageView 列表; 调用者原地清空并重新填充该列表后调用 notifyDataSetChanged()
 */
public class PubEventPagerAdapter extends PagerAdapter {

	private ArrayList<ImageView> list;

	public PubEventPagerAdapter(ArrayList<ImageView> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView iv = list.get(position);
		// A view can have only one parent, and addView throws if the child is still attached
		// elsewhere, so the ImageView is detached from any earlier container first.
		if (iv.getParent() instanceof ViewGroup) {
			((ViewGroup) iv.getParent()).removeView(iv);
		}
		container.addView(iv);
		return iv;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getItemPosition(Object object) {
		// 列表重新填充后, 不在列表中的旧页面要被移除
		int index = list.indexOf(object);
		// A page still in the list reports its current index. For example, an ImageView that moved
		// from index 2 to index 0 reports 0 and is kept, while one no longer in the list gets -1
		// from indexOf.
		return index < 0 ? POSITION_NONE : index;
	}
}

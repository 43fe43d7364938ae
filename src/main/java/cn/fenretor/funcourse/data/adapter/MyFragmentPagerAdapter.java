package cn.fenretor.funcourse.data.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * 主界面ViewPager的Fragment适配器，第i页为list中的第i个Fragment
 */
public class MyFragmentPagerAdapter extends FragmentPagerAdapter {

	private ArrayList<Fragment> list;

	/**
	 * FragmentPagerAdapter calls getItem only for a page it has not added yet, so replacing an
	 * entry later does not replace a page already created.
	 */
	public MyFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> list) {
		super(fm);
		this.list = list;
	}

	@Override
	public Fragment getItem(int position) {
		return list.get(position);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	/**
	 * The pages bind their data only when their view is created, so notifyDataSetChanged
	 * detaches and attaches every page again to rebuild its view.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}

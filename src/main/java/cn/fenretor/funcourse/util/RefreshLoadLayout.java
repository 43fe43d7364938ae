/*
 * Adds pull-up-to-load to SwipeRefreshLayout. Every touch passes through dispatchTouchEvent, which
 * watches for an upward drag beyond the touch slop while the first child cannot scroll further
 * down. Such a drag starts a load: an indicator appears (the caller's foot or an inflated list
 * footer), the list's adapter is watched, and onLoad is called. The load ends only when the
 * watched adapter reports a data change, which hides the indicator and allows the next load. An
 * unset listener, an active refresh or a running load blocks a new one.
 */
package cn.fenretor.funcourse.util;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.fenretor.funcourse.R;

/**
 * 下拉刷新 (SwipeRefreshLayout) + 上拉加载更多
 * 列表到底后继续上拉: 显示加载 foot, 回调一次 onLoad(); 列表数据变化后 foot 消失
 */
public class RefreshLoadLayout extends SwipeRefreshLayout {
	private static final String TAG = "RefreshLoadLayout";

	public interface OnLoadListener {
		void onLoad();
	}

	private OnLoadListener onLoadListener;
	/** 调用者给的 foot (显示 / 隐藏) */
	private RelativeLayout foot;
	/** 未给 foot 时, 加载中加在列表底部的 refresh_load_foot */
	private View footerView;
	private ListView footerList;
	private ListAdapter observedAdapter;
	private boolean isLoading = false;
	private final int touchSlop;
	private float downY;

	/**
	 * Fires on any change of the watched adapter; changes while not loading are ignored, so a
	 * caller ends a load by changing the data and notifying the adapter.
	 */
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			if (isLoading) {
				loadFinished();
			}
		}
	};

	public RefreshLoadLayout(Context context) {
		this(context, null);
	}

	public RefreshLoadLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnLoadListener(OnLoadListener listener) {
		onLoadListener = listener;
	}

	/**
	 * Hidden straight away; a non-null foot takes precedence over the inflated footer in load().
	 */
	public void setFoot(RelativeLayout foot) {
		this.foot = foot;
		if (foot != null) {
			foot.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// downY is kept for the whole gesture, so the check below measures from the finger's
			// first contact.
			downY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			// The difference is positive for an upward drag: down at 395 and a move to 375 gives
			// 20, which starts a load if it exceeds the slop. The event still goes to the
			// superclass either way.
			if (downY - event.getY() > touchSlop && canLoad()) {
				load();
			}
			break;
		default:
			break;
		}
		return super.dispatchTouchEvent(event);
	}

	private boolean canLoad() {
		View target = getChildCount() > 0 ? getChildAt(0) : null;
		// canScrollVertically(1) being false means the first child is already at its bottom end.
		return onLoadListener != null && !isLoading && !isRefreshing()
				&& target != null && !target.canScrollVertically(1);
	}

	private void load() {
		DD.d(TAG, "load()");
		// Set first, so later move events of the same drag fail canLoad and onLoad runs once.
		isLoading = true;
		ListView list = findList(this);
		if (foot != null) {
			foot.setVisibility(View.VISIBLE);
		} else if (list != null) {
			if (footerView == null) {
				// Inflated once and reused; passing false keeps the inflater from attaching it,
				// while the list still supplies its layout params.
				footerView = LayoutInflater.from(getContext()).inflate(R.layout.refresh_load_foot, list, false);
			}
			// Added as not selectable; footerList records which list to remove it from later.
			list.addFooterView(footerView, null, false);
			footerList = list;
		}
		ListAdapter adapter = list == null ? null : list.getAdapter();
		// ListView wraps its adapter once headers or footers exist, and data changes are reported
		// by the inner adapter, so that is the one watched.
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		// The observer moves only when the adapter changes, so it is never registered twice on the
		// same adapter.
		if (adapter != null && adapter != observedAdapter) {
			if (observedAdapter != null) {
				observedAdapter.unregisterDataSetObserver(observer);
			}
			observedAdapter = adapter;
			observedAdapter.registerDataSetObserver(observer);
		}
		// Called after the observer is registered, so a change made synchronously inside onLoad
		// still ends the load.
		onLoadListener.onLoad();
	}

	private void loadFinished() {
		DD.d(TAG, "loadFinished()");
		isLoading = false;
		if (foot != null) {
			foot.setVisibility(View.GONE);
		}
		// footerList is cleared so the next load without a foot adds the footer again.
		if (footerList != null) {
			footerList.removeFooterView(footerView);
			footerList = null;
		}
	}

	private static ListView findList(View view) {
		// Depth first, and the first match wins; this layout is not a ListView, so its children
		// are searched.
		if (view instanceof ListView) {
			return (ListView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				ListView list = findList(group.getChildAt(i));
				if (list != null) {
					return list;
				}
			}
		}
		return null;
	}
}

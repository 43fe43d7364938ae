/*
 * Shows a public-event training screen: a list of events with a header carousel of posters that
 * auto-advances and a row of page dots. Data comes from a GET request that runs on a ThreadUtils
 * worker. The worker parses every event, keeps those flagged for the carousel, and posts both
 * lists to the static handler. The handler then runs refreshUI, which rebuilds the carousel images
 * and dots, notifies both adapters and starts the scroll loop. MainActivity's static
 * isFetchedPubData and isFetchingPubData flags decide whether cached data is shown or a request is
 * made.
 */
package cn.fenretor.funcourse.screen.pub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fenretor.funcourse.Constant;
import cn.fenretor.funcourse.MainActivity;
import cn.fenretor.funcourse.MyApplication;
import cn.fenretor.funcourse.R;
import cn.fenretor.funcourse.data.adapter.PubEventListAdapter;
import cn.fenretor.funcourse.data.adapter.PubEventPagerAdapter;
import cn.fenretor.funcourse.data.entity.PubEventEntity;
import cn.fenretor.funcourse.util.CommentListView;
import cn.fenretor.funcourse.util.CommonUtils;
import cn.fenretor.funcourse.util.DD;
import cn.fenretor.funcourse.util.DensityUtil;
import cn.fenretor.funcourse.util.HttpUtils;
import cn.fenretor.funcourse.util.RefreshLoadLayout;
import cn.fenretor.funcourse.util.ThreadUtils;
import cn.fenretor.funcourse.util.Tip;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Registers itself as the listener for pager page changes, pull-to-refresh, load-more, clicks and
 * list item clicks, so all UI callbacks land in the methods below.
 */
public class PubTrainScreenFragment extends Fragment implements ViewPager.OnPageChangeListener,
		SwipeRefreshLayout.OnRefreshListener, RefreshLoadLayout.OnLoadListener,
		View.OnClickListener, AdapterView.OnItemClickListener{
	/**
	 * Log tag for every DD.d call in this class.
	 */
	private static final String TAG = "PubTrainScreenFragment";

	// start 1.color related 显示刷新效果的颜色
	private static final int REFRESH_COLOR_1 = android.R.color.holo_blue_bright;
	private static final int REFRESH_COLOR_2 = android.R.color.holo_green_light;
	private static final int REFRESH_COLOR_3 = android.R.color.holo_orange_light;
	private static final int REFRESH_COLOR_4 = android.R.color.holo_red_light;
	// end 1.color related

	// start 2.message related
	private static final int NETWORK_ERROR = 0;
	/**
	 * Message codes that worker threads send to the static handler; SCROLL_TO_NEXT_PAGER is sent
	 * every three seconds by the carousel loop.
	 */
	private static final int REQUEST_DATA_SUCCESS = 1;
	private static final int REQUEST_DATA_FAIL = 2;
	private static final int SCROLL_TO_NEXT_PAGER = 3;
	// end 2.message related

	// start 3.UI related UI相关
	private View view;
	private TextView tvTitle;
	private ImageView ivBack;

	/**
	 * Pull-to-refresh container; a refresh gesture calls onRefresh, which always requests fresh
	 * data.
	 */
	private RefreshLoadLayout refreshLoadLayout;
	private RelativeLayout rlFoot;
	private CommentListView clvContent;
	private RelativeLayout rlLoading;
	// end 3.UI related UI相关

	// start 4.header related
	private LinearLayout llHeader;
	/**
	 * The pager lives in llHeader, which is inflated on its own and added to clvContent as a list
	 * header, so the list's item positions are shifted by one.
	 */
	private ViewPager vpContent;
	private LinearLayout llDots;
	private PubEventPagerAdapter pagerAdapter;
	// end 4.header related

	// start 5.listview related 列表相关
	private PubEventListAdapter listAdapter;
	// end 5.listview related

	// start 6.data related 数据相关
	private ArrayList<PubEventEntity> listEntity = MyApplication.listPubEvent;
	/**
	 * Subset of listEntity whose isOnScroll is 1, in server order; only its first MAX_AD_COUNT
	 * entries become carousel pages.
	 */
	private ArrayList<PubEventEntity> listEntityOnPager = new ArrayList<>();
	private ArrayList<ImageView> listImages = new ArrayList<>();
	private ArrayList<ImageView> listDots = new ArrayList<>();
	/**
	 * Number of carousel pages built by the last refreshUI; scrollToNext wraps modulo this value
	 * and does nothing while it is 0.
	 */
	private int count = 0;
	// end 6.data related 数据相关

	// start 7.thread related 线程相关
	private boolean isContinueScroll = false;
	/**
	 * Index of the current carousel page, updated by onPageSelected and scrollToNext and read by
	 * onClick to choose which entry to open.
	 */
	private int position = 0;
	private static final int MAX_AD_COUNT = 5;	// 显示在滚动页上广告个数的最大值
	// end 7.thread related 线程相关

	private static PubTrainScreenFragment instance;
	/**
	 * Static so the static handler can show toasts; set in init to the hosting activity.
	 */
	private static Context context;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so init must run next to find the child views before loadData
		// touches rlLoading.
		view = inflater.inflate(R.layout.screen_public, null);
		init(inflater);
		loadData();
		return view;
	}

	private void init(LayoutInflater inflater) {
		// Lets the static handler reach the fragment's views; whichever instance ran init last
		// receives all messages.
		instance = this;
		context = getActivity();
		ivBack = (ImageView) view.findViewById(R.id.iv_back);
		tvTitle = (TextView) view.findViewById(R.id.tv_title);

		refreshLoadLayout = (RefreshLoadLayout) view.findViewById(R.id.refresh_load_layout);
		rlFoot = (RelativeLayout) view.findViewById(R.id.rl_foot);
		clvContent = (CommentListView) view.findViewById(R.id.clv_content);

		llHeader = (LinearLayout) inflater.inflate(R.layout.pub_screen_header, null);
		vpContent = (ViewPager) llHeader.findViewById(R.id.vp_content);
		llDots = (LinearLayout) llHeader.findViewById(R.id.ll_dots);

		rlLoading = (RelativeLayout) view.findViewById(R.id.rl_loading);
		// Returning true consumes every touch on the loading overlay, so the list beneath it
		// cannot be scrolled or tapped while data loads.
		rlLoading.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.performClick();
				return true;	// 消费touch事件
			}
		});

		ivBack.setOnClickListener(this);
		tvTitle.setText(R.string.publicevent_train);

		refreshLoadLayout.setColorScheme(REFRESH_COLOR_1, REFRESH_COLOR_2, REFRESH_COLOR_3, REFRESH_COLOR_4);
		refreshLoadLayout.setOnRefreshListener(this);
		refreshLoadLayout.setOnLoadListener(this);

		vpContent.setOnPageChangeListener(this);
		// The adapter gets listImages itself, so refreshUI can refill that list in place and then
		// call notifyDataSetChanged.
		pagerAdapter = new PubEventPagerAdapter(listImages);
		vpContent.setAdapter(pagerAdapter);

		clvContent.addHeaderView(llHeader);
		clvContent.setOnItemClickListener(this);
		// listEntity is MyApplication.listPubEvent, so the list contents outlive this fragment and
		// a recreated fragment can show them without a new request.
		listAdapter = new PubEventListAdapter(getActivity(), listEntity, view);
		clvContent.setAdapter(listAdapter);
	}

	private void loadData() {
		DD.d(TAG, "loadDataFromServer()" +
				" -> MainActivity.doFetchPubData: "+ MainActivity.isFetchingPubData +
				", -> MainActivity.isFetchedPubData: " + MainActivity.isFetchedPubData);
		// When a fetch has already completed, cached data is shown at once; otherwise the overlay
		// is shown and a request starts.
		if(MainActivity.isFetchedPubData) {
			DD.d(TAG, "loadDataFromServer(): return");
			refreshUI();
		} else {
			rlLoading.setVisibility(View.VISIBLE);
			loadDataFromServer();
		}
	}

	private void refreshUI() {
		DD.d(TAG, "refreshUI()");
		// The overlay stays visible only while a fetch is running and none has finished yet.
		if(MainActivity.isFetchedPubData) {
			rlLoading.setVisibility(View.INVISIBLE);
		} else if(MainActivity.isFetchingPubData) {
			rlLoading.setVisibility(View.VISIBLE);
		} else {
			rlLoading.setVisibility(View.INVISIBLE);
		}
		refreshLoadLayout.setRefreshing(false);


		count = listEntityOnPager.size();
		DD.d(TAG, "refreshUI() -> count: " + count);
		// Caps the page count, e.g. 7 carousel entries give count 5 and the last two are not
		// shown.
		count = count <= MAX_AD_COUNT ? count : MAX_AD_COUNT;
		DD.d(TAG, "refreshUI() -> count: " + count);

		DD.d(TAG, "refreshUI() -> listImages.size: " + listImages.size());
		DD.d(TAG, "refreshUI() -> listDots.size: " + listDots.size());
		// The old images and dots are dropped first, otherwise each refresh would append another
		// set to the pager and the dot row.
		listImages.clear();
		listDots.clear();
		llDots.removeAllViews();
		DD.d(TAG, "refreshUI() -> listImages.size: " + listImages.size());
		DD.d(TAG, "refreshUI() -> listDots.size: " + listDots.size());
		for(int index = 0; index < count; index++) {
			PubEventEntity entity = listEntityOnPager.get(index);

			ImageView iv = new ImageView(context);
			// Ids 0 to 4 do not match R.id.iv_back, so clicks on these images reach the default
			// branch of onClick.
			iv.setId(index);
			iv.setOnClickListener(this);
			listImages.add(iv);
			if (!TextUtils.isEmpty(entity.posterUrl)) {
				Picasso.with(context).load(entity.posterUrl).fit().into(iv);
			}
			DD.d(TAG, "refreshUI() -> for{} -> entity.posterUrl: " + entity.posterUrl);

			// Dots are 12 by 12 raw pixels, while their side margins are 10dp converted to pixels.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(12, 12);
			params.setMargins(DensityUtil.dip2px(context, 10), 0, DensityUtil.dip2px(context, 10), 0);
			ImageView ivDot = new ImageView(context);
			ivDot.setLayoutParams(params);
			// Only the first dot starts selected; onPageSelected moves the selection as pages
			// change.
			if(index == 0) {
				ivDot.setBackgroundResource(R.drawable.dot_select);
			} else {
				ivDot.setBackgroundResource(R.drawable.dot_normal);
			}
			listDots.add(ivDot);
			llDots.addView(ivDot);
		}
		DD.d(TAG, "refreshUI() -> listImages.size: " + listImages.size());
		DD.d(TAG, "refreshUI() -> listDots.size: " + listDots.size());

		listAdapter.notifyDataSetChanged();
		pagerAdapter.notifyDataSetChanged();
		// Starts the auto-scroll thread unless one is already running.
		startScrollPagers();
	}

    // 2.handler 处理接收到的消息
    private static final Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            DD.d(TAG, "handler -> msg.what: " + msg.what);
            // Messages are handled in the order they were sent, which refreshUI relies on.
            switch (msg.what) {
                case NETWORK_ERROR:
                    instance.rlLoading.setVisibility(View.INVISIBLE);
                    instance.refreshLoadLayout.setRefreshing(false);
                    Tip.showToast(context, "网络连接有问题");
                    break;
                case REQUEST_DATA_SUCCESS:
					// The flag is set before refreshUI so that refreshUI hides the loading
					// overlay.
					MainActivity.isFetchedPubData = true;
					// Not on a view destroyed meanwhile: its carousel loop would start again and never end.
					if (instance.getView() != null) {
						instance.refreshUI();
					}
					break;
                case REQUEST_DATA_FAIL:
					instance.rlLoading.setVisibility(View.INVISIBLE);
					instance.refreshLoadLayout.setRefreshing(false);
					Tip.showToast(context, "获取数据失败");
                    break;
				case SCROLL_TO_NEXT_PAGER:
					instance.scrollToNext();
					break;
                default:
                    break;
            }
        }
    };

	/**
	 * Runs the network request on a ThreadUtils worker; results reach the UI only through handler
	 * messages and posts.
	 */
	private void loadDataFromServer() {
		DD.d(TAG, "loadDataFromServer()");

		ThreadUtils.execute(new Runnable() {
			@Override
			public void run() {
				// 判断网络连接
				boolean isNetWorkConnected = CommonUtils
						.isNetWorkConnected(MyApplication.context);
				if (isNetWorkConnected) {// 网络已打开
					DD.d(TAG, "is network connected");

					String method = "GET";
					ObjectNode params = HttpUtils.generateObjectNode();
					// The user's latitude is sent as t_user_x and longitude as t_user_y, both as
					// strings.
					params.put("t_user_x", String.valueOf(MyApplication.userEntity.latitude));
					params.put("t_user_y", String.valueOf(MyApplication.userEntity.longitude));
					URL url = HttpUtils.generateUrlWithParams(Constant.SCHEMA_HTTPS,
							"api.eventhub.example",
							Constant.PORT,
							Constant.PATH_PUB_EVENT_TRAIN, params);
					// Plain GET with no body or headers; the parameters travel in the URL built
					// above.
					ObjectNode result = HttpUtils.sendHttpRequest(url, null, null, method);
					DD.d(TAG, "loadDataFromServer() -> result: " + result);

					// listEntity
					JsonNode list = result.path("publicStatusList");
					// Only a non-empty publicStatusList is parsed; otherwise REQUEST_DATA_FAIL is
					// sent and the shown lists stay as they were.
					if (!(list.toString()).equals("")) {
						final ArrayList<PubEventEntity> fetched = new ArrayList<PubEventEntity>();
						// Fields are read with path(), so a missing key yields a default value
						// rather than an exception.
						for(int i = 0; i < list.size(); i++) {
							JsonNode item = list.get(i);
							PubEventEntity entity = new PubEventEntity();
							entity.title = item.path("title").asText();
							entity.startTime = item.path("eventtime").asLong();
							entity.posterUrl = item.path("posterUrl").asText();
							entity.activityUrl = item.path("activityUrl").asText();
							entity.orgName = item.path("org_name").asText();
							entity.location = item.path("location_p").asText();
							entity.distance = item.path("distance").asDouble();
							// The server's ifup value becomes isOnScroll; a value of 1 puts the
							// event in the carousel.
							entity.isOnScroll = item.path("ifup").asInt();
							fetched.add(entity);
						}
						DD.d(TAG, "loadDataFromServer() -> listEntity.size: " + fetched.size());
						// filterEntity
						final ArrayList<PubEventEntity> fetchedOnPager = new ArrayList<PubEventEntity>();
						// Keeps server order, so carousel pages follow list order.
						for(int i = 0, size = fetched.size(); i < size; i++) {
							DD.d(TAG, "loadDataFromServer() -> for{} -> i: " + i);
							PubEventEntity entity = fetched.get(i);
							if (entity.isOnScroll == 1) {
								DD.d(TAG, "loadDataFromServer() -> for{} -> if==");
								fetchedOnPager.add(entity);
							}
						}
						// The lists that the adapters show change on the main thread only.
						handler.post(new Runnable() {
							@Override
							public void run() {
								listEntity.clear();
								listEntity.addAll(fetched);
								listEntityOnPager.clear();
								listEntityOnPager.addAll(fetchedOnPager);
							}
						});
						// Sent after the post above, so the handler swaps in the new lists before
						// refreshUI reads them.
						handler.sendEmptyMessage(REQUEST_DATA_SUCCESS);
						// Cleared from the worker thread; each of the three outcome branches
						// clears it.
						MainActivity.isFetchingPubData = false;
					} else {
						handler.sendEmptyMessage(REQUEST_DATA_FAIL);
						MainActivity.isFetchingPubData = false;
					}
				} else {
					DD.d(TAG, "is not network connected");
					handler.sendEmptyMessage(NETWORK_ERROR);
					MainActivity.isFetchingPubData = false;
				}
			}
		});
	}

	// 展示广播，高校，公益活动的详细信息
	private void showDetail(ArrayList<PubEventEntity> list, int position) {
		DD.d(TAG, "showDetail() -> list.size: " + list.size() + ", position: " + position);
		// Opens PubEventDetailActivity with the entry's activityUrl passed under the "url" extra;
		// position must be a valid index into the given list.
		String url = list.get(position).activityUrl;
		Intent intent = new Intent();
		intent.setClass(context, PubEventDetailActivity.class);
		intent.putExtra("url", url);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.activity_come_from_right, R.anim.activity_exit_to_left);
	}

	@Override
	public void onClick(View v) {
		DD.d(TAG, "onClick(), v.getId(): " + v.getId());
		// The back button returns to MainActivity with "from" set to "pub" and finishes the
		// hosting activity; any other clicked view is a carousel image.
		switch (v.getId()) {
			case R.id.iv_back:
				Intent intent = new Intent();
				intent.setClass(getActivity(), MainActivity.class);
				intent.putExtra("from", "pub");
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.activity_come_from_left, R.anim.activity_exit_to_right);
				getActivity().finish();
				break;
			default:
				// Uses the current page index rather than the clicked view's id; the clicked image
				// is the page on screen.
				showDetail(listEntityOnPager, position);
				break;
		}
	}

	//=======================================================ListView OnItemClickListener===
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		DD.d(TAG, "onItemClick() -> position: " + position + ", id: " + id);
		// the list header occupies position 0
		if (position < 1) {
			return;
		}
		// Header offset: list position 3 opens listEntity index 2.
		showDetail(listEntity, position -1);
	}

	//=======================================================ViewPager OnPageChangeListener===
	@Override
	public void onPageScrollStateChanged(int state) {
		DD.d(TAG, "onPageScrollStateChanged() -> state: " + state);
	}
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}
	@Override
	public void onPageSelected(int position) {
		DD.d(TAG, "onPageSelected() -> position: " + position);
		// Stored so that auto-scroll continues from a page the user swiped to.
		this.position = position;
		int count = listDots.size();
		listDots.get(position).setBackgroundResource(R.drawable.dot_select);
		// Neighbours wrap around: with 5 dots and position 0, dots 4 and 1 are reset, which also
		// covers the jump from the last page back to the first.
		listDots.get((position - 1 + count) % count).setBackgroundResource(R.drawable.dot_normal);
		listDots.get((position + 1 + count) % count).setBackgroundResource(R.drawable.dot_normal);
	}

	private void startScrollPagers() {
		DD.d(TAG, "startScrollPagers() -> isContinueScroll: " + isContinueScroll);
		// The flag guards against starting a second loop thread while one is still running.
		if (!isContinueScroll) {
			isContinueScroll = true;
			ThreadUtils.execute(new Runnable() {
				@Override
				public void run() {
					// The flag is checked only after each three-second sleep, so after onPause or
					// onStop one more scroll message can still arrive.
					while (isContinueScroll) {
						DD.d(TAG, Thread.currentThread().getName());
						try {
							TimeUnit.SECONDS.sleep(3);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						handler.sendEmptyMessage(SCROLL_TO_NEXT_PAGER);
					}
				}
			});
		}
	}

	private void scrollToNext() {
		DD.d(TAG, "scrollToNext()");
		// With no pages there is nothing to advance to.
		if(count != 0) {
			// Wraps around: with count 5 and position 4 the next page is 0.
			position = ++position % count;
			DD.d(TAG, "scrollToNext() -> position: " + position);
			vpContent.setCurrentItem(position);
		}
	}
	//============================================================RefreshLoadLayout===
	@Override
	public void onLoad() {
		DD.d(TAG, "onLoad()");
	}

	@Override
	public void onRefresh() {
		DD.d(TAG, "onRefresh()");
		// Re-fetches even when data is cached; on success refreshUI also ends the refresh
		// animation.
		loadDataFromServer();
	}

	/**
	 * 通过反射清空子fragment管理器
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		DD.d(TAG, "onDetach()");
		try {
			// Clears the support Fragment's private child fragment manager field by reflection; if
			// the field cannot be found or set, a RuntimeException is thrown from onDetach.
			Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	//============================================================Pause&Resume===
	@Override
	public void onResume() {
		super.onResume();
		DD.d(TAG, "onResume()");
	}

	@Override
	public void onPause() {
		super.onPause();
		DD.d(TAG, "onPause()");
		// Stops the carousel loop; it starts again only when refreshUI next runs, not in onResume.
		isContinueScroll = false;
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		DD.d(TAG, "onAttach()");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DD.d(TAG, "onCreate()");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		DD.d(TAG, "onActivityCreated()");
	}


	@Override
	public void onStart() {
		super.onStart();
		DD.d(TAG, "onStart()");
	}

	@Override
	public void onStop() {
		super.onStop();
		DD.d(TAG, "onStop()");
		// Also stops the loop in case it was started again after onPause.
		isContinueScroll = false;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		DD.d(TAG, "onDestroyView()");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		DD.d(TAG, "onDestroy()");
	}
}

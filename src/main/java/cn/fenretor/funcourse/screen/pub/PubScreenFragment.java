/*
 * Shows a fragment listing public events, with a header carousel of up to five posters that
 * advances every three seconds. onCreateView inflates the layout, wires the views and adapters,
 * and starts a background request. The request parses the JSON reply into entities and sends the
 * results back through a static Handler, which fills the shared lists and calls refreshUI on the
 * main thread. refreshUI rebuilds the poster images and indicator dots, then starts one looping
 * thread that posts SCROLL_TO_NEXT_PAGER. Clicks on a poster, a list row or the back icon open
 * other activities, and onDestroyView ends the carousel loop.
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
 * 公共活动界面.
 */
public class PubScreenFragment
        extends Fragment
        implements
        ViewPager.OnPageChangeListener,
        SwipeRefreshLayout.OnRefreshListener,
        RefreshLoadLayout.OnLoadListener,
        View.OnClickListener,
        AdapterView.OnItemClickListener {

    private static final String TAG = "PubScreenFragment";

    /**
     * Set in init and read by the static handler, so every message acts on the fragment whose view
     * was created most recently.
     */
    private static PubScreenFragment instance;
    /**
     * The host activity stored by init, used for toasts, Picasso loads and new ImageViews.
     */
    private static Context context;

    private ImageView ivBack;
    private RefreshLoadLayout refreshLoadLayout;
    private RelativeLayout rlFoot;
    private RelativeLayout rlLoading;
    private CommentListView clvContent;
    private LinearLayout llHeader;
    private LinearLayout llDots;
    private ViewPager vpContent;

    private View view;

    private PubEventListAdapter listAdapter;
    private PubEventPagerAdapter pagerAdapter;

    /**
     * The same list object the application holds in MyApplication.listPubEvent, and also the list
     * handed to listAdapter. Clearing and refilling it therefore changes the data the adapter
     * shows and the data other code reads from MyApplication.
     */
    private ArrayList<PubEventEntity> listEntity =
                MyApplication.listPubEvent;

    /**
     * Entities whose ifup value is 1. Its first count entries become carousel pages.
     */
    private ArrayList<PubEventEntity> listEntityOnPager =
                new ArrayList<PubEventEntity>();
    /**
     * Handed to pagerAdapter in init, so refreshUI only has to refill this list and call
     * notifyDataSetChanged for the pager to show the new images.
     */
    private ArrayList<ImageView> listImages =
                new ArrayList<ImageView>();
    /**
     * Indicator dots, one per carousel page, in page order. onPageSelected indexes this list by
     * page position.
     */
    private ArrayList<ImageView> listDots =
                new ArrayList<ImageView>();

    /**
     * True while the carousel thread should keep running. startScrollPagers sets it so that only
     * one loop is started, and onDestroyView clears it so the loop ends after its current sleep.
     */
    private boolean isContinueScroll = false;
    private static final int MAX_AD_COUNT = 5;
    /**
     * Index of the page that scrollToNext last moved to. It wraps modulo count.
     */
    private int position = 0;
    /**
     * Number of carousel pages: the size of listEntityOnPager, capped at MAX_AD_COUNT.
     */
    private int count = 0;

    // SwipeRefreshLayout colors
    private static final int REFRESH_COLOR_1 = android.R.color.holo_blue_bright;
    private static final int REFRESH_COLOR_2 = android.R.color.holo_green_light;
    private static final int REFRESH_COLOR_3 = android.R.color.holo_orange_light;
    private static final int REFRESH_COLOR_4 = android.R.color.holo_red_light;

    // Handler消息类型
    private static final int NETWORK_ERROR = 0;
    private static final int REQUEST_DATA_SUCCESS = 1;
    private static final int REQUEST_DATA_FAIL = 2;
    // 轮播pagers
    private static final int SCROLL_TO_NEXT_PAGER = 3;

    /**
     * Built with the no-argument constructor, so it runs its messages on the Looper of the thread
     * that creates it. Messages from the loader thread and the carousel thread are handled one at
     * a time, in the order they were queued.
     */
    private static final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            DD.d(TAG, "handler -> msg.what: " + msg.what);
            switch (msg.what) {
                // Hides the loading overlay and the swipe spinner, then shows a toast, because no
                // request was sent.
                case NETWORK_ERROR:
                    instance.rlLoading.setVisibility(View.INVISIBLE);
                    instance.refreshLoadLayout.setRefreshing(false);
                    Tip.showToast(context, "网络连接有问题");
                    break;
                case REQUEST_DATA_SUCCESS:

                    // Marks the data as fetched, so that refreshUI hides the loading overlay.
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
                // Sent by the carousel thread about every three seconds.
                case SCROLL_TO_NEXT_PAGER:
                    instance.scrollToNext();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; onCreateView returns it to the framework, which attaches it.
        view = inflater.inflate(R.layout.screen_public, null);

        // init must run before loadData, because loadData uses rlLoading and the request's reply
        // reaches the handler, which needs instance and context.
        init(inflater);

        // 加载数据
        loadData();

        return view;
    }

    /**
     * Looks up the views, sets the listeners, and binds both adapters to the fields' list objects.
     * The header layout is inflated on its own and added as a header of the list.
     */
    private void init(LayoutInflater inflater) {
        // init views
        instance = this;
        context = getActivity();

        ivBack = (ImageView) view.findViewById(R.id.iv_back);
        refreshLoadLayout = (RefreshLoadLayout) view.findViewById(R.id.refresh_load_layout);
        rlFoot = (RelativeLayout) view.findViewById(R.id.rl_foot);
        clvContent = (CommentListView) view.findViewById(R.id.clv_content);
        llHeader = (LinearLayout) inflater.inflate(R.layout.pub_screen_header, null);
        vpContent = (ViewPager) llHeader.findViewById(R.id.vp_content);
        llDots = (LinearLayout) llHeader.findViewById(R.id.ll_dots);
        rlLoading = (RelativeLayout) view.findViewById(R.id.rl_loading);
        // end

        // set listeners
        rlLoading.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.performClick();
                return true; // 屏蔽掉其后面一层的事件
            }
        });

        ivBack.setOnClickListener(this);

        refreshLoadLayout.setColorScheme(REFRESH_COLOR_1, REFRESH_COLOR_2, REFRESH_COLOR_3, REFRESH_COLOR_4);
        refreshLoadLayout.setOnRefreshListener(this);
        refreshLoadLayout.setOnLoadListener(this);

        vpContent.setOnPageChangeListener(this);
        // end

        // init adapter
        pagerAdapter = new PubEventPagerAdapter(listImages);
        vpContent.setAdapter(pagerAdapter);

        // The header takes list position 0, which is why onItemClick shifts positions by one.
        clvContent.addHeaderView(llHeader);
        clvContent.setOnItemClickListener(this);

        listAdapter = new PubEventListAdapter(getActivity(), listEntity, view);
        clvContent.setAdapter(listAdapter);
        // end

    }

    /**
     * Shows the blocking loading overlay before starting the request; the handler or refreshUI
     * hides it again.
     */
    private void loadData() {
        DD.d(TAG,
                "loadDataFromServer()" +
                        " -> MainActivity.doFetchPubData: " + MainActivity.isFetchingPubData +
                        ", -> MainActivity.isFetchedPubData: " + MainActivity.isFetchedPubData
        );

        // 显示progress bar
        rlLoading.setVisibility(View.VISIBLE);

        loadDataFromServer();
    }

    /**
     * 显示pub数据, 在主线程中调用
     */
    private void refreshUI() {
        DD.d(TAG, "refreshUI()");

        if (MainActivity.isFetchedPubData) {
            // 已获取到pub数据, 隐藏progress bar
            rlLoading.setVisibility(View.INVISIBLE);
        }
        else if (MainActivity.isFetchingPubData) {
            // 正在获取pub数据, 显示progress bar
            rlLoading.setVisibility(View.VISIBLE);
        }
        else {
            rlLoading.setVisibility(View.INVISIBLE);
        }

        // 停止swipe refresh layout刷新
        refreshLoadLayout.setRefreshing(false);

        // pager count
        count = listEntityOnPager.size();
        DD.d(TAG, "refreshUI() -> count: " + count);
        // Caps the pages at MAX_AD_COUNT. For example, 8 carousel entities give count 5; 3 give
        // count 3; none gives 0, which builds no pages and leaves scrollToNext inert.
        count = (count <= MAX_AD_COUNT ? count : MAX_AD_COUNT);
        DD.d(TAG, "refreshUI() -> count: " + count);

        DD.d(TAG, "refreshUI() -> listImages.size: " + listImages.size());
        DD.d(TAG, "refreshUI() -> listDots.size: " + listDots.size());

        // Both lists and the dot container are emptied first, so a repeated refresh replaces the
        // pages instead of appending to them.
        listImages.clear();
        listDots.clear();

        llDots.removeAllViews();

        DD.d(TAG, "refreshUI() -> listImages.size: " + listImages.size());
        DD.d(TAG, "refreshUI() -> listDots.size: " + listDots.size());

        PubEventEntity entity;

        LinearLayout.LayoutParams params;

        ImageView iv;
        ImageView ivDot;

        for (int i = 0; i < count; ++i) {
            entity = listEntityOnPager.get(i);

            // ImageView
            iv = new ImageView(context);
            // The view id is the page's index in listEntityOnPager. onClick's default branch
            // passes v.getId() to showDetail as that index.
            iv.setId(i);
            iv.setOnClickListener(this);
            listImages.add(iv);

            // Posters with no URL stay as blank ImageViews but still count as pages.
            if (!TextUtils.isEmpty(entity.posterUrl)) {

                Picasso.with(context)
                        .load(entity.posterUrl)
                        .fit()
                        .into(iv);

            }

            DD.d(TAG, "refreshUI() -> for{} -> entity.posterUrl: " + entity.posterUrl);

            // dot
            // params
            params = new LinearLayout.LayoutParams(12, 12);
            params.setMargins(
                    DensityUtil.dip2px(context, 10),
                    0,
                    DensityUtil.dip2px(context, 10),
                    0
            );

            ivDot = new ImageView(context);
            ivDot.setLayoutParams(params);
            // Page 0 is shown first after a refresh, so its dot starts selected.
            if (i == 0) {
                ivDot.setBackgroundResource(R.drawable.dot_select);
            }
            else {
                ivDot.setBackgroundResource(R.drawable.dot_normal);
            }

            listDots.add(ivDot);

            llDots.addView(ivDot);

        }

        DD.d(TAG, "refreshUI() -> listImages.size: " + listImages.size());
        DD.d(TAG, "refreshUI() -> listDots.size: " + listDots.size());

        // Both adapters read the lists refilled above, so notifying them is what makes the new
        // data visible.
        listAdapter.notifyDataSetChanged();
        pagerAdapter.notifyDataSetChanged();

        // 开始滚动轮播
        startScrollPagers();
    }

    /**
     * 从服务器加载数据, 在子线程中加载
     */
    private void loadDataFromServer() {
        DD.d(TAG, "loadDataFromServer()");

        // Runs the network work off the calling thread. Every result goes back through the
        // handler, and isFetchingPubData is cleared on each path.
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {

                // 判断网络是否连接
                if (CommonUtils.isNetWorkConnected(MyApplication.context)) {

                    DD.d(TAG, "is network connected");

                    ObjectNode params = HttpUtils.generateObjectNode();
                    // The user's coordinates are sent as text query parameters on a GET request.
                    params.put("t_user_x", String.valueOf(MyApplication.userEntity.latitude));
                    params.put("t_user_y", String.valueOf(MyApplication.userEntity.longitude));

                    URL url = HttpUtils.generateUrlWithParams(
                            Constant.SCHEMA_HTTPS,
                            "api.server.example",
                            Constant.PORT,
                            Constant.PATH_PUB_EVENT_SCHOOL,
                            params
                    );

                    String method = "GET";

                    ObjectNode result = HttpUtils.sendHttpRequest(
                            url,
                            null,
                            null,
                            method
                    );

                    DD.d(TAG, "loadDataFromServer() -> result: " + result);

                    // path gives a node even when the key is absent, so the next lines do not fail
                    // on a missing publicStatusList.
                    JsonNode list = result.path("publicStatusList");
                    JsonNode statusNode;

                    PubEventEntity entity;

                    // A node whose text form is non-empty is treated as a successful reply;
                    // anything else sends REQUEST_DATA_FAIL.
                    if (!list.toString().equals("")) {
                        final ArrayList<PubEventEntity> fetched = new ArrayList<PubEventEntity>();

                        for (int i = 0; i < list.size(); ++i) {
                            statusNode = list.get(i);
                            entity = new PubEventEntity();

                            // Each field is read with path and asText/asLong/asDouble/asInt, so a
                            // missing key gives that type's default ("" or 0) instead of an
                            // exception.
                            entity.title = statusNode.path("title").asText();
                            entity.startTime = statusNode.path("eventtime").asLong();
                            entity.posterUrl = statusNode.path("posterUrl").asText();
                            entity.activityUrl = statusNode.path("activityUrl").asText();
                            entity.orgName = statusNode.path("org_name").asText();
                            entity.location = statusNode.path("location_p").asText();
                            entity.distance = statusNode.path("distance").asDouble();
                            entity.isOnScroll = statusNode.path("ifup").asInt();

                            fetched.add(entity);

                        }

                        DD.d(TAG, "loadDataFromServer() -> listEntity.size: " + fetched.size());

                        // 轮播列表pager数据源实体
                        final ArrayList<PubEventEntity> fetchedOnPager = new ArrayList<PubEventEntity>();

                        // Keeps only entities with ifup equal to 1, in server order, as carousel
                        // candidates.
                        for (int i = 0, size = fetched.size(); i < size; ++i) {
                            DD.d(TAG, "loadDataFromServer() -> for{} -> i: " + i);
                            entity = fetched.get(i);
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
                        // Queued after the Runnable above on the same handler, so the lists are
                        // already replaced when REQUEST_DATA_SUCCESS runs refreshUI.
                        handler.sendEmptyMessage(REQUEST_DATA_SUCCESS);

                        MainActivity.isFetchingPubData = false;

                    }
                    else {
                        // 请求数据错误
                        handler.sendEmptyMessage(REQUEST_DATA_FAIL);
                        MainActivity.isFetchingPubData = false;
                    }

                }
                else {
                    DD.d(TAG, "is not network connected");

                    // 网络没连接
                    handler.sendEmptyMessage(NETWORK_ERROR);
                    MainActivity.isFetchingPubData = false;
                }
            }
        });

    }

    /**
     * 显示活动详情
     * @param list 显示的数据来源
     * @param position 显示的位置
     */
    private void showDetail(ArrayList<PubEventEntity> list, int position) {
        // Callers pass either listEntity with a header-adjusted position or listEntityOnPager with
        // a page index.
        DD.d(TAG, "showDetail() -> list.size: " + list.size() + ", position: " + position);

        String url = list.get(position).activityUrl;

        // 显示活动详情
        Intent intent = new Intent();
        // The detail screen gets only the event's activityUrl, under the extra key "url".
        intent.setClass(context, PubEventDetailActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);

        // 动画
        getActivity().overridePendingTransition(R.anim.activity_come_from_right, R.anim.activity_exit_to_left);

    }

    @Override
    public void onClick(View v) {
        DD.d(TAG, "onClick(), v.getId(): " + v.getId());

        switch (v.getId()) {
            // 点击返回按钮, 返回MainActivity
            case R.id.iv_back:

                // Returns to MainActivity, tagging the intent with from=pub, and then finishes
                // this fragment's host activity.
                Intent intent = new Intent();
                intent.setClass(getActivity(), MainActivity.class);
                intent.putExtra("from", "pub");
                startActivity(intent);

                getActivity().overridePendingTransition(R.anim.activity_come_from_left, R.anim.activity_exit_to_right);

                getActivity().finish();

                break;

            // 点击轮播图某一张图片, 图片的id即其在轮播列表中的位置
            default:
                // 显示活动详情
                showDetail(listEntityOnPager, v.getId());
                break;
        }

    }

    /**
     * 点击ListView元素的监听事件.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DD.d(TAG, "onItemClick() -> position: " + position + ", id: " + id);

        // 第0项为header
        if (position < 1) {
            return;
        }

        // 显示活动详情
        showDetail(listEntity, position - 1);
    }

    /**
     * 轮播pagers时当滚动状态改变时的监听事件.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        DD.d(TAG, "onPageScrollStateChanged() -> state: " + state);
    }

    /**
     * 轮播pagers时正在滚动时的监听事件.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * 轮播pagers时选中某一个页面时的监听事件.
     */
    @Override
    public void onPageSelected(int position) {
        DD.d(TAG, "onPageSelected() -> position: " + position);

        // Selects the new dot and resets its two neighbours, wrapping at the ends. With 5 dots and
        // position 0, dot 0 is selected and dots 4 and 1 are reset; with position 3, dots 2 and 4
        // are reset.
        int count = listDots.size();
        // 设置选中的点
        listDots.get(position).setBackgroundResource(R.drawable.dot_select);
        // 前一个点取消选中
        listDots.get((position - 1 + count) % count).setBackgroundResource(R.drawable.dot_normal);
        // 后一个点取消选中
        listDots.get((position + 1 + count) % count).setBackgroundResource(R.drawable.dot_normal);

    }

    /**
     * 开始轮播pagers.
     */
    private synchronized void startScrollPagers() {
        DD.d(TAG, "startScrollPagers() -> isContinueScroll: " + isContinueScroll);

        if (!isContinueScroll) {
            isContinueScroll = true;

            ThreadUtils.execute(new Runnable() {
                @Override
                public void run() {

                    // The flag is read only after each three-second sleep, so one more
                    // SCROLL_TO_NEXT_PAGER can arrive after the flag is cleared. The handler's
                    // getView check covers only REQUEST_DATA_SUCCESS.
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

    /**
     * Moves to the next page and wraps around to the first. With count 3, position goes 0, 1, 2,
     * 0. The count check avoids a modulo by zero before any pages exist.
     */
    private void scrollToNext() {
        DD.d(TAG, "scrollToNext()");

        if (count != 0) {
            position = (position + 1) % count;
            DD.d(TAG, "scrollToNext() -> position: " + position);
            vpContent.setCurrentItem(position);
        }

    }

    @Override
    public void onLoad() {
        DD.d(TAG, "onLoad()");
    }

    @Override
    public void onRefresh() {
        DD.d(TAG, "onRefresh()");

        loadDataFromServer();
    }

    // 清除子FragmentManager的引用
    @Override
    public void onDetach() {
        super.onDetach();
        DD.d(TAG, "onDetach()");

        // Uses reflection to set the support Fragment's private mChildFragmentManager field to
        // null after detaching. If the field is missing or cannot be written, a RuntimeException
        // is thrown.
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }

    }

    // life callbacks
    @Override
    public void onResume() {
        super.onResume();
        DD.d(TAG, "onResume()");

    }

    @Override
    public void onPause() {
        super.onPause();
        DD.d(TAG, "onPause()");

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

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        DD.d(TAG, "onDestroyView()");

        // 停止轮播pagers
        isContinueScroll = false;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DD.d(TAG, "onDestroy()");

    }

}

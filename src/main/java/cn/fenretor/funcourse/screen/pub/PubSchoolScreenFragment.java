/*
 * Shows a list of public school events with an auto-rotating banner of up to five posters above
 * it, fed by one HTTP request. onCreateView wires the views in init, then loadData either reuses
 * the application-wide event list when MainActivity reports it fetched, or starts
 * loadDataFromServer on a worker thread. The worker parses the JSON, hands the new lists to the
 * main thread and signals the static handler. The handler reaches the fragment through the static
 * instance field and calls refreshUI, which rebuilds the banner pages and dots and starts the
 * scroll loop. A second worker thread then sends a scroll message every three seconds until
 * onPause or onStop clears isContinueScroll.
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
 * 校园公开活动
 *
 */
public class PubSchoolScreenFragment extends Fragment implements
        ViewPager.OnPageChangeListener, SwipeRefreshLayout.OnRefreshListener,
        RefreshLoadLayout.OnLoadListener,
        View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = "PubSchoolScreenFragment";
    private View view;

    /**
     * Static so the static handler can show toasts. init sets it to the hosting activity each time
     * a view is created.
     */
    private static Context context = null;
    /**
     * The static handler reaches the fragment only through this field, so its messages act on the
     * most recently initialised instance.
     */
    private static PubSchoolScreenFragment instance = null;

    /**
     * Message codes for handler. The first three come from loadDataFromServer;
     * SCROLL_TO_NEXT_PAGER comes from the loop in startScrollPagers.
     */
    private static final int NETWORK_ERROR = 0;
    private static final int REQUEST_DATA_SUCCESS = 1;
    private static final int REQUEST_DATA_FAIL = 2;
    private static final int SCROLL_TO_NEXT_PAGER = 3;

    private RefreshLoadLayout refreshLoadLayout;
    private RelativeLayout rlLoading;
    private RelativeLayout rlFoot;
    private CommentListView clvContent;
    private PubEventListAdapter listAdapter;
    private ImageView ivBack;
    private TextView tvTitle;

    // 头部轮播布局
    private ViewPager vpContent;
    private PubEventPagerAdapter pagerAdapter;
    private LinearLayout llDots;
    private LinearLayout llHeader;

    /**
     * Upper bound on banner pages; refreshUI caps count to it.
     */
    private static final int MAX_AD_COUNT = 5;
    private static final int REFRESH_COLOR_1 = android.R.color.holo_blue_bright;
    private static final int REFRESH_COLOR_2 = android.R.color.holo_green_light;
    private static final int REFRESH_COLOR_3 = android.R.color.holo_orange_light;
    private static final int REFRESH_COLOR_4 = android.R.color.holo_red_light;

    /**
     * Same list object as the application-wide one. Events fetched earlier therefore survive
     * recreating this fragment, and loadData can show them without a request.
     */
    private ArrayList<PubEventEntity> listEntity = MyApplication.listPubEvent;
    /**
     * Events flagged for the banner. It is held per instance and filled only by the main-thread
     * runnable in loadDataFromServer.
     */
    private ArrayList<PubEventEntity> listEntityOnPager = new ArrayList<>();

    /**
     * Banner pages and indicator dots, index-aligned with listEntityOnPager. listImages is passed
     * to pagerAdapter in init, and refreshUI clears and refills this same list object before
     * notifying the adapter.
     */
    private ArrayList<ImageView> listImages = new ArrayList<>();
    private ArrayList<ImageView> listDots = new ArrayList<>();

    // 是否一直滚动
    private boolean isContinueScroll = false;
    /**
     * Index of the current banner page. onPageSelected and scrollToNext write it, and onClick
     * reads it to pick the event to open.
     */
    private int position = 0;

    // 轮播图数量
    private int count = 0;

    /**
     * Shared by all instances. Every case dereferences instance, so messages depend on init having
     * run first.
     */
    private static final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            DD.d(TAG, "handler -> msg.what: " + msg.what);
            switch (msg.what) {

                case NETWORK_ERROR:

                    instance.rlLoading.setVisibility(View.INVISIBLE);
                    instance.refreshLoadLayout.setRefreshing(false);
                    Tip.showToast(context, "网络连接有问题");
                    break;

                case REQUEST_DATA_SUCCESS:

                    // Set before refreshUI so that refreshUI hides the loading overlay and later
                    // loadData calls skip the request.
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
            }
        };
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated with no parent, so layout_ attributes on the root of screen_public are not
        // applied.
        view = inflater.inflate(R.layout.screen_public, null);

        // init must come before loadData, because loadData and refreshUI use rlLoading, llDots and
        // both adapters.
        init(inflater);
        loadData();

        return view;

    }

    /**
     * 初始化控件
     */
    private void init(LayoutInflater inflater) {

        // Published before any request starts, so the handler has a fragment to call back into.
        instance = this;
        context = getActivity();

        // 找到所有的控件
        ivBack = (ImageView) view.findViewById(R.id.iv_back);
        tvTitle = (TextView) view.findViewById(R.id.tv_title);
        refreshLoadLayout = (RefreshLoadLayout) view
                .findViewById(R.id.refresh_load_layout);
        rlFoot = (RelativeLayout) view.findViewById(R.id.rl_foot);
        clvContent = (CommentListView) view.findViewById(R.id.clv_content);

        // 获取头布局对象
        llHeader = (LinearLayout) inflater.inflate(R.layout.pub_screen_header,
                null);
        vpContent = (ViewPager) llHeader.findViewById(R.id.vp_content);
        llDots = (LinearLayout) llHeader.findViewById(R.id.ll_dots);


        rlLoading = (RelativeLayout) view.findViewById(R.id.rl_loading);

        // 消耗掉onTouch事件，无论如何都不传给下面的Fragment
        rlLoading.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                v.performClick();
                return true;
            }
        });

        // 给控件及item设置监听器
        ivBack.setOnClickListener(this);

        // 设置标题栏文字
        tvTitle.setText(R.string.publicevent_school);

        // The refresh spinner cycles through these four colours.
        refreshLoadLayout.setColorScheme(REFRESH_COLOR_1, REFRESH_COLOR_2,
                REFRESH_COLOR_3, REFRESH_COLOR_4);
        refreshLoadLayout.setOnRefreshListener(this);
        refreshLoadLayout.setOnLoadListener(this);

        vpContent.setOnPageChangeListener(this);
        pagerAdapter = new PubEventPagerAdapter(listImages);
        vpContent.setAdapter(pagerAdapter);

        // Because the header takes position 0, onItemClick subtracts one to index into listEntity.
        clvContent.addHeaderView(llHeader);
        clvContent.setOnItemClickListener(this);

        // The adapter wraps the shared listEntity, which loadDataFromServer refills in place on
        // the main thread.
        listAdapter = new PubEventListAdapter(getActivity(), listEntity, view);
        clvContent.setAdapter(listAdapter);

    }

    /**
     * 加载数据
     */
    private void loadData() {

        DD.d(TAG, "loadDataFromServer() -> MainActivity.doFetchPubData: "
                + MainActivity.isFetchingPubData
                + ", -> MainActivity.isFetchedPubData: "
                + MainActivity.isFetchedPubData);

        // 如果已经加载过了，则直接显示
        if (MainActivity.isFetchedPubData) {

            DD.d(TAG, "loadDataFromServer(): return");
            refreshUI();

        } else {

            // Shown before the request so it swallows touches until a handler message or refreshUI
            // hides it.
            rlLoading.setVisibility(View.VISIBLE);
            loadDataFromServer();
        }
    }

    private void refreshUI() {

        DD.d(TAG, "refreshUI()");
        // Overlay visibility comes from the shared MainActivity flags: hidden once fetched, shown
        // while a fetch runs, and hidden otherwise.
        if (MainActivity.isFetchedPubData) {

            rlLoading.setVisibility(View.INVISIBLE);

        } else if (MainActivity.isFetchingPubData) {

            rlLoading.setVisibility(View.VISIBLE);

        } else {

            rlLoading.setVisibility(View.INVISIBLE);
        }

        // Ends the pull-to-refresh spinner in every branch.
        refreshLoadLayout.setRefreshing(false);

        count = listEntityOnPager.size();
        DD.d(TAG, "refreshUI() -> count: " + count);

        // 至多显示5张
        count = count <= MAX_AD_COUNT ? count : MAX_AD_COUNT;
        DD.d(TAG, "refreshUI() -> count: " + count);

        // 清空原有数据
        DD.d(TAG, "refreshUI() -> listImages.size: " + listImages.size());
        DD.d(TAG, "refreshUI() -> listDots.size: " + listDots.size());

        // Cleared before rebuilding so repeated refreshes do not append duplicate pages and dots.
        listImages.clear();
        listDots.clear();
        llDots.removeAllViews();

        DD.d(TAG, "refreshUI() -> listImages.size: " + listImages.size());
        DD.d(TAG, "refreshUI() -> listDots.size: " + listDots.size());

        // 添加界面
        for (int i = 0; i < count; i++) {

            PubEventEntity entity = listEntityOnPager.get(i);

            // 1、内容部分
            ImageView iv = new ImageView(context);
            // The id is the page index from 0 to count-1. A tap on a poster therefore falls to the
            // default branch of onClick.
            iv.setId(i);
            iv.setOnClickListener(this);
            listImages.add(iv);

            // A page without a poster URL stays blank but still counts as a page.
            if (!TextUtils.isEmpty(entity.posterUrl)) {

                Picasso.with(context).load(entity.posterUrl).fit().into(iv);
            }

            DD.d(TAG, "refreshUI() -> for{} -> entity.posterUrl: "
                    + entity.posterUrl);

            // 2、点点部分
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(12, 12);
            params.setMargins(DensityUtil.dip2px(context, 10), 0,
                    DensityUtil.dip2px(context, 10), 0);
            ImageView ivDot = new ImageView(context);
            ivDot.setLayoutParams(params);

            // Only the first dot starts highlighted; onPageSelected moves the highlight
            // afterwards.
            if (i == 0) {

                ivDot.setBackgroundResource(R.drawable.dot_select);

            } else {

                ivDot.setBackgroundResource(R.drawable.dot_normal);
            }

            listDots.add(ivDot);

            // 3、添加
            llDots.addView(ivDot);
        }

        DD.d(TAG, "refreshUI() -> listImages.size: " + listImages.size());
        DD.d(TAG, "refreshUI() -> listDots.size: " + listDots.size());

        // 刷新后通知数据改变
        listAdapter.notifyDataSetChanged();
        pagerAdapter.notifyDataSetChanged();

        // 开启自动滚屏
        startScrollPagers();
    }

    /**
     * Runs on a worker thread via ThreadUtils. It touches neither views nor adapter lists directly
     * and reports back only through handler.
     */
    private void loadDataFromServer() {

        DD.d(TAG, "loadDataFromServer()");
        ThreadUtils.execute(new Runnable() {

            @Override
            public void run() {

                // Without a connection, no request is sent and NETWORK_ERROR is reported.
                if (CommonUtils.isNetWorkConnected(MyApplication.context)) {

                    DD.d(TAG, "is network connected");

                    // 1、请求后台数据
                    ObjectNode params = HttpUtils.generateObjectNode();
                    // Latitude is sent as t_user_x and longitude as t_user_y, both turned into
                    // text by string concatenation.
                    params.put("t_user_x", MyApplication.userEntity.latitude + "");
                    params.put("t_user_y", MyApplication.userEntity.longitude + "");
                    URL url = HttpUtils.generateUrlWithParams(Constant.SCHEMA_HTTPS,
                            "backend.example", Constant.PORT,
                            Constant.PATH_PUB_EVENT_SCHOOL, params);

                    String method = "GET";
                    // A GET request with no body and no extra headers; the JSON reply comes back
                    // as an ObjectNode.
                    ObjectNode result = HttpUtils.sendHttpRequest(url,
                            null, null, method);
                    DD.d(TAG, "loadDataFromServer() -> result: " + result);

                    // path never returns null, so jsonNode can be read directly. A node whose text
                    // form is empty is routed to REQUEST_DATA_FAIL.
                    JsonNode jsonNode = result.path("publicStatusList");
                    if (!jsonNode.toString().equals("")) {

                        // 2、将数据保存到实体类中，以便ListView使用
                        // 清空原有数据
                        final ArrayList<PubEventEntity> fetched = new ArrayList<PubEventEntity>();
                        // Each array element becomes one entity. path followed by asText, asLong,
                        // asDouble or asInt yields empty text or zero for an absent field instead
                        // of throwing.
                        for (int i = 0; i < jsonNode.size(); i++) {

                            JsonNode subJsonNode = jsonNode.get(i);
                            PubEventEntity entity = new PubEventEntity();
                            entity.title = subJsonNode.path("title").asText();
                            entity.startTime = subJsonNode.path("eventtime").asLong();
                            entity.posterUrl = subJsonNode.path("posterUrl").asText();
                            entity.activityUrl = subJsonNode.path("activityUrl").asText();
                            entity.orgName = subJsonNode.path("org_name").asText();
                            entity.location = subJsonNode.path("location_p").asText();
                            entity.distance = subJsonNode.path("distance").asDouble();
                            entity.isOnScroll = subJsonNode.path("ifup").asInt();
                            fetched.add(entity);
                        }

                        DD.d(TAG, "loadDataFromServer() -> listEntity.size: "
                                + fetched.size());

                        // 2.1、在滚动条上需要显示的东西
                        final ArrayList<PubEventEntity> fetchedOnPager = new ArrayList<PubEventEntity>();
                        // Only entities whose ifup value is 1 go to the banner, in reply order.
                        // For example, ifup values 1, 0, 1 put elements 0 and 2 on the banner.
                        for (int i = 0, size = fetched.size(); i < size; i++) {

                            DD.d(TAG, "loadDataFromServer() -> for{} -> i: "
                                    + i);
                            PubEventEntity entity = fetched.get(i);
                            if (entity.isOnScroll == 1) {

                                DD.d(TAG, "loadDataFromServer() -> for{} -> if==");
                                fetchedOnPager.add(entity);
                            }
                        }

                        // 5、将获取数据的结果更新到主线程界面上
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
                        handler.sendEmptyMessage(REQUEST_DATA_SUCCESS);
                        // The fetching flag is cleared on each outcome path, after the result
                        // message is queued.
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

    /**
     * 显示活动详情
     */
    private void showDetail(ArrayList<PubEventEntity> list, int position) {

        DD.d(TAG, "showDetail() -> list.size: " + list.size() + ", position: "
                + position);

        // position must be a valid index into list, because get throws otherwise. The event's
        // activityUrl is passed to PubEventDetailActivity as the "url" extra.
        String url = list.get(position).activityUrl;
        Intent intent = new Intent();
        intent.setClass(context, PubEventDetailActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
        // Called right after startActivity so the slide animation applies to that transition.
        getActivity().overridePendingTransition(R.anim.activity_come_from_right,
                R.anim.activity_exit_to_left);
    }

    @Override
    public void onClick(View v) {

        DD.d(TAG, "onClick(), v.getId(): " + v.getId());
        switch (v.getId()) {

            case R.id.iv_back:

                // Returns to MainActivity with "from" set to "pub", then finishes the hosting
                // activity.
                Intent intent = new Intent();
                intent.setClass(getActivity(), MainActivity.class);
                intent.putExtra("from", "pub");
                startActivity(intent);
                getActivity().overridePendingTransition(
                        R.anim.activity_come_from_left,
                        R.anim.activity_exit_to_right);
                getActivity().finish();
                break;

            default:

                // Banner pages land here. The event is chosen by the current page index held in
                // position, not by the tapped view's id.
                showDetail(listEntityOnPager, position);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

        DD.d(TAG, "onItemClick() -> position: " + position + ", id: " + id);
        // For example, tapping the first event row gives position 1, which maps to index 0.
        showDetail(listEntity, position - 1);
    }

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
        // Stored so scrollToNext continues from a page the user swiped to.
        this.position = position;
        // This local counts the dots and shadows the field of the same name.
        int count = listDots.size();

        // 对选中点进行高亮
        listDots.get(position).setBackgroundResource(R.drawable.dot_select);
        // 对前一个点进行灰暗
        listDots.get((position - 1 + count) % count).setBackgroundResource(
                R.drawable.dot_normal);
        // 对后一个点进行灰暗
        listDots.get((position + 1 + count) % count).setBackgroundResource(
                R.drawable.dot_normal);
    }

    /**
     * 开启自动滚屏
     */
    private void startScrollPagers() {

        DD.d(TAG, "startScrollPagers() -> isContinueScroll: "
                + isContinueScroll);
        // The same flag prevents a second loop from starting and stops the running one.
        if (!isContinueScroll) {

            isContinueScroll = true;
            ThreadUtils.execute(new Runnable() {

                @Override
                public void run() {

                    // Each pass sleeps three seconds and then sends one scroll message. Clearing
                    // the flag ends the loop only after the current sleep, so one more message can
                    // still arrive.
                    while (isContinueScroll) {

                        DD.d(TAG, Thread.currentThread().getName());
                        try {

                            TimeUnit.SECONDS.sleep(3);

                        } catch (InterruptedException e) {

                            // An interrupt is only printed, and the loop goes on.
                            e.printStackTrace();
                        }

                        handler.sendEmptyMessage(SCROLL_TO_NEXT_PAGER);
                    }
                }
            });
        }
    }

    /**
     * 滚动到下一张图片
     */
    private void scrollToNext() {

        DD.d(TAG, "scrollToNext()");
        // The guard avoids a modulo by zero when there are no banner events.
        if (count != 0) {

            // For example, with count 3 and position 2 the next page is 0, wrapping back to the
            // first.
            position = (position + 1) % count;
            DD.d(TAG, "scrollToNext() -> position: " + position);
            // setCurrentItem triggers onPageSelected, which moves the dot highlight.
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
        // Requests again without showing the overlay; the handler ends the spinner whatever the
        // outcome.
        loadDataFromServer();
    }

    @Override
    public void onDetach() {
        // After the superclass detach, reflection sets the support Fragment's private
        // mChildFragmentManager field to null. If that field is absent, the exception is rethrown
        // as a RuntimeException and the detach fails.
        super.onDetach();

        DD.d(TAG, "onDetach()");
        try {

            Field childFragmentManager = Fragment.class
                    .getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {

            throw new RuntimeException(e);

        } catch (IllegalAccessException e) {

            throw new RuntimeException(e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        DD.d(TAG, "onResume()");
    }

    @Override
    public void onPause() {
        super.onPause();

        DD.d(TAG, "onPause()");
        // Stops the scroll loop when the fragment leaves the foreground, as onStop does too. Only
        // refreshUI starts it again, not onResume.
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

/*
 * Shows the signed-in user's contacts as a two-level list with three fixed sections (groups,
 * friends and blacklisted users) built from lists held statically on MyApplication. onCreateView
 * inflates the layout, init wires the list, adapter, pull-to-refresh and context menu, and
 * loadDataFromServer either redraws from data already fetched or asks MyApplication to fetch it.
 * Tapping a row opens a chat or profile screen, and long-pressing offers actions that call the
 * chat SDK and the DAOs on a ThreadUtils worker before the shared lists are edited and refreshUI
 * redraws. refreshUI rebuilds the section container from MyApplication's fields each time, so the
 * adapter always shows whatever lists those fields currently hold.
 */
package cn.fenretor.funcourse.screen.message;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenretor.funcourse.Constant;
import cn.fenretor.funcourse.MainActivity;
import cn.fenretor.funcourse.MyApplication;
import cn.fenretor.funcourse.R;
import cn.fenretor.funcourse.data.db.DBHelper;
import cn.fenretor.funcourse.data.entity.BlacklistEntity;
import cn.fenretor.funcourse.data.entity.ContactEntity;
import cn.fenretor.funcourse.data.entity.ConversationMessageEntity;
import cn.fenretor.funcourse.data.entity.FriendEntity;
import cn.fenretor.funcourse.data.entity.GroupEntity;
import cn.fenretor.funcourse.screen.MessageScreenFragment;
import cn.fenretor.funcourse.screen.me.PersonalInfoActivity;
import cn.fenretor.funcourse.util.CommonUtils;
import cn.fenretor.funcourse.util.CustomImageView;
import cn.fenretor.funcourse.util.DD;
import cn.fenretor.funcourse.util.RefreshLoadLayout;
import cn.fenretor.funcourse.util.ThreadUtils;
import cn.fenretor.funcourse.util.Tip;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactManager;
import com.easemob.chat.EMGroupManager;
import com.easemob.exceptions.EaseMobException;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;

/**
 * 二级列表：联系人列表
 */

public class FriendListScreenFragment extends Fragment implements ExpandableListView.OnChildClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * 日志标签
     */
    private static final String TAG = "FriendListScreenFragment";

    // 联系人列表分类类型

    /**
     * 群组
     */
    private static final int TYPE_GROUP = 0;

    /**
     * 朋友
     */
    private static final int TYPE_FRIEND = 1;

    /**
     * 黑名单
     */
    private static final int TYPE_BLACKLIST = 2;

    // 下拉列表控件颜色

    private static final int REFRESH_COLOR_1 = android.R.color.holo_blue_bright;
    /**
     * Together with REFRESH_COLOR_1 these are framework colour resource ids, handed in this order
     * to setColorScheme in init for the pull-to-refresh spinner.
     */
    private static final int REFRESH_COLOR_2 = android.R.color.holo_green_light;
    private static final int REFRESH_COLOR_3 = android.R.color.holo_orange_light;
    private static final int REFRESH_COLOR_4 = android.R.color.holo_red_light;

    /**
     * 下拉刷新控件
     */
    private RefreshLoadLayout refreshLoadLayout;

    /**
     * 二级列表控件
     */
    private ExpandableListView elMessageCenterScreenFriendListView;

    /**
     * 视图
     */
    private View view;

    /**
     * 上下文
     */
    private static Context context;

    /**
     * 列表数据容器(分类)
     */
    private ArrayList<ArrayList<? extends ContactEntity>> listContactContainer = new ArrayList<>();

    /**
     * 分组名称
     */
    private String[] groupName = {"群组", "好友", "黑名单"};

    /**
     * 适配器(二级列表)
     */
    private MyBaseExpandableAdapter myAdapter;

    /**
     * init runs before loadDataFromServer because loadDataFromServer may call refreshUI, which
     * needs the refreshLoadLayout and myAdapter that init creates.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DD.d(TAG, "onCreateView()");
        view = inflater.inflate(R.layout.messagecenter_friend_list_screen, container, false);
        init();
        loadDataFromServer();
        return view;
    }

    /**
     * 初始化
     */
    private void init() {
        // context is static, so every instance shares the activity set by the most recent init,
        // and the DAO and toast calls further down use that value.
        context = getActivity();

        // The container is filled before the adapter is created below, so the adapter's first
        // getGroupCount already sees three sections.
        collectData();

        refreshLoadLayout = (RefreshLoadLayout) view.findViewById(R.id.refresh_load_layout);
        elMessageCenterScreenFriendListView = (ExpandableListView) view.findViewById(R.id.el_MessageCenterScreen_friendlist);
        //为列表设置点击事件
        elMessageCenterScreenFriendListView.setOnChildClickListener(this);

        // The adapter holds this same container object, so the clear-and-refill that collectData
        // does in refreshUI is what the adapter reads after notifyDataSetChanged.
        myAdapter = new MyBaseExpandableAdapter(listContactContainer);
        elMessageCenterScreenFriendListView.setAdapter(myAdapter);

        refreshLoadLayout.setColorScheme(REFRESH_COLOR_1, REFRESH_COLOR_2, REFRESH_COLOR_3, REFRESH_COLOR_4);
        //设置下拉监听
        refreshLoadLayout.setOnRefreshListener(this);

        //为程序中的控件注册上下文菜单
        registerForContextMenu(elMessageCenterScreenFriendListView);
    }

    /**
     * 从服务器端加载数据(数据库或Application单例)
     */
    private void loadDataFromServer() {
        DD.d(TAG, "loadDataFromServer()");
        // 判断MessageScreenFragment -> rlLoading
        if (MainActivity.isFetchedMessageData) {
            DD.d(TAG, "loadDataFromServer(): return");
            // When the message data has already been fetched, only the display is redrawn from
            // MyApplication's lists and no request is made.
            refreshUI();
        } else {
            // 已登陆&&网络是否连接上
            if (MyApplication.isLogined && CommonUtils.isNetWorkConnected(getActivity())) {
                // 是否正在获取好友列表
                MainActivity.isFetchingMessageData = true;
                // 是否已经获取数据了
                if (MainActivity.isFetchedMessageData) {
                    MessageScreenFragment.rlLoading.setVisibility(View.INVISIBLE);
                } else if (MainActivity.isFetchingMessageData) {
                    // On this path isFetchedMessageData tested false and isFetchingMessageData was
                    // just set true, so this branch is the one taken and the loading panel on
                    // MessageScreenFragment is shown while the fetch runs.
                    MessageScreenFragment.rlLoading.setVisibility(View.VISIBLE);
                } else {
                    MessageScreenFragment.rlLoading.setVisibility(View.INVISIBLE);
                }
                // Reached only when logged in and the network is up; otherwise this method does
                // nothing and the list keeps what collectData read during init.
                MyApplication.loadContactDataFromServer();
            }
        }
    }

    /**
     * 刷新UI
     */
    public void refreshUI() {
        // Touches views, so it must run on the UI thread; the worker tasks below post it through
        // runOnUiThread.
        DD.d(TAG, "refreshUI()");
        // The loading panel is visible only while a fetch is in progress and not yet finished; a
        // finished fetch or no fetch at all hides it.
        if (MainActivity.isFetchedMessageData) {
            MessageScreenFragment.rlLoading.setVisibility(View.INVISIBLE);
        } else if (MainActivity.isFetchingMessageData) {
            MessageScreenFragment.rlLoading.setVisibility(View.VISIBLE);
        } else {
            MessageScreenFragment.rlLoading.setVisibility(View.INVISIBLE);
        }
        // Ends any pull-to-refresh spinner whether or not new data arrived; onRefresh never stops
        // it itself, so this is what clears it.
        refreshLoadLayout.setRefreshing(false);
        // Re-reading the three fields before notifying means that if MyApplication now holds
        // different list objects, the adapter switches to them.
        collectData();
        myAdapter.notifyDataSetChanged();
    }

    /**
     * 数据收集
     */
    private void collectData() {
        // Clearing first keeps exactly three sections, and the add order must match TYPE_GROUP,
        // TYPE_FRIEND, TYPE_BLACKLIST and groupName, because positions 0, 1 and 2 select both the
        // entity cast and the header title.
        listContactContainer.clear();
        listContactContainer.add(MyApplication.listGroups);
        listContactContainer.add(MyApplication.listFriends);
        listContactContainer.add(MyApplication.listBlacklists);
    }

    /**
     * 为二级列表监听器
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        DD.d(TAG, "onChildClick() -> groupPosition: " + groupPosition + "  childPosition: " + childPosition + "  id: " + id);
        // The section position doubles as the entity type (0 holds GroupEntity, 1 FriendEntity, 2
        // BlacklistEntity), so each case below casts to the matching class.
        ContactEntity contact = listContactContainer.get(groupPosition).get(childPosition);
        Intent intent = new Intent();
        String username;
        switch (groupPosition) {
            case 0: // 群组
                // For a group the chat target is the SDK group id, passed as groupId together with
                // the group chat type.
                username = ((GroupEntity) contact).exGroupId;
                intent.setClass(getActivity(), ChatActivity.class);
                // 聊天类型:群聊
                intent.putExtra("chatType", ChatActivity.CHATTYPE_GROUP);
                // 群组Id
                intent.putExtra("groupId", username);
                startActivity(intent);
                // 设置界面过渡动画
                getActivity().overridePendingTransition(R.anim.activity_come_from_right, R.anim.activity_exit_to_left);
                break;
            case 1: // 好友
                // A friend opens the profile screen, with the SDK username given as both name and
                // account.
                username = ((FriendEntity) contact).exUsername;
                intent.setClass(getActivity(), PersonalInfoActivity.class);
                // 查看个人信息
                intent.putExtra("type", Constant.TYPE_USER_FRIEND);
                intent.putExtra("name", username);
                intent.putExtra("account", username);
                // Visitor's Type
                intent.putExtra("visitorType", Constant.VISITOR_TYPE_OTHERS);
                startActivity(intent);
                // 设置界面过渡动画
                getActivity().overridePendingTransition(R.anim.activity_come_from_right, R.anim.activity_exit_to_left);
                break;
            case 2: // 黑名单
                // A blacklisted user opens the same profile screen with exactly the same extras as
                // a friend.
                username = ((BlacklistEntity) contact).exUsername;
                intent.setClass(getActivity(), PersonalInfoActivity.class);
                // 查看个人信息
                intent.putExtra("type", Constant.TYPE_USER_FRIEND);
                intent.putExtra("name", username);
                intent.putExtra("account", username);
                // Visitor's Type
                intent.putExtra("visitorType", Constant.VISITOR_TYPE_OTHERS);
                startActivity(intent);
                // 设置界面过渡动画
                getActivity().overridePendingTransition(R.anim.activity_come_from_right, R.anim.activity_exit_to_left);
                break;
        }
        // Returns false, so the click is not reported as consumed even though a screen was
        // started.
        return false;
    }

    /**
     * 为二级列表注册一个菜单
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) menuInfo;
        // A packed position type of 1 is ExpandableListView.PACKED_POSITION_TYPE_CHILD, so only
        // long presses on contact rows get a menu; section headers get none.
        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
        int groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);
        if (type == 1) {
            // 根据分类显示菜单项
            switch (groupPosition) {
                case 0: // 群组
                    // Every item uses menu group 1, which onContextItemSelected checks. The item
                    // id is the position within this section's menu, so one id means different
                    // actions per section: for example, id 1 leaves a group here but deletes a
                    // contact under friends.
                    menu.add(1, 0, 0, "添加会话");
                    menu.add(1, 1, 1, "退出该群");
                    break;
                case 1: // 好友
                    menu.add(1, 0, 0, "添加会话");
                    menu.add(1, 1, 1, "删除联系人");
                    menu.add(1, 2, 2, "移入黑名单");
                    break;
                case 2: // 黑名单
                    menu.add(1, 0, 0, "移出黑名单");
                    break;
            }
        }
    }

    /**
     * 为子项的ContextMenu注册监听器
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        DD.d(TAG, "item.getItemId(): " + item.getItemId());
        DD.d(TAG, "item.getGroupId(): " + item.getGroupId());
        // Items outside group 1 return false, which lets the framework offer them to other
        // fragments of the same activity.
        if (item.getGroupId() != 1) {
            return false;
        }
        DD.d(TAG, "onContextItemSelected() -> continue");
        // 通过菜单数据对象对二级联系人列表的某一个子项的长按实现内容菜单项
        ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) item.getMenuInfo();
        // The packed position was recorded when the menu opened, so these indexes refer to the
        // section lists as they were at that moment.
        int groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);
        int childPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);
        int itemId = item.getItemId();
        DD.d(TAG, "onContextItemSelected() -> groupPosition: " + groupPosition + ", childPosition: " + childPosition + ", itemId: " + itemId);

        // 获取到联系人对象
        ContactEntity contact = listContactContainer.get(groupPosition).get(childPosition);
        // 要做的处理, 双层switch, 对id 和 分组的类别都要判断
        switch (groupPosition) {
            case 0: // 群组
                switch (itemId) {
                    case 0: // 添加到会话
                        // The outer switch on section and the inner switch on item id together
                        // select the action; for example, section 1 with id 2 moves that friend to
                        // the blacklist.
                        addGroupConversation(ConversationMessageEntity.CHAT_TYPE_GROUP, ((GroupEntity) contact));
                        break;
                    case 1: // 退出该群
                        DD.d(TAG, "childPosition: " + childPosition + ", groupName: " + ((GroupEntity) contact).exGroupName + ", groupId: " + ((GroupEntity) contact).exGroupId);
                        quitFromGroup(((GroupEntity) contact).id, ((GroupEntity) contact));
                        break;
                }
                break;
            case 1: // 好友
                switch (itemId) {
                    case 0: // 添加到会话
                        addSingleConversation(ConversationMessageEntity.CHAT_TYPE_SINGLE, ((FriendEntity) contact));
                        break;
                    case 1: // 删除联系人
                        String username = ((FriendEntity) contact).exUsername;
                        deleteContact(username, ((FriendEntity) contact).id);
                        break;
                    case 2: // 移入黑名单
                        String blacklistUsername = ((FriendEntity) contact).exUsername;
                        moveToBlacklist(blacklistUsername, ((FriendEntity) contact).id);
                        break;
                }
                break;
            case 2: // 黑名单
                switch (itemId) {
                    case 0: // 移出黑名单
                        String username = ((BlacklistEntity) contact).exUsername;
                        moveOutBlacklist(username, ((BlacklistEntity) contact).id);
                        break;
                }
                break;
        }
        // The handled cases also return the superclass result rather than true.
        return super.onContextItemSelected(item);
    }

    /**
     * 添加单聊会话到数据库
     *
     * @param chatType
     * @param friend
     */
    private void addSingleConversation(int chatType, FriendEntity friend) {
        DD.d(TAG, "addToConversation() -> chatType: " + chatType + ", friend: " + friend);
        // Every cached conversation is scanned, not just up to the first match, so all entries
        // with the same chat type and sender get the fresh unread count.
        boolean containedConversation = false;
        // 检测消息缓存
        for (int i = 0; i < MyApplication.listConversationMessages.size(); i++) {
            ConversationMessageEntity conversationMessageEntity = MyApplication.listConversationMessages.get(i);
            if (conversationMessageEntity.chatType == chatType) {
                // Single-chat entries are keyed by the friend's SDK username stored in from.
                if (conversationMessageEntity.from.equals(friend.exUsername)) {
                    containedConversation = true;
                    // A matching entry keeps its place and only its unread count is refreshed; the
                    // boolean asks the SDK for a group conversation only when chatType equals
                    // CHAT_TYPE_GROUP.
                    MyApplication.listConversationMessages.get(i).msgCount = EMChatManager.getInstance().getConversation(friend.exUsername, chatType == ConversationMessageEntity.CHAT_TYPE_GROUP).getUnreadMsgCount();
                }
            }
        }
        // When nothing matched, a new entry is built from the friend's picture and content,
        // stamped with the current time, cached and saved. When an entry already existed, nothing
        // is written to the table and nothing is redrawn.
        if (!containedConversation) {
            ConversationMessageEntity conversation = new ConversationMessageEntity();
            conversation.pic = friend.pic;
            conversation.from = friend.exUsername;
            conversation.content = friend.content;
            conversation.time = CommonUtils.getNowTime();
            conversation.msgCount = EMChatManager.getInstance().getConversation(friend.exUsername, chatType == ConversationMessageEntity.CHAT_TYPE_GROUP).getUnreadMsgCount();
            conversation.state = Constant.STATE_NONE;
            conversation.chatType = chatType;
            // 添加到消息缓存
            MyApplication.listConversationMessages.add(conversation);
            // The recent-message list is recomputed after the add, so it is derived with the new
            // entry already in the cache.
            MyApplication.listRecentMessages = MyApplication.getRecentMessages();
            // 保存到数据库表
            DBHelper.getInstance(context).getConversationMessageDao().saveConversationMessage(conversation);
            // Called directly, without a thread hop, because this method runs from
            // onContextItemSelected on the UI thread.
            refreshUI();
        }
    }

    /**
     * 添加群聊会话到数据库
     *
     * @param chatType
     * @param group
     */
    private void addGroupConversation(int chatType, GroupEntity group) {
        DD.d(TAG, "addToConversation() -> chatType: " + chatType + ", group: " + group);
        // Follows the same pattern as addSingleConversation, but group entries are keyed by the
        // SDK group id.
        boolean containedConversation = false;
        // 检测消息缓存
        for (int i = 0; i < MyApplication.listConversationMessages.size(); i++) {
            ConversationMessageEntity conversationMessageEntity = MyApplication.listConversationMessages.get(i);
            if (conversationMessageEntity.chatType == chatType) {
                if (conversationMessageEntity.from.equals(group.exGroupId)) {
                    containedConversation = true;
                    // The unread count is read from the SDK conversation named by the group id.
                    MyApplication.listConversationMessages.get(i).msgCount = EMChatManager.getInstance().getConversation(group.exGroupId, chatType == ConversationMessageEntity.CHAT_TYPE_GROUP).getUnreadMsgCount();
                }
            }
        }
        if (!containedConversation) {
            ConversationMessageEntity conversation = new ConversationMessageEntity();
            conversation.pic = group.pic;
            conversation.from = group.exGroupId;
            conversation.content = group.content;
            conversation.time = CommonUtils.getNowTime();
            conversation.msgCount = EMChatManager.getInstance().getConversation(group.exGroupId, chatType == ConversationMessageEntity.CHAT_TYPE_GROUP).getUnreadMsgCount();
            conversation.state = Constant.STATE_NONE;
            conversation.chatType = chatType;
            // Unlike single chats, the group id is stored both in from and in groupId.
            conversation.groupId = group.exGroupId;
            // 添加到消息缓存
            MyApplication.listConversationMessages.add(conversation);
            MyApplication.listRecentMessages = MyApplication.getRecentMessages();
            // 保存到数据库表
            DBHelper.getInstance(context).getConversationMessageDao().saveConversationMessage(conversation);
            refreshUI();
        }
    }

    /**
     * 删除联系人
     *
     * @param username
     * @param id
     */
    private void deleteContact(final String username, final int id) {
        DD.d(TAG, "deleteContact() -> username: " + username + ", id: " + id);
        // Taken here: once the user has left the screen, the fragment has no activity.
        final Activity activity = getActivity();
        // Order matters: the SDK deletion comes first, then the table row, then the cached lists.
        // If the SDK call throws, the later steps never run.
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    //删除该联系人
                    EMContactManager.getInstance().deleteContact(username);
                    // The database row is deleted by username, as friends loaded from the server
                    // all have id 0.
                    DBHelper.getInstance(context).getFriendDao().deleteFriend(username);

                    // This runnable runs on a ThreadUtils worker, and the lists that the adapter
                    // shows and refreshUI() belong to the UI thread, so they change there.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only the first friend with that username is removed, and break ends
                            // the scan right after the removal, so the list is never indexed past
                            // its new end.
                            int len = MyApplication.listFriends.size();
                            int i = 0;
                            for (i = 0; i < len; i++) {
                                // The friend is matched by username too.
                                if (username.equals(MyApplication.listFriends.get(i).exUsername)) {
                                    // 删除好友
                                    MyApplication.listFriends.remove(i);
                                    break;
                                }
                            }

                            // 从消息缓存中删除此会话的记录
                            for (i = 0, len = MyApplication.listConversationMessages.size(); i < len; i++) {
                                ConversationMessageEntity conversationMessage = MyApplication.listConversationMessages.get(i);
                                if (username.equals(conversationMessage.from)) {
                                    MyApplication.listConversationMessages.remove(i);
                                    // Stepping i back and shrinking len makes the entry that slid
                                    // into index i get tested too; for example, with entries A, B,
                                    // B and username B, removing index 1 moves the second B into
                                    // index 1, which is checked again.
                                    i--;
                                    len--;
                                }
                            }
                            // Redraws only after both caches are edited, so the friend and its
                            // conversations disappear together.
                            refreshUI();
                        }
                    });
                } catch (EaseMobException e) {
                    // On an SDK failure the row stays in the table and in the lists, no redraw
                    // happens and the user sees no message; the exception is only printed.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 退出群组
     *
     * @param id
     * @param group
     */
    private void quitFromGroup(final int id, final GroupEntity group) {
        DD.d(TAG, "quitFromGroup()");
        DD.d(TAG, "quitFromGroup() -> id: " + id + ", group: " + group);
        // The last logged-in username is compared with the group's owner; an owner only gets a
        // toast, and no SDK, database or list change happens.
        if (MyApplication.lastLoginedUsername.equals(group.exOwner)) {
            Tip.showToast(context, "群主不能退群");
            return;
        }
        // Taken here: once the user has left the screen, the fragment has no activity.
        final Activity activity = getActivity();
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Same order as deleteContact: leave the group through the SDK, delete the
                    // table row by group id, then edit the cached lists on the UI thread.
                    EMGroupManager.getInstance().exitFromGroup(group.exGroupId);
                    // 从数据库表中移除
                    DBHelper.getInstance(context).getGroupDao().deleteGroup(group.exGroupId);

                    // The lists that the adapter shows change on the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 移除该群, 从缓存中移除
                            for (int i = 0, len = MyApplication.listGroups.size(); i < len; i++) {
                                if (group.exGroupId == MyApplication.listGroups.get(i).exGroupId) {
                                    MyApplication.listGroups.remove(i);
                                    break;
                                }
                            }

                            // 从消息缓存中删除此会话的记录
                            for (int i = 0, len = MyApplication.listConversationMessages.size(); i < len; i++) {
                                ConversationMessageEntity conversationMessage = MyApplication.listConversationMessages.get(i);
                                // Conversations are removed by group id, with the same step-back
                                // as in deleteContact so adjacent matches are all caught.
                                if (group.exGroupId.equals(conversationMessage.from)) {
                                    MyApplication.listConversationMessages.remove(i);
                                    i--;
                                    len--;
                                }
                            }
                            refreshUI();
                        }
                    });
                } catch (EaseMobException e) {
                    // If leaving fails, the group stays in the table and in both caches.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 移入黑名单
     *
     * @param username
     * @param id
     */
    private void moveToBlacklist(final String username, final int id) {
        DD.d(TAG, "moveToBlacklist() -> username: " + username + ", id: " + id);
        // Unlike deleteContact, the cached lists and both tables change on this worker thread, and
        // only refreshUI is posted to the UI thread.
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    //移入黑名单
                    EMContactManager.getInstance().addUserToBlackList(username, true);

                    // 查找该好友
                    for (int i = 0, len = MyApplication.listFriends.size(); i < len; i++) {
                        if (username.equals(MyApplication.listFriends.get(i).exUsername)) {
                            // The friend is read before removal because the new blacklist entry
                            // copies its picture, name, content, username and nickname.
                            FriendEntity friend = MyApplication.listFriends.get(i);
                            // 从好友缓存中移除
                            MyApplication.listFriends.remove(i);
                            // 从好友表中移除
                            DBHelper.getInstance(context).getFriendDao().deleteFriend(username);

                            BlacklistEntity blacklistUser = new BlacklistEntity();
                            blacklistUser.pic = friend.pic;
                            blacklistUser.name = friend.name;
                            blacklistUser.content = friend.content;
                            blacklistUser.exUsername = friend.exUsername;
                            blacklistUser.exNickname = friend.exNickname;
                            // 存入黑名单缓存
                            MyApplication.listBlacklists.add(blacklistUser);
                            // 存入黑名单数据库
                            DBHelper.getInstance(context).getBlacklistDao().saveBlacklistUser(blacklistUser);

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshUI();
                                }
                            });
                            // If no friend has that username, the SDK blacklist call has still
                            // been made, but no list, table or screen changes.
                            break;
                        }
                    }
                } catch (EaseMobException e) {
                    // A failed SDK call leaves the friend in both the cache and the friend table.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 移出黑名单
     *
     * @param username
     * @param id
     */
    private void moveOutBlacklist(final String username, final int id) {
        DD.d(TAG, "moveOutBlacklist() -> username: " + username + ", id: " + id);
        // The reverse of moveToBlacklist: the SDK call runs first, then the blacklist entry leaves
        // its cache and table, and a friend entry with the same display fields is added to both.
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    //移出黑名单
                    EMContactManager.getInstance().deleteUserFromBlackList(username);

                    // 从黑名单缓存中移除
                    for (int i = 0, len = MyApplication.listBlacklists.size(); i < len; i++) {
                        // Blacklist entries are matched by username, as those made here or loaded from the
                        // server all have id 0. The table row is deleted by name, as the DAO matches. The new
                        // friend entry copies the display fields but not the id.
                        if (username.equals(MyApplication.listBlacklists.get(i).exUsername)) {
                            BlacklistEntity blacklistUser = MyApplication.listBlacklists.get(i);
                            MyApplication.listBlacklists.remove(i);
                            // 从黑名单表中移除
                            DBHelper.getInstance(context).getBlacklistDao().deleteBlacklist(blacklistUser.name);

                            // Only the five display fields are copied; everything else on the
                            // friend entry keeps whatever FriendEntity's constructor gives it.
                            FriendEntity friend = new FriendEntity();
                            friend.pic = blacklistUser.pic;
                            friend.name = blacklistUser.name;
                            friend.content = blacklistUser.content;
                            friend.exUsername = blacklistUser.exUsername;
                            friend.exNickname = blacklistUser.exNickname;
                            // 存入好友缓存
                            MyApplication.listFriends.add(friend);
                            // 存入好友数据库
                            DBHelper.getInstance(context).getFriendDao().saveFriend(friend);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshUI();
                                }
                            });
                            // break stops at the first matching entry, so only one blacklist
                            // record per call turns into a friend.
                            break;
                        }
                    }
                } catch (EaseMobException e) {
                    // On failure the user stays blacklisted in the cache and the table.
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        // Only starts the fetch; the spinner stays up until something calls refreshUI.
        DD.d(TAG, "onRefresh()");
        // 刷新联系人信息
        MyApplication.loadContactDataFromServer();
    }

    /**
     * 二级列表适配器
     */
    private class MyBaseExpandableAdapter extends BaseExpandableListAdapter {

        /**
         * The same container object that collectData refills, so section count and contents follow
         * each refreshUI.
         */
        private ArrayList<ArrayList<? extends ContactEntity>> list;

        public MyBaseExpandableAdapter(ArrayList<ArrayList<? extends ContactEntity>> list) {
            this.list = list;
        }

        @Override
        public int getGroupCount() {
            DD.d(TAG, "getGroupCount: " + list.size());
            // This is 3 once collectData has run, which init does before creating this adapter.
            return list.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return list.get(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return list.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return list.get(groupPosition).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are plain positions and hasStableIds is false, so a row's id changes whenever an
            // earlier row is removed.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent) {
            // A new header view is inflated on every call and convertView is never reused.
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.messagecenter_friend_expandlist_item1, null);
            TextView tvGroupName = (TextView) view.findViewById(R.id.tv_expandlist_groupname);
            ImageView ivGroupExpand = (ImageView) view.findViewById(R.id.iv_expandlist_image);

            // Title and count come from the same position; for example, position 1 shows the
            // friends title and the size of MyApplication.listFriends.
            tvGroupName.setText(groupName[groupPosition]);

            // The expanded icon is set first and replaced by the collapsed one when the section is
            // closed.
            ivGroupExpand.setImageResource(R.drawable.skin_indicator_expanded);
            if (!isExpanded) {
                ivGroupExpand.setImageResource(R.drawable.skin_indicator_unexpanded);
            }

            // 显示好友数量
            TextView tvContactCount = (TextView) view.findViewById(R.id.tv_expandlist_count);
            tvContactCount.setText(String.valueOf(list.get(groupPosition).size()));

            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {
            // A new row view is inflated on every call, so each row gets its own image target.
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.messagecenter_friend_expandlist_item2, null);
            CustomImageView civHead = (CustomImageView) view.findViewById(R.id.cv_messagecenter_expandlist_imgpeople);
            TextView tvName = (TextView) view.findViewById(R.id.tv_messagecenter_expandlist_name);
            TextView tvSignature = (TextView) view.findViewById(R.id.tv_messagecenter_expandlist_signature);

            DD.d(TAG, "getChildView() -> groupPosition: " + groupPosition + ", childPosition: " + childPosition);
            // The switch uses the TYPE constants, which must equal the positions collectData gives
            // the three lists.
            switch (groupPosition) {
                case TYPE_GROUP:
                    GroupEntity groupEntity = (GroupEntity) list.get(groupPosition).get(childPosition);
                    //如果是群组，设置默认群组头像
                    civHead.setImageResource(R.drawable.default_group_pic);
                    tvName.setText(groupEntity.exGroupName);
                    break;

                case TYPE_FRIEND:
                    FriendEntity friendEntity = (FriendEntity) list.get(groupPosition).get(childPosition);
                    // 图片引入
                    String headportrait = friendEntity.pic;
                    DD.d(TAG, "getChildView() -> headportrait: " + headportrait);
                    // A load starts only for a non-empty picture URL; otherwise the row keeps the
                    // image from the layout.
                    if (!TextUtils.isEmpty(headportrait)) {
                        Target target = new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                // Picasso delivers Target callbacks on the main thread, so the
                                // view can be set here. A failed load leaves the row's existing
                                // image.
                                civHead.setImageBitmap(bitmap);
                            }

                            @Override
                            public void onBitmapFailed(Drawable errorDrawable) {
                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {
                            }
                        };
                        // Picasso holds a Target weakly: the row keeps this one.
                        view.setTag(target);
                        // Reads pic from the same entity as friendEntity, so it is the URL tested
                        // above.
                        Picasso.with(getActivity()).load(list.get(groupPosition).get(childPosition).pic).into(target);
                    }

                    DD.d(TAG, "nickname: " + friendEntity.exNickname);
                    DD.d(TAG, "username: " + friendEntity.exUsername);
                    String name = friendEntity.exNickname;
                    // The nickname is shown when it is non-empty, otherwise the username; for
                    // example, an empty nickname with username u1 shows u1.
                    if (TextUtils.isEmpty(name)) {
                        name = friendEntity.exUsername;
                    }
                    tvName.setText(name);
                    break;
                case TYPE_BLACKLIST:
                    BlacklistEntity blacklistUser = (BlacklistEntity) list.get(groupPosition).get(childPosition);
                    // 图片引入
                    String blacklistHeadportrait = blacklistUser.pic;
                    DD.d(TAG, "getChildView() -> headportrait: " + blacklistHeadportrait);
                    // Same loading rule as for friends: an empty picture URL keeps the layout's
                    // image.
                    if (!TextUtils.isEmpty(blacklistHeadportrait)) {
                        Target target = new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                civHead.setImageBitmap(bitmap);
                            }

                            @Override
                            public void onBitmapFailed(Drawable errorDrawable) {
                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {
                            }
                        };
                        // Picasso holds a Target weakly: the row keeps this one.
                        view.setTag(target);
                        Picasso.with(getActivity()).load(list.get(groupPosition).get(childPosition).pic).into(target);
                    }

                    DD.d(TAG, "nickname: " + blacklistUser.exNickname);
                    DD.d(TAG, "username: " + blacklistUser.exUsername);
                    String blackName = blacklistUser.exNickname;
                    // The same nickname-then-username fallback as for friends.
                    if (TextUtils.isEmpty(blackName)) {
                        blackName = blacklistUser.exUsername;
                    }
                    tvName.setText(blackName);
                    break;
            }
            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Returning true lets child rows receive the clicks and long presses handled above.
            return true;
        }
    }

    /**
     * This and the other lifecycle overrides, apart from onStart, only call through and log.
     */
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
        // Redraws from MyApplication's lists each time the fragment starts again, for example
        // after returning from a chat or profile screen, so changes made elsewhere appear. The
        // null check skips this when init has not yet created the adapter.
        if (myAdapter != null) {
            refreshUI();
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
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DD.d(TAG, "onDestroy()");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        DD.d(TAG, "onDetach()");
    }
}

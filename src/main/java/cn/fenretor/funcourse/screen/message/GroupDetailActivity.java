/*
 * Shows a chat group's members and lets the user quit the group, or dissolve it if they own it.
 * init reads the group id from the intent and fills the title and owner state from the local copy.
 * It then fetches the group from the server on a worker thread; back on the main thread it saves
 * the group locally, fills the member list and hides the loading overlay. The quit button chooses
 * dissolve or quit by isOwner. Both run on a worker thread, close this screen and any open
 * ChatActivity on success, and show a toast on failure.
 */
package cn.fenretor.funcourse.screen.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fenretor.funcourse.R;
import cn.fenretor.funcourse.data.adapter.GroupMemberAdapter;
import cn.fenretor.funcourse.util.DD;
import cn.fenretor.funcourse.util.ThreadUtils;
import cn.fenretor.funcourse.util.Tip;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.exceptions.EaseMobException;

import java.util.List;

public class GroupDetailActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private static final String TAG = "GroupDetailActivity";

	private ImageView ivBack;
	private TextView tvTitle;
	private ListView lvContent;
	private Button btnQuit;
	private RelativeLayout rlLoading;

	/**
	 * Member ids of the group, set only after the refresh completes. The field is null until then,
	 * so item clicks are ignored before the list loads.
	 */
	private List<String> listUsernames;
	private String groupId;

	private EMGroup group;
	private GroupMemberAdapter adapter;
	/**
	 * Set in init when the current user owns the local group, and it decides between dissolving
	 * and quitting.
	 */
	private boolean isOwner = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.messagecenter_group_detail);
		init();
	}

	private void init() {
		groupId = getIntent().getStringExtra("groupId");
		// Local copy first, so the title and owner check work before the server refresh. A group
		// missing locally gets neither.
		group = EMGroupManager.getInstance().getGroup(groupId);

		ivBack = (ImageView) findViewById(R.id.iv_back);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		lvContent = (ListView) findViewById(R.id.lv_content);
		btnQuit = (Button) findViewById(R.id.btn_quit);
		rlLoading = (RelativeLayout) findViewById(R.id.rl_loading);

		// the loading overlay swallows touches so the views below stay untouchable
		rlLoading.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.performClick();
				return true;
			}
		});
		// Stays visible until the refresh finishes with a group. If neither the local nor the
		// server lookup yields one, the overlay is never hidden.
		rlLoading.setVisibility(View.VISIBLE);

		if (group != null) {
			tvTitle.setText(group.getGroupName());
			// The owner sees the quit button relabelled to dissolve the group.
			if (EMChatManager.getInstance().getCurrentUser().equals(group.getOwner())) {
				isOwner = true;
				btnQuit.setText("解散该群");
			}
		}

		ivBack.setOnClickListener(this);
		btnQuit.setOnClickListener(this);
		lvContent.setOnItemClickListener(this);

		ThreadUtils.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// The server fetch runs off the main thread. On exception the local group is
					// kept, so the list still shows local members.
					group = EMGroupManager.getInstance().getGroupFromServer(groupId);
				} catch (EaseMobException e) {
					e.printStackTrace();
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (group != null) {
							// Saves the server copy locally, so later local lookups see the
							// current members.
							EMGroupManager.getInstance().createOrUpdateLocalGroup(group);
							listUsernames = group.getMembers();
							adapter = new GroupMemberAdapter(GroupDetailActivity.this, listUsernames);
							lvContent.setAdapter(adapter);
							rlLoading.setVisibility(View.INVISIBLE);
						}
					}
				});
			}
		});
	}

	@Override
	public void onClick(View v) {
		DD.d(TAG, "onCLick()");
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			overridePendingTransition(R.anim.activity_come_from_left, R.anim.activity_exit_to_right);
			break;
		case R.id.btn_quit:
			// isOwner comes from the local group at init and is not checked again after the server
			// refresh.
			if (isOwner) {
				dissolveGroup(groupId);
			} else {
				quitFromGroup(groupId);
			}
			break;
		}
	}

	private void dissolveGroup(final String groupId) {
		DD.d(TAG, "dissolveGroup()");
		if (!TextUtils.isEmpty(groupId)) {
			ThreadUtils.execute(new Runnable() {
				@Override
				public void run() {
					try {
						// Deletes the group as its owner. The screens close only if this call
						// returns; any exception is caught and reported by a toast on the main
						// thread.
						EMGroupManager.getInstance().exitAndDeleteGroup(groupId);

						finish();
						overridePendingTransition(R.anim.activity_come_from_left, R.anim.activity_exit_to_right);

						if (ChatActivity.instance != null) {
							ChatActivity.instance.finish();
						}
					} catch (final Exception e) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Tip.showToast(GroupDetailActivity.this, "解散群组失败");
							}
						});
					}
				}
			});
		}
	}

	private void quitFromGroup(final String groupId) {
		DD.d(TAG, "quitFromGroup()");
		if (!TextUtils.isEmpty(groupId)) {
			ThreadUtils.execute(new Runnable() {
				@Override
				public void run() {
					try {
						// Leaves the group for the current user only. On success it closes this
						// screen and the open chat in the same way as dissolving.
						EMGroupManager.getInstance().exitFromGroup(groupId);

						finish();
						overridePendingTransition(R.anim.activity_come_from_left, R.anim.activity_exit_to_right);

						if (ChatActivity.instance != null) {
							ChatActivity.instance.finish();
						}
					} catch (final Exception e) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Tip.showToast(GroupDetailActivity.this, "退群失败");
							}
						});
					}
				}
			});
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		DD.d(TAG, "onItemClick()");
		// Tapping your own entry does nothing. Any other member opens a one-to-one chat with that
		// member.
		if (listUsernames != null && !EMChatManager.getInstance().getCurrentUser().equals(listUsernames.get(position))) {
			Intent intent = new Intent();
			intent.setClass(this, ChatActivity.class);
			intent.putExtra("chatType", ChatActivity.CHATTYPE_SINGLE);
			intent.putExtra("userId", listUsernames.get(position));
			startActivity(intent);
			overridePendingTransition(R.anim.activity_come_from_right, R.anim.activity_exit_to_left);
		}
	}
}

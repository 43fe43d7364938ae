/*
 * Offers three image buttons, each of which opens one of three event-publishing activities. Before
 * each launch it clears both of MainActivity's static pub-data flags, so the opened screen starts
 * with the shared state marked as neither fetched nor fetching.
 */
package cn.fenretor.funcourse.screen;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import cn.fenretor.funcourse.MainActivity;
import cn.fenretor.funcourse.R;
import cn.fenretor.funcourse.screen.pub.PubEventActivity;
import cn.fenretor.funcourse.screen.pub.PubEventActivity2;
import cn.fenretor.funcourse.screen.pub.PubEventActivity3;

public class PubEntryScreenFragment extends Fragment implements View.OnClickListener {
	
	private View view;
	
	private ImageButton ibEntry1;
	private ImageButton ibEntry2;
	private ImageButton ibEntry3;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so the root's layout_ attributes are not applied against
		// container.
		view = inflater.inflate(R.layout.screen_public_entry, null);
		init();
		return view;
	}

	private void init() {
		ibEntry1 = (ImageButton) view.findViewById(R.id.ib_entry_1);
		ibEntry2 = (ImageButton) view.findViewById(R.id.ib_entry_2);
		ibEntry3 = (ImageButton) view.findViewById(R.id.ib_entry_3);
		ibEntry1.setOnClickListener(this);
		ibEntry2.setOnClickListener(this);
		ibEntry3.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_entry_1:
			Intent intent = new Intent();
			intent.setClass(getActivity(), PubEventActivity.class);
			// The flags are reset before startActivity, so the new activity never sees values left
			// by an earlier visit. All three branches do the same.
			MainActivity.isFetchedPubData = false;
			MainActivity.isFetchingPubData = false;
			startActivity(intent);
			// The slide transition takes effect only when it follows startActivity.
			getActivity().overridePendingTransition(R.anim.activity_come_from_right,
					R.anim.activity_exit_to_left);
			break;
		case R.id.ib_entry_2:
			Intent intent2 = new Intent();
			intent2.setClass(getActivity(), PubEventActivity2.class);
			MainActivity.isFetchedPubData = false;
			MainActivity.isFetchingPubData = false;
			startActivity(intent2);
			getActivity().overridePendingTransition(R.anim.activity_come_from_right,
					R.anim.activity_exit_to_left);
			break;
		case R.id.ib_entry_3:
			Intent intent3 = new Intent();
			intent3.setClass(getActivity(), PubEventActivity3.class);
			MainActivity.isFetchedPubData = false;
			MainActivity.isFetchingPubData = false;
			startActivity(intent3);
			getActivity().overridePendingTransition(R.anim.activity_come_from_right,
					R.anim.activity_exit_to_left);
			break;
		default:
			break;
		}
	}
	
}

/*
 * Builds the user page as a grid of actions with badge counts for received, missed and intercepted
 * calls and system messages, read from UserPerference. Grid taps toggle the local blacklist flag,
 * log out, or open other screens. Cells 6 to 8 open MesageActivity with a from value that picks
 * which section comes first. The counts array is shared with the adapter, which is refreshed on
 * each resume.
 */
package com.wang.phonenumb.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.wang.phonenumb.R;
import com.wang.phonenumb.UserPerference;
import com.wang.phonenumb.adapter.UserActionAdapter;

public class MianNumbFragment extends Fragment implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	private UserActionAdapter mAdapter;
	/**
	 * Order is received, missed, intercepted, system, as the badges of cells 6 to 8 read it. This
	 * same array is given to the adapter and refreshed in onResume.
	 */
	private int[] count = new int[4];
	private UserPerference mupf;
	private ImageView bar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The progress bar starts visible in the layout, and dismissProgress at the end of this
		// method hides it.
		View v = inflater.inflate(R.layout.fagment_user, null);
		bar = (ImageView) v.findViewById(R.id.user_progress);
		GridView grid = (GridView) v.findViewById(R.id.user_actionGrid);
		mupf = new UserPerference(getActivity());
		count[0] = mupf.getRecevieredCallCount();
		count[1] = mupf.getMissedCallCount();
		count[2] = mupf.getInterceptCallCount();
		count[3] = mupf.getSystemMsgCount();
		mAdapter = new UserActionAdapter(this, count);
		((MainActivity) getActivity()).setUserActionAdapter(mAdapter);
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(this);
		grid.setSelector(new ColorDrawable(Color.TRANSPARENT));
		v.findViewById(R.id.user_suggestion).setOnClickListener(this);
		v.findViewById(R.id.main_title_left).setOnClickListener(this);
		v.findViewById(R.id.main_title_left_2).setOnClickListener(this);
		dismissProgress();
		return v;
	}

	public void dismissProgress() {
		bar.setVisibility(View.INVISIBLE);
	}

	public void showProgress() {
		bar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		switch (position) {
		case 0:
			// The checkbox is flipped by hand because grid taps do not reach it. Its new state
			// goes both to the adapter and to the stored local-blacklist setting.
			CheckBox cb01 = (CheckBox) view.findViewById(R.id.useraction_icon);
			cb01.setChecked(!cb01.isChecked());
			mAdapter.changeState(position, cb01.isChecked());
			new UserPerference(getActivity()).setLocalBlack(cb01.isChecked());
			break;
		case 1:
			openActivtiy(BlackListActivity.class);
			break;
		case 2:
			// Logs out through zhuxiao, opens login, then finishes the host, so back does not
			// return to this page.
			new UserPerference(getActivity()).zhuxiao();
			openActivtiy(LoginActivity.class);
			getActivity().finish();
			getActivity().overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			break;
		case 3:
			openActivtiy(PhoneNumbManagerActivity.class);
			break;
		case 4:
			openActivtiy(ModifyPasswordActivity.class);
			break;
		case 5:
			openActivtiy(AboutActivity.class);
			break;
		case 6:
			// Cells 6, 7 and 8 pass from 2, 3 and 4, so MesageActivity lists received, missed or
			// blocked calls first, respectively.
			openActivtiy(MesageActivity.class, 2);
			break;
		case 7:
			openActivtiy(MesageActivity.class, 3);
			break;
		case 8:
			openActivtiy(MesageActivity.class, 4);
			break;
		}
	}

	private void openActivtiy(Class<?> c) {
		Intent i = new Intent();
		i.setClass(getActivity(), c);
		startActivity(i);
		getActivity().overridePendingTransition(R.anim.push_left_in,
				R.anim.push_left_out);
	}

	private void openActivtiy(Class<?> c, int from) {
		Intent i = new Intent();
		i.setClass(getActivity(), c);
		i.putExtra("from", from);
		startActivity(i);
		getActivity().overridePendingTransition(R.anim.push_left_in,
				R.anim.push_left_out);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_title_left:
		case R.id.main_title_left_2:
			((MainActivity) getActivity()).changeView(0);
			break;
		case R.id.user_suggestion:
			Intent i = new Intent();
			i.setClass(getActivity(), SuggestActivity.class);
			startActivity(i);

			getActivity().overridePendingTransition(R.anim.push_bottom_in,
					R.anim.push_top_out);
			break;
		}
	}

	public void showNetErrorToast(String result) {
		// Only a null or empty reply shows the network error toast; any other text is ignored
		// here.
		if (result == null || result.equals("") || result.length() == 0) {
			Toast.makeText(getActivity(), "网络连接错误,请重试", Toast.LENGTH_SHORT)
					.show();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on each return to this page, for example after MesageActivity zeroes stored counts.
		mAdapter.refreshCount();
	}
}

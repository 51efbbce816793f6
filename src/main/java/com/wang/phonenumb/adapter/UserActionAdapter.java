/*
 * Fills a grid of user actions from fixed labels and icons, one cell per label, each sized to a
 * third of the grid's width and height. Cell 0 is a check box showing the local intercept setting;
 * the others show an icon, and cells 6 to 8 also show a badge from count[0] to count[2], hidden
 * when zero. refreshCount reloads those numbers from UserPerference and redraws. changeState sends
 * the chosen intercept status to the server and reports the reply with a toast, while the owning
 * fragment shows progress.
 */
package com.wang.phonenumb.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.wang.phonenumb.R;
import com.wang.phonenumb.UserPerference;
import com.wang.phonenumb.instance.HttpConnection;
import com.wang.phonenumb.instance.NetResponseListener;
import com.wang.phonenumb.ui.MianNumbFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserActionAdapter extends BaseAdapter {
	private Fragment fragment;
	private Context context;
	/**
	 * Badge numbers: indexes 0 to 2 feed cells 6 to 8 and refreshCount also writes index 3, so the
	 * array needs at least four entries. It is kept by reference, so the caller's array changes
	 * with it.
	 */
	private int[] count;
	private LayoutInflater inflater;
	/**
	 * data and icons are parallel, position n using data[n] and icons[n]; getCount follows data,
	 * so icons must have at least as many entries.
	 */
	private String[] data = new String[] { "云拦截", "黑名单管理", "注销", "手机号码管理",
			"修改密码", "关于", "已接电话", "未接电话", "拦截历史" };
	private int[] icons = new int[] { R.drawable.action_virtual_numb,
			R.drawable.action_blacklist, R.drawable.action_exit,
			R.drawable.action_numb, R.drawable.action_password,
			R.drawable.action_about, R.drawable.action_call,
			R.drawable.action_misscall, R.drawable.action_history, };

	private UserPerference mupf;

	public UserActionAdapter(Fragment fragment, int[] count) {
		super();
		this.fragment = fragment;
		this.context = fragment.getActivity();
		this.count = count;
		inflater = LayoutInflater.from(this.context);
		mupf = new UserPerference(this.context);
	}

	/**
	 * Replaces the array without redrawing; call notifyDataSetChanged or refreshCount afterwards.
	 */
	public void setCount(int[] count) {
		this.count = count;
	}

	/**
	 * Rereads the badge numbers that were stored, received, missed, intercepted and system, into
	 * the array the grid shows, and redraws it with them and the stored intercept state.
	 */
	public void refreshCount() {
		count[0] = mupf.getRecevieredCallCount();
		count[1] = mupf.getMissedCallCount();
		count[2] = mupf.getInterceptCallCount();
		count[3] = mupf.getSystemMsgCount();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.length;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		// Cell 0 uses the switch layout, its check state taken from getLocalBlack.
		if (position == 0) {
			view = inflater.inflate(R.layout.user_grid_item_switch, null);
			CheckBox icon = (CheckBox) view.findViewById(R.id.useraction_icon);
			if (position == 0) {
				icon.setChecked(mupf.getLocalBlack());
			} else {
				icon.setChecked(mupf.getCloudBlack());
			}
		} else {
			view = inflater.inflate(R.layout.user_grid_item, null);
			ImageView icon = (ImageView) view.findViewById(R.id.useraction_icon);
			icon.setImageResource(icons[position]);
		}

		// Example: position 7 reads count[1]; a value of 3 shows the badge with "3", and a value
		// of 0 hides it.
		switch (position) {
		case 6:
		case 7:
		case 8:
			TextView count = (TextView) view.findViewById(R.id.message_count);
			if (this.count[position - 6] == 0) {
				count.setVisibility(View.GONE);
			} else {
				count.setVisibility(View.VISIBLE);
				count.setText(this.count[position - 6] + "");
			}
			break;
		}
		TextView text = (TextView) view.findViewById(R.id.useraction_text);
		text.setText(data[position]);
		// Integer division: in a 720 by 990 grid each cell is 720/3 = 240 wide and (990 - 30)/3 =
		// 320 high. Before the grid is laid out its size is 0, so cells get zero or negative
		// sizes.
		AbsListView.LayoutParams param = new AbsListView.LayoutParams(
				parent.getWidth() / 3, (parent.getHeight() - 30) / 3);
		view.setLayoutParams(param);
		return view;
	}

	/**
	 * Sends status 1 or 0 for the current user to the user/intercept service. fragment must be a
	 * MianNumbFragment, or the cast throws.
	 */
	public void changeState(int position, boolean isChecked) {
		((MianNumbFragment) fragment).showProgress();
		// The account comes from the stored current user; isChecked maps to status 1, and false
		// maps to 0.
		Map<String, String> requestContent = new HashMap<String, String>();
		String user = new UserPerference(context).getCurrUser();
		requestContent.put("mainaccount", user);
		if (isChecked) {
			requestContent.put("status", 1 + "");
		} else {
			requestContent.put("status", 0 + "");
		}

		HttpConnection.requestService("user", "intercept", requestContent,
				new NetResponseListener() {

					@Override
					public void onNetResponse(String result) {
						((MianNumbFragment) fragment).dismissProgress();
						// Progress is dismissed before this check, so it closes on every reply. A
						// null or empty reply counts as a network error; a status other than 1 or
						// 0 shows no toast, and malformed JSON or a missing status is only logged.
						if (result != null && !result.equals("")
								&& result.length() != 0) {
							try {
								JSONObject o = new JSONObject(result);
								int status = o.getInt("status");
								switch (status) {
								case 1:
									Toast.makeText(context, "修改成功！",
											Toast.LENGTH_SHORT).show();
									break;

								case 0:
									Toast.makeText(context, "修改失败！",
											Toast.LENGTH_SHORT).show();
									break;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							Toast.makeText(context, "网络连接错误,请重试",
									Toast.LENGTH_SHORT).show();
						}
					}
				});

	}
}

/*
 * Lists the VCode entries for PreRegisterActivity, each row showing the formatted virtual number,
 * its city and a check box for its state. Rows are recycled through a VcodeViewHolder kept in the
 * view's tag, and every bind sets all three fields again.
 */
package com.wang.phonenumb.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.wang.phonenumb.R;
import com.wang.phonenumb.data.VCode;
import com.wang.phonenumb.ui.PreRegisterActivity;

import java.util.List;

public class VirtualCodeAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<VCode> vCodes;
	private PreRegisterActivity context;

	public VirtualCodeAdapter(PreRegisterActivity context, List<VCode> vCodes) {
		super();
		inflater = LayoutInflater.from(context);
		this.vCodes = vCodes;
		this.context = context;

	}

	@Override
	public int getCount() {
		return vCodes.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the VCode itself, which getView casts back.
		return vCodes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		VcodeViewHolder vHolder;
		if (convertView == null) {
			vHolder = new VcodeViewHolder();
			convertView = inflater.inflate(R.layout.register_vcode_item,
					null);
			vHolder.state = (CheckBox) convertView
					.findViewById(R.id.register_vcode_item_state);
			vHolder.vcode = (TextView) convertView
					.findViewById(R.id.register_vcode_item_name);
			vHolder.name = (TextView) convertView
					.findViewById(R.id.register_vcode_item_city);
			convertView.setTag(vHolder);
		} else {
			vHolder = (VcodeViewHolder) convertView.getTag();
		}
		VCode n = (VCode) getItem(position);

		String vm_s = n.vNum;
		// A number containing "-" with at least three parts, and a middle part of eight or more
		// characters, is split: "010-12345678-9" shows as "(010) 1234 5678—9". Others show unchanged.
		if (vm_s.contains("-")) {
			String[] vnumb = n.vNum.split("-");
			// Only the first eight characters of the middle part and only the third part are kept:
			// "010-123456789-9-1" shows as "(010) 1234 5678—9", dropping the trailing 9 and the
			// fourth part. A two-part number such as "010-12345678" stays unchanged.
			if (vnumb.length >= 3 && vnumb[1].length() >= 8) {
				vm_s = "(" + vnumb[0] + ")" + " " + vnumb[1].substring(0, 4) + " "
						+ vnumb[1].substring(4, 8) + "—" + vnumb[2];
			}
		}
		vHolder.vcode.setText(vm_s);
		vHolder.name.setText(n.vCity);
		// Only state 1 checks the box; any other value clears it, which also resets a recycled
		// row.
		vHolder.state.setChecked(n.state==1?true:false);
		return convertView;
	}

	public static class VcodeViewHolder {
		public CheckBox state;
		public TextView vcode;
		public TextView name;
	}

}

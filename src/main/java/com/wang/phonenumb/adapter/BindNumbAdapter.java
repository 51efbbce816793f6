/*
 * Feeds a list with two kinds of rows built from BigItem entries: an account header with avatar,
 * editable nickname and spaced main number, and one row per bound number with a nickname, an
 * open/closed toggle and a formatted second number. User actions on rows become HttpConnection
 * requests keyed by the current user from UserPerference. Flipping the toggle opens or closes a
 * number, confirming a nickname edit sends it, and pulling a row's horizontal scroller asks the
 * lottery service for a new value. Results reach the host through OnUserEventListener, which must
 * be set before rows are used. The fragment must be a MainUserFragment, since progress is shown
 * and dismissed through it.
 */
package com.wang.phonenumb.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.lib.pullrightlib.PullToRefreshBase;
import com.android.lib.pullrightlib.PullToRefreshHorizontalScrollView;
import com.wang.phonenumb.App;
import com.wang.phonenumb.R;
import com.wang.phonenumb.UserPerference;
import com.wang.phonenumb.data.BigItem;
import com.wang.phonenumb.data.BindPhoneNumb;
import com.wang.phonenumb.instance.HttpConnection;
import com.wang.phonenumb.instance.NetResponseListener;
import com.wang.phonenumb.ui.MainUserFragment;
import com.wang.phonenumb.util.PhoneNumbFormat;
import com.wang.phonenumb.util.SHA1;
import com.wang.phonenumb.util.Tools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BindNumbAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * Rows are read from this list by position; refreshData swaps in a new list.
	 */
	private List<BigItem> allNumbs;
	private InputMethodManager imm;
	private Context context;
	private Fragment fragment;
	private int times;
	/**
	 * Receives header icon clicks, name changes and values from pulls; it is called without a null
	 * check.
	 */
	private OnUserEventListener listener;

	public BindNumbAdapter(Fragment fragment, List<BigItem> allNumbs) {
		this.fragment = fragment;
		this.context = fragment.getActivity();
		inflater = LayoutInflater.from(this.context);
		this.allNumbs = allNumbs;
		imm = (InputMethodManager) this.context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	/**
	 * Replaces the list and notifies at once, so the list view re-reads the count and rows
	 * immediately.
	 */
	public void refreshData(List<BigItem> allNumbs) {
		this.allNumbs = allNumbs;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return allNumbs.size();
	}

	@Override
	public Object getItem(int position) {
		return allNumbs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new holder and a freshly inflated view are built on every call and convertView is
		// ignored, so listeners and toggle state are never shared with a recycled row. An item of
		// any other layout type falls through both switches and convertView is returned as passed
		// in.
		ViewHolder vHolder = new ViewHolder();
		final BigItem item = (BigItem) getItem(position);
		// layout type 4: account header, 5: bound number row
		switch (item.layoutType) {
		case BigItem.Type.TYPE_ACCOUNT:
			AccountViewHolder aHolder = new AccountViewHolder();
			convertView = inflater.inflate(R.layout.listitem_main_header, null);
			aHolder.user_icon = (ImageView) convertView
					.findViewById(R.id.user_icon);
			aHolder.user_name = (EditText) convertView
					.findViewById(R.id.user_name);
			aHolder.user_numb = (TextView) convertView
					.findViewById(R.id.user_numb);
			vHolder.accountViewHolder = aHolder;
			convertView.setTag(vHolder);
			break;
		case BigItem.Type.TYPE_VCODE_LIST:
			BindViewHolder holder = new BindViewHolder();
			convertView = inflater.inflate(R.layout.listitem_main, null);
			holder.numb = (TextView) convertView.findViewById(R.id.mainList_numb);
			holder.vnumb_s = (TextView) convertView
					.findViewById(R.id.mainList_vNumb_s);
			holder.box = (ToggleButton) convertView
					.findViewById(R.id.mainList_isOpen);
			holder.cover = convertView.findViewById(R.id.mainlist_cover);
			holder.stop = convertView.findViewById(R.id.bind_stop);
			holder.name = (EditText) convertView.findViewById(R.id.user_name);
			holder.mPullRefreshScrollView = (PullToRefreshHorizontalScrollView) convertView
					.findViewById(R.id.pull_refresh_horizontalscrollview);
			vHolder.bindViewHolder = holder;
			convertView.setTag(vHolder);
			break;
		default:
			break;
		}

		// This second pass reads the holder back from the tag set above, then binds data and
		// listeners.
		switch (item.layoutType) {
		case BigItem.Type.TYPE_ACCOUNT:
			final AccountViewHolder aHolder = ((ViewHolder) convertView
					.getTag()).accountViewHolder;
			getUserIcon(aHolder.user_icon, item.account.avatar);
			aHolder.user_name.setText(item.account.nickname);
			String mainaccount = item.account.mainaccount;
			// A value of 11 or more characters is split 3-4-rest, e.g. "13812345678" becomes "138
			// 1234 5678"; shorter or null values are shown as they are.
			if (mainaccount != null && mainaccount.length() >= 11) {
				mainaccount = mainaccount.substring(0, 3)
						+ " "
						+ mainaccount.substring(3, 7)
						+ " "
						+ mainaccount
								.substring(7);
			}
			aHolder.user_numb.setText(mainaccount);
			aHolder.user_icon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					listener.onIconClick();
				}
			});
			aHolder.user_name.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clicking the name switches it to plain text input, moves the cursor to the
					// end and opens the keyboard.
					aHolder.user_name.setInputType(InputType.TYPE_CLASS_TEXT);
					aHolder.user_name.setSelection(aHolder.user_name.getText()
							.length());
					imm.showSoftInput(aHolder.user_name, 0);
				}
			});
			// Enter or Back (key-down) while the keyboard is active hides it and the cursor and reports the
			// new name. The key is consumed only in that case.
			aHolder.user_name.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if ((keyCode == KeyEvent.KEYCODE_ENTER
							|| keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
						if (imm.isActive()) {
							imm.hideSoftInputFromWindow(
									v.getApplicationWindowToken(), 0);
							aHolder.user_name.setCursorVisible(false);
							String newName = aHolder.user_name.getText()
									.toString();
							listener.onUserNameChange(newName);
							return true;
						}
					}
					return false;
				}
			});
			break;
		case BigItem.Type.TYPE_VCODE_LIST:
			BindViewHolder holder = ((ViewHolder) convertView.getTag()).bindViewHolder;
			final BindPhoneNumb userNumb = item.binNumbs;
			// A null or empty nickname shows a fixed default label instead.
			if (userNumb.nickname != null
					&& !userNumb.nickname.equals("")) {
				holder.name.setText(userNumb.nickname);
			} else {
				holder.name
						.setText("网购使用");
			}

			// A switcher of 1 means open, which gives a checked toggle with the stop and cover
			// views hidden; any other value unchecks the toggle and shows both views.
			if (userNumb.switcher == 1) {
				holder.box.setChecked(true);
				holder.stop
						.setVisibility(View.GONE);
				holder.cover
						.setVisibility(View.GONE);
			} else {
				holder.box.setChecked(false);
				holder.stop
						.setVisibility(View.VISIBLE);
				holder.cover
						.setVisibility(View.VISIBLE);
			}
			final PullToRefreshHorizontalScrollView mPullRefreshScrollView = holder.mPullRefreshScrollView;
			// A completed pull asks for a new value for this row's number; changeVnum ends the
			// refresh indicator when the response arrives.
			mPullRefreshScrollView
					.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<HorizontalScrollView>() {

						@Override
						public void onRefresh(
								PullToRefreshBase<HorizontalScrollView> refreshView) {
							changeVnum(mPullRefreshScrollView,
									userNumb.numb, userNumb);
						}
					});
			// App.isGalleryMove is a shared static flag: it is true while a pull is under way and
			// false once the pull ends.
			mPullRefreshScrollView.setOnPullChangeListener(new PullToRefreshBase.OnPullChangeListener() {
				
				@Override
				public void setStartPull() {
					App.isGalleryMove = true;
				}
				
				@Override
				public void setEndPull() {
					App.isGalleryMove = false;
				}
			});
			final View stop = holder.stop;
			final View cover = holder.cover;
			// Makes the nickname editable only while the toggle is checked; a confirmed edit is
			// sent through changeState with what 0.
			editUserName(holder.name, userNumb, holder.box, stop, cover);
			// The listener is attached only after setChecked above, so restoring the initial state
			// during binding sends no request. Attaching it first would send an open request
			// whenever an open row is bound.
			holder.box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// A what of 1 selects open or close from the new checked state.
					changeState(1, isChecked, stop, cover, userNumb);
				}
			});
			holder.numb.setText(PhoneNumbFormat
					.showNumbNoSqlit(userNumb.numb));
			// A dashed value with at least three parts and a second part of at least 8 characters
			// is split, e.g. "010-12345678-9" becomes "(010) 1234 5678—9". Others show unchanged.
			String vm_s = userNumb.vnumb;
			if (vm_s.contains("-")) {
				String vnumb[] = userNumb.vnumb.split("-");
				if (vnumb.length >= 3 && vnumb[1].length() >= 8) {
					vm_s = "(" + vnumb[0] + ") " + vnumb[1].substring(0, 4) + " "
							+ vnumb[1].substring(4, 8) + "—" + vnumb[2];
				}
			}
			holder.vnumb_s.setText(vm_s);
			break;
		default:
			break;
		}
		return convertView;
	}

	/**
	 * Shows the cover and slides it in; fill-after keeps it at the animation's final frame.
	 */
	private void startAnimation(View cover) {
		Animation inanimation = AnimationUtils.loadAnimation(context,
				R.anim.in_to_left);
		cover.setVisibility(View.VISIBLE);
		inanimation.setFillAfter(true);
		cover.startAnimation(inanimation);
	}

	/**
	 * Slides the cover out and sets it GONE only when the animation ends, so it stays visible
	 * while it moves.
	 */
	private void endAnimation(final View cover) {
		Animation outanimation = AnimationUtils.loadAnimation(context,
				R.anim.out_to_left);
		outanimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				cover.setVisibility(View.GONE);
			}
		});
		outanimation.setFillAfter(true);
		cover.startAnimation(outanimation);
	}

	/**
	 * While the row's toggle is off, a click only hides the cursor. While it is on, the field
	 * becomes editable, the keyboard opens and a key listener is attached, replacing any earlier
	 * one on the field. Enter pressed while the keyboard is active hides it, stores the text in
	 * userNumb.nickname and sends it through changeState with what 0.
	 */
	private void editUserName(final EditText mUserName,
			final BindPhoneNumb userNumb, final ToggleButton box,
			final View stop, final View cover) {
		mUserName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!box.isChecked()) {
					mUserName.setCursorVisible(false);
				} else {
					mUserName.setInputType(InputType.TYPE_CLASS_TEXT);
					mUserName.setSelection(mUserName.getText().length());
					final InputMethodManager imm = (InputMethodManager) context
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(mUserName, 0);
					mUserName.setOnKeyListener(new View.OnKeyListener() {
						@Override
						public boolean onKey(View v, int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
								if (imm.isActive()) {
									imm.hideSoftInputFromWindow(
											v.getApplicationWindowToken(), 0);
									mUserName.setCursorVisible(false);
									String newName = mUserName.getText()
											.toString();
									userNumb.nickname = newName;
									changeState(0, box.isChecked(), stop, cover,
											userNumb);
									return true;
								}
							}
							return false;
						}
					});
				}
			}
		});
	}

	/**
	 * Posts mainaccount, phonenumber and a code, the SHA-1 hex of the user followed by the number,
	 * to the lottery service, and ends the refresh indicator on any response. A null or empty
	 * reply, malformed JSON or a missing status calls no listener. Status 1 passes content, id and
	 * pnid, each null if absent, and any other status passes three nulls.
	 */
	private void changeVnum(final PullToRefreshHorizontalScrollView mPullRefreshScrollView,
			final String numb, final BindPhoneNumb userNumb) {
		String user = new UserPerference(context).getCurrUser();
		Map<String, String> requestContent = new HashMap<String, String>();
		requestContent.put("mainaccount", user);
		requestContent.put("phonenumber", numb);
		String hex_sha1 = SHA1.hex_sha1(user + numb);
		requestContent.put("code", hex_sha1);
		HttpConnection.requestService("lottery", "get", requestContent,
				new NetResponseListener() {

					@Override
					public void onNetResponse(String result) {
						mPullRefreshScrollView.onRefreshComplete();
						if (result != null && !result.equals("")) {
							try {
								JSONObject jsObject = new JSONObject(result);
								int status = jsObject.getInt("status");
								String content = null;
								String id = null;
								String pnid = null;
								if (status == 1) {
									if (!jsObject.isNull("times")) {
										times = jsObject.getInt("times");
									}
									if (!jsObject.isNull("content")) {
										content = jsObject.getString("content");
									}
									if (!jsObject.isNull("id")) {
										id = jsObject.getString("id");
									}
									if (!jsObject.isNull("pnid")) {
										pnid = jsObject.getString("pnid");
									}
								}
								listener.onVnumChange(content, id, pnid);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
	}

	/**
	 * Shows progress, then posts mainaccount and vid; each callback dismisses progress. A what of
	 * 0 sends the nickname to editnickname; otherwise isChecked picks open or close. For open and
	 * close, switcher and the cover animation change at once, before the reply. The stop view
	 * changes only when the reply has status 1.
	 */
	private void changeState(final int what, boolean isChecked,
			final View stop, final View cover, final BindPhoneNumb userNumb) {
		((MainUserFragment) fragment).showProgress();
		String user = new UserPerference(context).getCurrUser();
		Map<String, String> requestContent = new HashMap<String, String>();
		requestContent.put("mainaccount", user);
		requestContent.put("vid", userNumb.vid);
		if (what == 0) {
			requestContent.put("nickname", userNumb.nickname);
			HttpConnection.requestService("phonenumber", "editnickname",
					requestContent, new NetResponseListener() {

						@Override
						public void onNetResponse(String result) {
							((MainUserFragment) fragment).dismissProgress();
						}
					});
		} else if (isChecked) {
			HttpConnection.requestService("phonenumber", "open",
					requestContent, new NetResponseListener() {

						@Override
						public void onNetResponse(String result) {
							((MainUserFragment) fragment).dismissProgress();
							if (isSuccessed(result, "打开")) {
								stop.setVisibility(View.GONE);
							}
						}
					});
			// Set before the reply arrives, so a rebound row already shows the new state.
			userNumb.switcher = 1;
			endAnimation(cover);
		} else {
			HttpConnection.requestService("phonenumber", "close",
					requestContent, new NetResponseListener() {

						@Override
						public void onNetResponse(String result) {
							((MainUserFragment) fragment).dismissProgress();
							if (isSuccessed(result, "关闭")) {
								stop.setVisibility(View.VISIBLE);
							}
						}
					});
			userNumb.switcher = 0;
			startAnimation(cover);
		}
	}

	/**
	 * True only when the result parses as JSON with an integer status of 1; null, empty or
	 * malformed input, or a missing status, gives false.
	 */
	private boolean isSuccessed(String result, String s) {
		boolean success = false;
		if (result != null && !result.equals("") && result.length() != 0) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				int status = jsonObject.getInt("status");
				switch (status) {
				case 1:
					success = true;
					break;
				default:
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return success;
	}

	/**
	 * The picture the user chose is loaded from its saved file if it exists. Otherwise, online, the
	 * icon is downloaded on a worker thread and handed to the handler, which sets it on the thread
	 * that created the handler. Network errors are only logged, and the image is left unchanged.
	 */
	private void getUserIcon(final ImageView mUserIcon, final String url) {
		String path = new UserPerference(context).getUserIconPath();
		if (new File(path).exists()) {
			mUserIcon.setImageBitmap(BitmapFactory.decodeFile(path));
		} else if (Tools.isNetWorking(context)) {
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					mUserIcon.setImageBitmap((Bitmap) msg.obj);
				}
			};
			new Thread() {
				@Override
				public void run() {
					try {
						URL u = new URL(url);
						InputStream stream = u.openStream();
						// decodeStream yields null for data that isn't an image, and that null is
						// then posted and set on the view, clearing the icon.
						Bitmap bitmap = BitmapFactory.decodeStream(stream);
						stream.close();
						Message msg = handler.obtainMessage();
						msg.obj = bitmap;
						handler.sendMessage(msg);
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}

	/**
	 * Tag stored on each row; it holds only the holder matching the row's layout type, and the
	 * other field stays null.
	 */
	public static class ViewHolder {
		public AccountViewHolder accountViewHolder;
		public BindViewHolder bindViewHolder;
	}

	public static class AccountViewHolder {
		public ImageView user_icon;
		public EditText user_name;
		public TextView user_numb;
	}

	public static class BindViewHolder {
		public TextView numb;
		public TextView vnumb_s;
		public ToggleButton box;
		public View stop;
		public View cover;
		public EditText name;
		public PullToRefreshHorizontalScrollView mPullRefreshScrollView;
	}

	/**
	 * onVnumChange receives the response's content, id and pnid in that order, or three nulls when
	 * the status isn't 1.
	 */
	public interface OnUserEventListener {
		void onIconClick();

		void onUserNameChange(String newName);

		void onVnumChange(String vnumb, String vid, String pnid);
	}

	/**
	 * Must be called before any row is clicked, edited or pulled, since those paths call the
	 * listener directly.
	 */
	public void setOnUserEventListener(OnUserEventListener listener) {
		this.listener = listener;
	}

}

/*
 * Lets the user pick numbers to add to the blacklist and sends them to the server. The intent's
 * type selects the mode. Type 1 shows manual entry rows through BlackListAddAdapter, starting with
 * one empty input row; any other value reads the phone's contacts on a worker thread into
 * BlackListAddFromPhoneAdapter. Both adapters report changes back through callbacks that edit the
 * shared blackList of Number rows, and the chosen numbers end up in rsList. Tapping complete
 * closes the screen when nothing is chosen; otherwise it posts rsList to the server and, on
 * success, sets result code 0 and closes.
 */
package com.wang.phonenumb.ui;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wang.phonenumb.BaseActivity;
import com.wang.phonenumb.R;
import com.wang.phonenumb.UserPerference;
import com.wang.phonenumb.adapter.BlackListAddAdapter;
import com.wang.phonenumb.adapter.BlackListAddFromPhoneAdapter;
import com.wang.phonenumb.instance.HttpConnection;
import com.wang.phonenumb.instance.NetResponseListener;
import com.wang.phonenumb.view.CusPullListView;
import com.wang.phonenumb.view.LoadingView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能:新建黑名单
 * 
 * 
 */
public class BlackListAddActivity extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener,
        CusPullListView.IXListViewListener, BlackListAddFromPhoneAdapter.OnDataChangeListener,
        BlackListAddAdapter.OnViewChangeListener {

    private LoadingView progress;
    /**
     * Rows shown by whichever adapter onCreate picked; that adapter holds this same list, so edits
     * here appear after notifyDataSetChanged.
     */
    private List<Number> blackList;
    /**
     * Numbers to send. In contacts mode onDataChange maintains it; in manual mode onClick rebuilds
     * it from the row names.
     */
    private ArrayList<String> rsList;
    private BaseAdapter adapter;
    private TextView bind_complete;
    private ImageView blacklist_add;
    private CusPullListView iPulltoRefresh;
    /**
     * 1 for manual entry, anything else for contacts; set once from the intent in onCreate.
     */
    private int type;
    private TextView title_text_2;
    private ImageView tprogress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_black_list_add);
        setTitleText("添加到黑名单");
        findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cusFinish();
                overridePendingTransition(0, R.anim.push_bottom_out);
            }
        });
        findViewById(R.id.title_text_2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cusFinish();
                overridePendingTransition(0, R.anim.push_bottom_out);
            }
        });
        // The back arrow is hidden; title_text_2, given new text below, serves as cancel instead.
        findViewById(R.id.title_back).setVisibility(View.GONE);
        progress = (LoadingView) findViewById(R.id.respond_hit);
        tprogress = (ImageView) findViewById(R.id.title_progress);
        blacklist_add = (ImageView) findViewById(R.id.phone_bind);
        bind_complete = (TextView) findViewById(R.id.bind_complete);
        iPulltoRefresh = (CusPullListView) findViewById(R.id.pulltofresh);
        // INVISIBLE hides the add icon but keeps its space in the title bar.
        blacklist_add.setVisibility(View.INVISIBLE);
        title_text_2 = (TextView) findViewById(R.id.title_text_2);
        title_text_2.setText("取消");
        // The params are edited in place before the first layout pass, so no setLayoutParams call
        // is needed; the margin is in pixels.
        RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) title_text_2.getLayoutParams();
        lParams.leftMargin = 15;
        bind_complete.setVisibility(View.VISIBLE);
        bind_complete.setOnClickListener(this);
        // Replaces the listener set above with onClick, whose title_text_2 case does the same.
        title_text_2.setOnClickListener(this);
        iPulltoRefresh.setPullLoadEnable(false);
        iPulltoRefresh.setOnScrollListener(this);
        iPulltoRefresh.setXListViewListener(this);
        blackList = new ArrayList<Number>();
        rsList = new ArrayList<String>();
        // A missing extra defaults to 0, which is contacts mode.
        type = getIntent().getIntExtra("type", 0);
        if (type == 1) {
            progress.setVisibility(View.GONE);
            // Manual mode starts with a single input row. Id 1 names it for the add and delete
            // callbacks, and state 1 marks it as the trailing input row.
            Number n = new Number();
            n.id = 1;
            n.state = 1;
            blackList.add(n);
            adapter = new BlackListAddAdapter(this, blackList);
            ((BlackListAddAdapter) adapter).setOnViewChangeListener(this);
        } else {
            // Contacts arrive later through the handler; the adapter is created over the
            // still-empty list it shares.
            initContacts();
            adapter = new BlackListAddFromPhoneAdapter(this, blackList);
            ((BlackListAddFromPhoneAdapter) adapter).setOnDataChangeListener(this);
        }
        iPulltoRefresh.setAdapter(adapter);
    }

    @Override
    public void dismissProgress() {
        progress.setVisibility(View.GONE);
    }

    @Override
    public void showProgress() {
        progress.setVisibility(View.VISIBLE);
    }

    public void dismissTitleProgress() {
        tprogress.setVisibility(View.GONE);
    }

    public void showTitleProgress() {
        tprogress.setVisibility(View.VISIBLE);
    }

    /**
     * Contacts are read on a worker thread; the handler, built here on the main thread, adds them
     * to the adapter's list and updates the loading view, so the list never changes between
     * layouts without a notify.
     */
    public void initContacts() {
        showProgress();
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                blackList.addAll((List<Number>) msg.obj);
                adapter.notifyDataSetChanged();
                if (blackList.size() <= 0) {
                    showProgress();
                    progress.setProgressVisiable(View.GONE);
                    progress.setText("暂无联系人");
                } else {
                    dismissProgress();
                }
            }
        };
        new Thread() {
            public void run() {
                List<Number> contacts = getContacts();
                if (contacts != null) {
                    handler.obtainMessage(0, contacts).sendToTarget();
                }
            }
        }.start();
    }

    /**
     * Runs on the worker thread. For each contact it queries that contact's phone rows and makes
     * one Number per phone number, so a contact with two numbers yields two rows and one with none
     * yields no row. Each row starts unselected with state 0 and no id.
     */
    public List<Number> getContacts() {
        List<Number> contracts = new ArrayList<Number>();
        // 得到ContentResolver对象
        ContentResolver cr = getContentResolver();
        // 取得电话本中开始一项的光标
        Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        int contactIdIndex = 0;
        int nameIndex = 0;
        if (cursor.getCount() > 0) {
            // 取得联系人ID索引值
            contactIdIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);
            nameIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
        }
        while (cursor.moveToNext()) {
            String contactId = cursor.getString(contactIdIndex);
            String name = cursor.getString(nameIndex);
            // Selects phone rows by this contact's id, one query per contact.
            Cursor phones = cr.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + "=" + contactId, null, null);
            int phoneIndex = 0;
            if (phones.getCount() > 0) {
                // 取得电话号码(可能存在多个号码)
                phoneIndex = phones.getColumnIndex(Phone.NUMBER);
            }
            while (phones.moveToNext()) {
                String phoneNumber = phones.getString(phoneIndex);
                Number user = new Number();
                user.name = name;
                user.number = phoneNumber;
                user.state = 0;
                contracts.add(user);
            }
            if (phones != null) {
                phones.close();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return contracts;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.title_text_2:
            cusFinish();
            overridePendingTransition(0, R.anim.push_bottom_out);
            break;
        case R.id.bind_complete:
        	// Manual rows keep the typed number in name (see onAddView), so names are collected
        	// here, afresh on each tap; the trailing input row has no name and is skipped.
        	if(type == 1){
        		rsList.clear();
        		for(Number n : blackList){
        			if(n.name != null){
        				rsList.add(n.name);
        			}
        		}
        	}
            // With nothing chosen, the screen closes without a request.
            if (rsList.size() <= 0) {
                cusFinish();
                overridePendingTransition(0, R.anim.push_bottom_out);
            } else {
                addToServer();
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onRefresh() {
        onLoadComplete();
    }

    @Override
    public void onLoadMore() {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    private void onLoadComplete() {
        iPulltoRefresh.stopRefresh();
        iPulltoRefresh.stopLoadMore();
    }

    /**
     * Back closes the screen with the slide-down animation, then the key still reaches the base
     * handler.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cusFinish();
            overridePendingTransition(0, R.anim.push_bottom_out);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * One list row. In contacts mode, name and number come from the phone book and state 1 means
     * selected. In manual mode, name holds the typed number, id identifies the row for the adapter
     * callbacks, and state 1 marks the trailing input row.
     */
    public class Number {
        public String name;
        public String number;
        public int state;
        public int id;
    }

    /**
     * Called by the contacts adapter with a row index and a new state. State 1 adds the row's
     * number to rsList if absent, so each number string appears there at most once; any other
     * state removes it. An index past the end changes nothing, but the adapter is still told to
     * redraw.
     */
    @Override
    public void onDataChange(int position, int state) {
        if (blackList != null && position < blackList.size()) {
            Number n = blackList.get(position);
            n.state = state;
            if (state == 1 && !rsList.contains(n.number)) {
                rsList.add(n.number);
            } else if (state != 1) {
                if (rsList.contains(n.number)) {
                    rsList.remove(n.number);
                }
            }
            for (String nu : rsList) {
                Log.e("---", nu);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Each chosen number is trimmed, stripped of every space and joined with commas, and the
     * trailing comma is dropped: " 123 456" and "789" give "123456,789". The request sends this as
     * phonenumbers, with the current user as mainaccount.
     */
    private void addToServer() {
        showTitleProgress();
        StringBuffer params = new StringBuffer();
        for (int i = 0; i < rsList.size(); i++) {
            String n = rsList.get(i).trim();
            if (n.contains(" ")) {
                params.append(n.replaceAll(" ", "") + ",");
            } else {
                params.append(n + ",");
            }
        }
        if (params.length() > 0) {
            params.setLength(params.length() - 1);
        }
        Map<String, String> requestContent = new HashMap<String, String>();
        String user = new UserPerference(this).getCurrUser();
        requestContent.put("mainaccount", user);
        requestContent.put("phonenumbers", params.toString());
        HttpConnection.requestService("blacklist", "add", requestContent, new NetResponseListener() {
            public void onNetResponse(String result) {
                dismissTitleProgress();
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    // Only status 1 counts as success. A missing or other status, or a reply that
                    // is not JSON, shows the failure toast and leaves the screen open with its
                    // choices so the user can try again.
                    if (!jsonObj.isNull("status") && jsonObj.getInt("status") == 1) {
                        // Result code 0 with request code 1 is what makes BlackListActivity fetch
                        // its list again.
                        setResult(0);
                        cusFinish();
                        overridePendingTransition(0, R.anim.push_bottom_out);
                        Toast.makeText(BlackListAddActivity.this, "添加成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(BlackListAddActivity.this, "添加失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(BlackListAddActivity.this, "添加失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Removes the row whose id equals the given value, which is a row id, not an index. The last
     * remaining row then becomes the input row, and a lone row's id goes back to 1 so the next add
     * numbers from 2; at least one row must remain for get(size - 1). With rows 1, 2 and input row
     * 3, deleting 2 leaves 1 and 3, and 3 stays the input row.
     */
    @Override
    public void onDelView(int position, int state) {
        for(int i=0; i<blackList.size(); i++){
        	Number n = blackList.get(i);
        	if(n.id  == position){
        		blackList.remove(n);
        	}
        }
		blackList.get(blackList.size()-1).state = 1;
        if(blackList.size() == 1){
        	blackList.get(blackList.size()-1).id = 1;
        }
        adapter.notifyDataSetChanged();
    }

	/**
	 * Stores the typed text in the row with the given id, marks that row filled with state 0, and
	 * appends a new input row whose id is one higher. Starting from a lone input row 1, adding
	 * "123" gives row 1 named "123" and input row 2.
	 */
	@Override
	public void onAddView(int position, int state, String name) {
		for(int i=0; i<blackList.size(); i++){
			Number n=blackList.get(i);
			if(n.id == position){
				n.name = name;
				n.state = 0;
			}
		}
		Number n = new Number();
		n.id = position+1;
		n.state = 1;
		blackList.add(n);
		adapter.notifyDataSetChanged();
	}
}

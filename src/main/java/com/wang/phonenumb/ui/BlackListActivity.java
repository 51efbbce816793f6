/*
 * Shows the current user's blacklist. On creation and on each pull-to-refresh, getBlackList sends
 * the user to the server's blacklist lists call. The reply's entries are inserted into the local
 * PNDataBase, and refresh() then reloads the whole list from that database into the adapter, or
 * shows an empty-state text. Two add buttons open BlackListAddActivity in contacts mode (type 0)
 * or manual mode (type 1) with request code 1, and a result code of 0 reloads. A third button
 * slides a menu open or shut: totalHeight steps between 0 and 90 on a Timer thread and is applied
 * through a main-thread Handler.
 */
package com.wang.phonenumb.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewConfigurationCompat;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.wang.phonenumb.BaseActivity;
import com.wang.phonenumb.R;
import com.wang.phonenumb.UserPerference;
import com.wang.phonenumb.adapter.BlackListAdapter;
import com.wang.phonenumb.data.PNDataBase;
import com.wang.phonenumb.instance.HttpConnection;
import com.wang.phonenumb.instance.NetResponseListener;
import com.wang.phonenumb.instance.PhoneNumb;
import com.wang.phonenumb.view.CusPullListView;
import com.wang.phonenumb.view.LoadingView;
import com.wang.phonenumb.view.SlideListViewTouchListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能:黑名单
 * 
 * 
 */
public class BlackListActivity extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener,
        CusPullListView.IXListViewListener {

    /**
     * Title-bar progress image that dismissProgress and showProgress(ProgressBar) hide and show.
     */
    private ImageView progress;
    private PNDataBase db;
    /**
     * Replaced on each refresh() by the list read from the database, which is then handed to the
     * adapter.
     */
    private List<PhoneNumb> blackList;
    private BlackListAdapter adapter;
    private LoadingView loadingView;
    private CusPullListView iPulltoRefresh;
    /**
     * Menu row whose height totalHeight animates; onCreate gives it a starting height of 0.
     */
    private LinearLayout blacklist_menu;
    private ImageView blacklist_add;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_black_list);
        setTitleText("黑名单管理");
        findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.title_text_2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        progress = (ImageView) findViewById(R.id.title_progress);
        loadingView = (LoadingView) findViewById(R.id.respond_hit);
        blacklist_add = (ImageView) findViewById(R.id.phone_bind);
        blacklist_menu = (LinearLayout) findViewById(R.id.blacilist_menu);
        iPulltoRefresh = (CusPullListView) findViewById(R.id.pulltofresh);
        // The device's scaled paging touch slop, in pixels, is passed to the list's touch
        // listener.
        ViewConfiguration configuration = ViewConfiguration.get(this);
        int touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
        SlideListViewTouchListener touchListener = new SlideListViewTouchListener(iPulltoRefresh, touchSlop);
        iPulltoRefresh.setOnTouchListener(touchListener);
        loadingView.setVisibility(View.GONE);
        // Starts the menu collapsed, matching totalHeight's initial 0, so the first tap on the add
        // icon opens it.
        blacklist_menu.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
        findViewById(R.id.blacl_add).setOnClickListener(this);
        findViewById(R.id.blacl_addBylog).setOnClickListener(this);
        blacklist_add.setOnClickListener(this);
        // Replaces the listener set above; the title_text_2 case in onClick also finishes.
        findViewById(R.id.title_text_2).setOnClickListener(this);
        // Pull-up loading is off, so only the pull-down header is used and onLoadMore stays empty.
        iPulltoRefresh.setPullLoadEnable(false);
        iPulltoRefresh.setOnScrollListener(this);
        iPulltoRefresh.setXListViewListener(this);
        db = new PNDataBase(this);
        // Starts empty; the adapter receives the database list through setBlackList once refresh()
        // runs.
        blackList = new ArrayList<PhoneNumb>();
        adapter = new BlackListAdapter(this, blackList);
        // Starts the first server fetch; the list fills when the reply reaches refresh().
        refreshView();
        iPulltoRefresh.setAdapter(adapter);
    }

    /**
     * Hides the title-bar progress image; the server reply's callback calls this before anything
     * else.
     */
    @Override
    public void dismissProgress() {
        progress.setVisibility(View.GONE);
    }

    public void showProgress(ProgressBar progress) {
        this.progress.setVisibility(View.VISIBLE);
    }

    /**
     * Sends the current user as mainaccount to the blacklist lists call. Each list item in the
     * reply needs id, phonenumber, operator, mobilemrea and operatorsname. A missing key or a
     * malformed reply throws and is printed, and refresh() still runs, so the screen shows
     * whatever the database holds, including items inserted before the failing one.
     */
    private void getBlackList() {
        showProgress();
        Map<String, String> requestContent = new HashMap<String, String>();
        String user = new UserPerference(this).getCurrUser();
        requestContent.put("mainaccount", user);
        HttpConnection.requestService("blacklist", "lists", requestContent, new NetResponseListener() {
            public void onNetResponse(String result) {
                dismissProgress();
                showNetErrorToast(result);
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    // Status 0 stops the pull header and returns without calling refresh(), so the
                    // list does not change for this reply. A missing status or any other value goes
                    // on to read "list".
                    if (!jsonObj.isNull("status") && jsonObj.getInt("status") == 0) {
                        onLoadComplete();
                        return;
                    }
                    JSONArray array = jsonObj.getJSONArray("list");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = (JSONObject) array.get(i);
                        String bid = object.getString("id");
                        String numb = object.getString("phonenumber");
                        int operators = object.getInt("operator");
                        String relegation = object.getString("mobilemrea");
                        String name = object.getString("operatorsname");
                        // refresh() displays the local database, not the reply itself.
                        db.insertBlackList(bid, name, numb, operators, relegation);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                refresh();
            }
        });
    }

    public void refreshView() {
        getBlackList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reads the database list afresh, gives it to the adapter and stops the pull header. A null or
     * empty list shows the loading view as an empty-state message with its spinner hidden;
     * otherwise the view is hidden.
     */
    public void refresh() {
        blackList = db.getBlackList();
        adapter.setBlackList(blackList);
        adapter.notifyDataSetChanged();
        onLoadComplete();
        if (blackList != null && blackList.size() > 0) {
            loadingView.setVisibility(View.GONE);
        } else {
            loadingView.setProgressVisiable(View.GONE);
            loadingView.setText("暂无记录");
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
        // Type 0 opens the add screen in contacts mode and type 1 in manual entry mode. Both use
        // request code 1, which onActivityResult checks.
        case R.id.blacl_addBylog:
            Intent intent_log = new Intent(this, BlackListAddActivity.class);
            intent_log.putExtra("type", 0);
            startActivityForResult(intent_log, 1);
            overridePendingTransition(R.anim.push_bottom_in, R.anim.push_top_out);
            break;
        case R.id.blacl_add:
            Intent intent_add = new Intent(this, BlackListAddActivity.class);
            intent_add.putExtra("type", 1);
            startActivityForResult(intent_add, 1);
            overridePendingTransition(R.anim.push_bottom_in, R.anim.push_top_out);
            break;
        case R.id.title_text_2:
            finish();
            break;
        // Toggles by the current height: 0 opens the menu, and any other value, including a partly
        // open one, closes it.
        case R.id.phone_bind:
            if (totalHeight == 0) {
                showMenu();
            } else {
                hideMenu();
            }
            break;
        default:
            break;
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 0 is the code BlackListAddActivity passes to setResult after the server accepts the
        // numbers; it is also the value of RESULT_CANCELED.
        if (requestCode == 1 && resultCode == 0) {
            refreshView();
        }
    }

    /**
     * Current menu height in pixels. The timer tasks drive it from 0 to 90 and the handler clamps
     * it back into that range. It is written on the timer thread and read on the main thread.
     */
    int totalHeight = 0;

    /**
     * The timer of the running or last animation. The next one cancels it first, so an opening
     * and a closing never change totalHeight at the same time, and the earlier timer's thread ends.
     */
    private Timer menuTimer;

    /**
     * Restarts the opening from 0 every time and swaps the icon. The task runs every millisecond
     * and sends 1, 2, ..., 90. The run that finds 90 cancels further runs but still increments to
     * 91 and sends; the handler then clamps back to 90 without touching the layout.
     */
    private void showMenu() {
        totalHeight = 0;
        blacklist_add.setImageResource(R.drawable.bg_blacklist_item_add_delete);
        if (menuTimer != null) {
            menuTimer.cancel();
        }
        menuTimer = new Timer();
        menuTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (totalHeight == 90) {
                    cancel();
                }
                totalHeight++;
                handler.sendEmptyMessage(0);
            }
        }, 0, 1);
    }

    /**
     * Closes from whatever height is current, so a close during an opening starts from the partial
     * height. Runs send 89 down to 0. The run that finds 0 cancels, still decrements to -1 and
     * sends, and the handler resets totalHeight to 0.
     */
    private void hideMenu() {
        blacklist_add.setImageResource(R.drawable.bg_phonenum_add);
        if (menuTimer != null) {
            menuTimer.cancel();
        }
        menuTimer = new Timer();
        menuTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (totalHeight == 0) {
                    cancel();
                }
                totalHeight--;
                handler.sendEmptyMessage(1);
            }
        }, 0, 1);
    }

    /**
     * Created on the main thread during construction, so layout changes run on the UI thread. It
     * reads totalHeight when a message is handled, not when it was sent, so several ticks can land
     * on one height.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Message 0 comes from opening; an out-of-range value means the opening overshot, so
            // it is fixed at 90.
            case 0:
                if (totalHeight < 0 || totalHeight > 90) {
                    totalHeight = 90;
                    break;
                } else {
                    blacklist_menu.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, totalHeight));
                }
                break;
            // Message 1 comes from closing; an overshoot is fixed at 0, the closed height.
            case 1:
                if (totalHeight < 0 || totalHeight > 90) {
                    totalHeight = 0;
                    break;
                } else {
                    blacklist_menu.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, totalHeight));
                }
                break;
            default:
                break;
            }
        };
    };


    /**
     * Pull-to-refresh runs the same server fetch, and handling the reply stops the header.
     */
    @Override
    public void onRefresh() {
        refreshView();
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

    /**
     * Stops both the refresh header and the load-more footer.
     */
    private void onLoadComplete() {
        iPulltoRefresh.stopRefresh();
        iPulltoRefresh.stopLoadMore();
    }

}

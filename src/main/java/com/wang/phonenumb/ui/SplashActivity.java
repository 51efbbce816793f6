/*
 * Chooses the app's first screen. With a gesture password enabled, it goes straight to
 * SudokuLoginActivity. Otherwise it sends the app's version code to the "checkupdate" service, and
 * a status of 0 stores the parsed UpdateInfo in App.update. Every outcome, including errors, sends
 * message 0 to mHandler, which routes by the stored current user.
 */
package com.wang.phonenumb.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.crashlytics.android.Crashlytics;
import com.wang.phonenumb.App;
import com.wang.phonenumb.BaseActivity;
import com.wang.phonenumb.R;
import com.wang.phonenumb.UserPerference;
import com.wang.phonenumb.data.UpdateInfo;
import com.wang.phonenumb.instance.HttpConnection;
import com.wang.phonenumb.instance.NetResponseListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SplashActivity extends BaseActivity {

    private UserPerference mUpf;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting starts before the layout is set, so failures from this point on are
        // captured.
        Crashlytics.start(this);
        setContentView(R.layout.activity_splash);
        mUpf = new UserPerference(this);
        if (mUpf.isOpenGesturePassword()) {
            Intent i = new Intent();
            i.setClass(this, SudokuLoginActivity.class);
            startActivity(i);
            finish();
            return;
        }
        try {
            Map<String, String> requestContent = new HashMap<String, String>();
            // A failing package lookup is caught by the outer catch, which still sends message 0
            // so startup continues.
            requestContent.put("vcode", "" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
            requestContent.put("devicetype", "android"); 
            HttpConnection.requestService("checkupdate", requestContent, new NetResponseListener() {
                
                @Override
                public void onNetResponse(String result) {
                    // An empty reply skips the update check and moves on.
                    if (result == null || result.equals("") || result.length() == 0) {
                        mHandler.sendEmptyMessage(0);
                        return;
                    }
                    try {
                        JSONObject objRes = new JSONObject(result);
                        int status = objRes.getInt("status");
                        // Only status 0 carries update data; other statuses just continue.
                        if (status == 0) {
                            App.update = new UpdateInfo().parse(objRes.getJSONObject("data"));
                        }
                        mHandler.sendEmptyMessage(0);
                    } catch (Exception e) { mHandler.sendEmptyMessage(0); }
                }
            });
        } catch (Exception e) {
            mHandler.sendEmptyMessage(0);
        }
    }

    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            Intent i = new Intent();
            // A null current user, or the stored value 10000000000, leads to registration or
            // login; any other user opens MainActivity.
            if (mUpf.getCurrUser() == null || mUpf.getCurrUser().equals("10000000000")) {
                if (mUpf.isFisrtLoad()) {
                    // First load goes to PreRegisterActivity with page -1.
                    i.putExtra("page", -1);
                    i.setClass(SplashActivity.this, PreRegisterActivity.class);
                } else if (mUpf.isLogingFisrtLoad() || mUpf.getCurrUser().equals("10000000000")) {
                    i.setClass(SplashActivity.this, LoginActivity.class);
                }
            } else {
                i.setClass(SplashActivity.this, MainActivity.class);
            }
            startActivityWithFade(i);
            finishWithFade();
        };
    };
}

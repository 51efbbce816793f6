/*
 * Shows the donation list returned by the server. onCreate shows the progress indicator, creates a
 * ListView adapter over an empty list of Share items, and requests single/donatelist with the
 * current user as mainAccount. The reply's items are appended to that same list and the adapter is
 * told to redraw. A null or empty reply only shows a network error toast.
 */
package com.wang.phonenumb.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.wang.phonenumb.BaseActivity;
import com.wang.phonenumb.R;
import com.wang.phonenumb.adapter.ShareAdapter;
import com.wang.phonenumb.instance.HttpConnection;
import com.wang.phonenumb.instance.NetResponseListener;
import com.wang.phonenumb.instance.Share;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能:捐赠
 * 
 * 
 */
public class DonateActivity extends BaseActivity {

    private List<Share> donateData;
    private ShareAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donate);
        setTitleText("捐赠@网购卫兵");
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
        showProgress();
        donateData = new ArrayList<Share>();
        ListView listView = (ListView) findViewById(R.id.donate_list);
        // The adapter keeps donateData, so items appended in the reply appear after
        // notifyDataSetChanged.
        adapter = new ShareAdapter(this, donateData);
        listView.setAdapter(adapter);
        Map<String, String> requestContent = new HashMap<String, String>();
        requestContent.put("mainAccount", getUserPerference().getCurrUser());
        HttpConnection.requestService("single", "donatelist", requestContent, new NetResponseListener() {

            public void onNetResponse(String result) {
                // Hidden before any checks, so the progress goes away on both the error path and
                // the success path.
                dismissProgress();
                // Null or empty means there is no usable reply; the list stays empty and only the
                // toast is shown.
                if (result == null || result.equals("") || result.length() == 0) {
                    Toast.makeText(DonateActivity.this, "网络连接错误,请重试", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        // This reply is a bare JSON array, not an object with a status. Each item
                        // needs content, nickname and avatar; a missing key throws, and the items
                        // read before it are still shown by the adapter refresh after the catch.
                        JSONArray array = new JSONArray(result);
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = (JSONObject) array.get(i);
                            String content = object.getString("content");
                            String nickname = object.getString("nickname");
                            String avatar = object.getString("avatar");
                            // Share takes nickname, avatar and content in that order, not the
                            // order they are read above.
                            donateData.add(new Share(nickname, avatar, content));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }
}

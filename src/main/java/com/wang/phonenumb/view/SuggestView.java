/*
 * Builds a feedback popup with a text box and a submit button, sized to the full screen width and
 * the screen height minus 110 pixels. Tapping submit trims the text, sends it with the current
 * user through HttpConnection's "single"/"suggestadd" request if it is not blank, and then
 * dismisses the popup. The network reply is handled asynchronously, and only a JSON status of 1
 * produces a visible toast.
 */
package com.wang.phonenumb.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.wang.phonenumb.R;
import com.wang.phonenumb.UserPerference;
import com.wang.phonenumb.instance.HttpConnection;
import com.wang.phonenumb.instance.NetResponseListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SuggestView implements OnClickListener{
	
	/**
	 * Created once in init and reused by show and onClick, so each instance backs a single popup.
	 */
	private PopupWindow mWindow;
	private Context context;
	private InputMethodManager imm;
	private EditText body;
	
	public SuggestView(Context context){
		this.context = context;
		init();
	}
	
	private void init(){
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);   
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		
		//设置输入法显示模式
		imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Runs once in the constructor, before the popup is shown, so the keyboard state changes
		// even if show is never called.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
		
		mWindow = new PopupWindow(context);
	    mWindow.setWidth(width);
	    // The 110-pixel reduction matches the y offset in show, so on an 800-pixel-tall display
	    // the popup is 690 tall, starts at 110 and ends at 800.
	    mWindow.setHeight(height - 110);
	    
	    View view = LayoutInflater.from(context).inflate(R.layout.view_suggest, null);
	    body = (EditText) view.findViewById(R.id.suggest_body);
	    view.findViewById(R.id.suggest_submit).setOnClickListener(this);
	    mWindow.setContentView(view);
	    // Focusable is needed so the EditText can take keyboard input inside the popup.
	    mWindow.setFocusable(true);
	    mWindow.setOutsideTouchable(true);
	    // A non-null background combined with outside-touchable lets a touch outside the popup
	    // dismiss it.
	    mWindow.setBackgroundDrawable(new ColorDrawable());
	}
	
	public void show(View v){
		mWindow.showAtLocation(v, Gravity.TOP, 0, 110);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.suggest_submit:
			String msg = body.getText().toString().trim();
			// Blank or whitespace-only text sends nothing, but the popup is still dismissed below.
			if(msg.length() != 0){
				submitSuggestion(msg);
			}
			mWindow.dismiss();
			break;
		default:
			break;
		}		
	}
	
	/**
	 * 提交反馈
	 */
	private void submitSuggestion(String content){
		UserPerference up = new UserPerference(context);
		String user = up.getCurrUser();
		Map<String, String> requestContent = new HashMap<String, String>();
		requestContent.put("mainAccount", user);
		requestContent.put("content", content);
		HttpConnection.requestService("single", "suggestadd", requestContent, 
				new NetResponseListener() {
			@Override
			public void onNetResponse(String result) {
				// Null or empty replies are ignored; a status other than 1 shows nothing, and
				// malformed JSON is only printed.
				if(result != null && !result.equals("") && result.length()!=0){
				try {
					JSONObject json = new JSONObject(result);
					int status = json.getInt("status");
					switch (status) {
					case 1:
						Toast.makeText(context, "提交成功！", Toast.LENGTH_SHORT).show();                                                
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}		
				}
			}
		});
	}

}

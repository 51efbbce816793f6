/*
 * Shows one drawable stretched across a popup the size of the whole display, anchored to the
 * bottom of the parent's window. Callers can swap the image and attach a click listener, for
 * example to page through guide images, and must close it themselves with dismiss.
 */
package com.wang.phonenumb.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.PopupWindow;

public class ViewUserGuide{
	
	private PopupWindow window;
	private ImageView image;
	private Context context;
	
	public ViewUserGuide(Context context, int resource){
		this.context = context;
		init(resource);
	}
	
	private void init(int resource){
		window = new PopupWindow(context);
		WindowManager wmgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		int height = wmgr.getDefaultDisplay().getHeight();
		int width = wmgr.getDefaultDisplay().getWidth();
		window.setWidth(width);
		window.setHeight(height);
		image = new ImageView(context);
		image.setImageResource(resource);
		image.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		// FIT_XY stretches the image to the full popup size, ignoring its aspect ratio.
		image.setScaleType(ScaleType.FIT_XY);
		window.setContentView(image);
		// The popup is not made focusable or outside-touchable, so touches outside do not close
		// it.
		window.setBackgroundDrawable(new ColorDrawable());
	}
	
	public void setShowViewResource(int resource){
		image.setImageResource(resource);
	}
	
	/**
	 * The image fills the popup, so the listener receives a tap anywhere inside it.
	 */
	public void setListener(OnClickListener listener){
		image.setOnClickListener(listener);
	}
	
	public void dismiss(){
		window.dismiss();
	}
	
	
	
	public void show(View parent){
		window.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
	}

}

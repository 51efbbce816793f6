/*
 * Hosts both home pages in main_content at once, and changeView switches between them by hiding
 * one and showing the other, so neither is recreated and each keeps its state. Fragments call
 * selectFromLocal or takePhoto, and onActivityResult saves the returned picture as the user icon.
 * A fragment must hand its UserActionAdapter to setUserActionAdapter before refreshUserAction is
 * called. takeScreenShot is a static helper that any activity can use, and showUpdate runs once
 * per onCreate.
 */
package com.wang.phonenumb.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;

import com.wang.phonenumb.App;
import com.wang.phonenumb.BaseActivity;
import com.wang.phonenumb.R;
import com.wang.phonenumb.adapter.UserActionAdapter;
import com.wang.phonenumb.data.UpdateInfo;
import com.wang.phonenumb.iphoneDialog.iphoneDialogBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Home screen with two pages in one container: MainUserFragment (page 0, the home list) and
 * MianNumbFragment (page 1, the action grid). The intent's "from" extra goes on to
 * MainUserFragment as its "from" argument.
 */
public class MainActivity extends BaseActivity {
	/**
	 * Request codes that onActivityResult uses to tell the picked picture from the camera's.
	 */
	private static final int REQUEST_LOCAL = 1;
	private static final int REQUEST_CAMERA = 2;

	private MainUserFragment mUserFragment;
	private MianNumbFragment mNumbFragment;
	private UserActionAdapter mUserActionAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mUserFragment = new MainUserFragment();
		Bundle args = new Bundle();
		// 0 when the intent has no "from" extra.
		args.putInt("from", getIntent().getIntExtra("from", 0));
		mUserFragment.setArguments(args);
		mNumbFragment = new MianNumbFragment();
		// Both fragments are added in one transaction and page 1 is hidden, so the home list shows
		// first.
		getSupportFragmentManager().beginTransaction()
				.add(R.id.main_content, mUserFragment)
				.add(R.id.main_content, mNumbFragment)
				.hide(mNumbFragment).commit();
		showUpdate();
	}

	/**
	 * Shows page 0 (the home list) or 1 (the action grid) and hides the other.
	 */
	public void changeView(int page) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (page == 0) {
			ft.hide(mNumbFragment).show(mUserFragment);
		} else {
			ft.hide(mUserFragment).show(mNumbFragment);
		}
		ft.commit();
	}

	public void setUserActionAdapter(UserActionAdapter adapter) {
		mUserActionAdapter = adapter;
	}

	/**
	 * The action grid shows the counts and the intercept state that user/base stored, shown or not.
	 */
	public void refreshUserAction() {
		// Needs setUserActionAdapter to have been called first; the field has no null check.
		mUserActionAdapter.refreshCount();
	}

	public void selectFromLocal() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_LOCAL);
	}

	public void takePhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		startActivityForResult(intent, REQUEST_CAMERA);
	}

	/**
	 * The picture that comes back is saved as the user's icon in the app's files, its path is
	 * stored and the home header shows it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or photo leaves the stored icon as it was.
		if (resultCode != RESULT_OK) {
			return;
		}
		Bitmap bitmap;
		try {
			switch (requestCode) {
			case REQUEST_CAMERA:
				// Without EXTRA_OUTPUT the camera returns a small picture in the "data" extra.
				bitmap = (Bitmap) data.getParcelableExtra("data");
				break;
			case REQUEST_LOCAL:
				InputStream in = getContentResolver().openInputStream(data.getData());
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
				break;
			default:
				return;
			}
			// A fixed name, so each new picture overwrites the last one.
			File file = new File(getFilesDir(), "user_icon.jpg");
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			mUpf.setUserIconPath(file.getAbsolutePath());
			// Shown as BindNumbAdapter shows the stored path. The header's icon is there only
			// while the home list has its header row laid out.
			ImageView icon = (ImageView) findViewById(R.id.user_icon);
			if (icon != null) {
				icon.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A thumbnail of the activity's screen as JPEG of at most 32 KB, WeChat's limit for
	 * thumbData: the quality is lowered, then the size halved, until it fits.
	 */
	public static byte[] takeScreenShot(Activity activity) {
		View view = activity.getWindow().getDecorView();
		// The decor view must already be laid out, since its width and height size the bitmap.
		// RGB_565 takes 2 bytes a pixel, half of ARGB_8888.
		Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
				Bitmap.Config.RGB_565);
		view.draw(new Canvas(screen));
		int width = 150;
		int quality = 90;
		byte[] data;
		do {
			// Height keeps the screen's aspect with integer division; e.g. a 1080×1920 screen at
			// width 150 gives 266.
			Bitmap thumb = Bitmap.createScaledBitmap(screen, width,
					screen.getHeight() * width / screen.getWidth(), true);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			thumb.compress(Bitmap.CompressFormat.JPEG, quality, out);
			// Each thumbnail is recycled right after compressing; only its bytes are kept.
			thumb.recycle();
			data = out.toByteArray();
			// Tries run at 150 px with quality 90, 70, 50 and 30, then at 75 px and 37 px with
			// quality 30, halving the width until the bytes fit.
			if (quality > 30) {
				quality -= 20;
			} else {
				width /= 2;
			}
		} while (data.length > 32 * 1024);
		// The full screen bitmap is recycled only after the loop, since every pass scales from it.
		screen.recycle();
		return data;
	}

	/**
	 * Offers the update that SplashActivity found. getIsUpdate() stores the day when it answers
	 * true, so it is asked only when there is an update, and the offer shows once a day.
	 */
	private void showUpdate() {
		if (App.update != null && mUpf.getIsUpdate()) {
			// Copied into a final local for the listener, which then opens this update even if
			// App.update changes later.
			final UpdateInfo update = App.update;
			// The negative button has no listener and only closes the dialog.
			new iphoneDialogBuilder(this).setTitle("发现新版本 " + update.vname)
					.setMessage(update.describe)
					.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// update.apk is opened as a URI by whatever app handles it.
							startActivity(new Intent(Intent.ACTION_VIEW, Uri
									.parse(update.apk)));
						}
					}).setNegativeButton("以后再说", null).create().show();
		}
	}
}

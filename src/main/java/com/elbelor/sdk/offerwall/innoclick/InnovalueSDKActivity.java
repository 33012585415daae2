/*
 * Full-screen activity that shows the offerwall as a header view above an InnovalueAdListView,
 * both built from the user data handed over by InnovalueSDK. On first creation the data comes from
 * the "mUser" intent extra, and after a re-creation it comes from the "user_data" saved-state
 * entry. From the second onResume on, it reloads the data from the SDK singleton, finishes if any
 * required ID is missing, and otherwise refreshes the list. Its destruction is reported back to
 * the SDK so that the close listener fires.
 */
package com.elbelor.sdk.offerwall.innoclick;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.elbelor.sdk.offerwall.innoclick.data.InnovalueUserData;
import com.elbelor.sdk.offerwall.innoclick.listener.AdListViewListener;
import com.elbelor.sdk.offerwall.innoclick.listener.ItemListener;
import com.elbelor.sdk.offerwall.innoclick.logger.Logger;
import com.elbelor.sdk.offerwall.innoclick.resource.ColorResource;
import com.elbelor.sdk.offerwall.innoclick.resource.StringResource;
import com.elbelor.sdk.offerwall.innoclick.ui.view.InnovalueAdListView;
import com.elbelor.sdk.offerwall.innoclick.util.ViewUtil;

public class InnovalueSDKActivity extends Activity {
	static final String logTag = InnovalueSDKActivity.class.getSimpleName();
	/**
	 * False until the first onResume, so the resume that directly follows onCreate skips the
	 * reload.
	 */
	boolean resumed = false;
	InnovalueUserData userData;

	private InnovalueAdListView adListView;
	private ItemListener itemListener = new SDKActivityItemListener(this);
	private AdListViewListener adListener = new SDKActivityAdListViewListener(this);



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.error(logTag, "onCreate");
		// Zero animation resources suppress the opening transition; finish does the same for
		// closing.
		overridePendingTransition(0, 0);
		resumed = false;
		// Saved state takes precedence over the intent, since onSaveInstanceState stores the
		// latest data under this key.
		if (savedInstanceState != null) {
			userData = (InnovalueUserData) savedInstanceState.getSerializable("user_data");
		} else {
			Intent intent = getIntent();
			try {
				userData = (InnovalueUserData) intent.getSerializableExtra("mUser");
			} catch (Exception e) {
				// The message is localized with the singleton's configuration, because this
				// activity's own data failed to load.
				Toast.makeText(this, StringResource.getString(StringResource.USER_DATA_LOAD_FAILED, InnovalueSDK.getInstance().getConf().getUser().getLocaleCode()), Toast.LENGTH_LONG).show();
				finish();
				return;
			}
		}
		if (userData == null) {
			Logger.error(logTag, "user data null");
			finish();
			return;
		}
		// Must come before setContentView, since a window feature cannot be requested once content
		// has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (userData.isScreenOrientationPortrait()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		setContentView(createContentView());
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.error(logTag, "onResume");
		if (resumed) {
			InnovalueUserData conf = InnovalueSDK.getInstance().getConf();
			if (conf != null) {
				userData = conf;
				Logger.debug(logTag, "onResume : "+userData.toString());
				// If any of these five IDs is null, the screen closes instead of showing a list.
				if (userData.getUser().getPid() == null ||
						userData.getUser().getUserID() == null ||
						userData.getUser().getAndroidID() == null ||
						userData.getUser().getAccountID() == null ||
						userData.getUser().getAdID() == null) {
					Logger.error(logTag, "user data null");
					finish();
				} else {
					//ad list reload 
					adListView.setData(userData);
					adListView.refreshView();
					
				}
			} else {
				Logger.error(logTag, "user data null!!");
				finish();
			}
		} else {
			resumed = true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Logger.error(logTag, "onPause");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.error(logTag, "onDestroy");
		// Fires the SDK close listener with the current destroy flag, then resets the flag so that
		// the next close starts from false.
		InnovalueSDK.getInstance().onDestroy();
		InnovalueSDK.getInstance().setDestroyFlag(false);
	}



	@Override
	public void finish() {
		super.finish();
		Logger.error(logTag, "finish");
		overridePendingTransition(0, 0);
	}

	void refreshList() {
		adListView.refreshView();
	}

	private View createContentView() {
		LinearLayout parentLayout = new LinearLayout(this);
		parentLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		parentLayout.setOrientation(LinearLayout.VERTICAL);
		parentLayout.setBackgroundColor(ColorResource.parseColor("#ffffffff"));

		// The header gets the item listener and the mode string "list"; the list below gets the ad
		// listener and true.
		View item = ViewUtil.createHeaderView(this, itemListener, userData, "list");
		parentLayout.addView(item);

		// ad list layout
		adListView = new InnovalueAdListView(this, userData, adListener, true);
		// adListView has to be assigned here, because onResume and refreshList call it without a
		// null check.
		parentLayout.addView(adListView.initView());

		return parentLayout;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Logger.debug(logTag, "onSaveInstanceState");
		outState.putSerializable("user_data", userData);
	}


}

/*
 * Builds the offerwall's ListView, whose rows come from the server's "ads" array. initView creates
 * the list and its adapter and then calls refreshView, which runs IdTask with an AdListIdCallback;
 * the reply arrives on the main thread, replaces the ads and notifies the adapter. The ads list is
 * shared by the adapter, the click handler and that reply, all on the main thread. setData only
 * swaps the user data that later rows and later refreshes use.
 */
package com.elbelor.sdk.offerwall.innoclick.ui.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elbelor.sdk.offerwall.innoclick.AdListIdCallback;
import com.elbelor.sdk.offerwall.innoclick.data.InnovalueUserData;
import com.elbelor.sdk.offerwall.innoclick.listener.AdListViewListener;
import com.elbelor.sdk.offerwall.innoclick.logger.Logger;
import com.elbelor.sdk.offerwall.innoclick.network.InnovalueApi;
import com.elbelor.sdk.offerwall.innoclick.resource.ColorResource;
import com.elbelor.sdk.offerwall.innoclick.task.IdTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's ads for the config's user: icon, title and, when getVisiblePointList(), the reward
 * points. A tap opens the ad's address. fullScreen: the list fills the offerwall screen.
 */
public class InnovalueAdListView {
	private static final String logTag = InnovalueAdListView.class.getSimpleName();
	private final Context context;
	private InnovalueUserData userData;
	private final AdListViewListener listener;
	private final boolean fullScreen;
	private final List<JSONObject> ads = new ArrayList<JSONObject>();
	/**
	 * Set in initView; refreshView's reply calls notifyDataSetChanged on it, so refreshView has to
	 * follow initView.
	 */
	private BaseAdapter adapter;

	public InnovalueAdListView(Context context, InnovalueUserData userData, AdListViewListener listener, boolean fullScreen) {
		this.context = context;
		this.userData = userData;
		this.listener = listener;
		this.fullScreen = fullScreen;
	}

	public View initView() {
		ListView listView = new ListView(context);
		if (fullScreen) {
			// Only the full-screen list gets MATCH_PARENT in both directions; otherwise no layout
			// params are set here.
			listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		}
		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return ads.size();
			}

			@Override
			public Object getItem(int position) {
				return ads.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// convertView is not reused: every call builds a fresh row from the ad's JSON and
				// the current user data.
				return createRow(ads.get(position));
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ads.get(position).optString("url")));
				// FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not an
				// Activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		});
		refreshView();
		return listView;
	}

	public void refreshView() {
		new IdTask(context, new AdListIdCallback(userData, new InnovalueApi.Reply() {
			@Override
			public void onReply(JSONObject result, String error) {
				// On an error the shown ads stay as they were; only a successful reply replaces
				// them.
				if (error != null) {
					Logger.error(logTag, "refreshView : " + error);
					if (listener != null) {
						listener.onLoadFailed(error);
					}
					return;
				}
				// Clearing first makes the reply replace the list rather than add to it, and a
				// reply without an "ads" array leaves the list empty.
				ads.clear();
				JSONArray list = result.optJSONArray("ads");
				for (int i = 0; list != null && i < list.length(); i++) {
					ads.add(list.optJSONObject(i));
				}
				adapter.notifyDataSetChanged();
			}
		})).execute();
	}

	public void setData(InnovalueUserData userData) {
		this.userData = userData;
	}

	private View createRow(JSONObject ad) {
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		// Sizes here are raw pixels: 16 of padding and a 96 by 96 icon.
		row.setPadding(16, 16, 16, 16);
		// The server sends no icon that loads: a plain placeholder in the title bar's colour.
		ImageView icon = new ImageView(context);
		icon.setImageDrawable(new ColorDrawable(ColorResource.parseColor(userData.getTitleBackgroundColor())));
		row.addView(icon, new LinearLayout.LayoutParams(96, 96));
		TextView title = new TextView(context);
		title.setText(ad.optString("title"));
		title.setTextColor(Color.BLACK);
		title.setPadding(16, 0, 16, 0);
		// A width of 0 with weight 1 lets the title take all the room the icon and the point text
		// leave.
		row.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		if (userData.getVisiblePointList()) {
			TextView point = new TextView(context);
			// For example, a point of "50" shows as "+50 P", and a missing point as "+ P".
			point.setText("+" + ad.optString("point") + " P");
			point.setTextColor(Color.BLACK);
			row.addView(point);
		}
		return row;
	}
}

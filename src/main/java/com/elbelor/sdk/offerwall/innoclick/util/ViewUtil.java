/*
 * Builds the offerwall title bar as one horizontal LinearLayout. Each part's visibility follows
 * its own flag in InnovalueUserData, the button labels come from StringResource in the user's
 * locale, and every click is passed on to the ItemListener together with the caller's page name.
 */
package com.elbelor.sdk.offerwall.innoclick.util;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbelor.sdk.offerwall.innoclick.data.InnovalueUserData;
import com.elbelor.sdk.offerwall.innoclick.listener.ItemListener;
import com.elbelor.sdk.offerwall.innoclick.resource.ColorResource;
import com.elbelor.sdk.offerwall.innoclick.resource.StringResource;

public class ViewUtil {
	/**
	 * The title bar as the config sets it: left button, title image, title, brand title, right
	 * button. The buttons report to the listener with the page name.
	 */
	public static View createHeaderView(Context context, final ItemListener listener, InnovalueUserData userData, final String page) {
		String locale = userData.getUser().getLocaleCode();
		// Parsed once and shared by the image placeholder, the title and the brand text; a colour
		// string Color.parseColor can't read throws here, before any view is built.
		int textColor = ColorResource.parseColor(userData.getTitleTextColor());
		LinearLayout header = new LinearLayout(context);
		header.setOrientation(LinearLayout.HORIZONTAL);
		header.setGravity(Gravity.CENTER_VERTICAL);
		header.setBackgroundColor(ColorResource.parseColor(userData.getTitleBackgroundColor()));
		// The bar is GONE only when all five flags are false, which frees its room entirely; any
		// single flag shows the whole bar.
		header.setVisibility(userData.getVisibleTitle() || userData.getVisibleLeftButton() || userData.getVisibleRightButton()
				|| userData.getVisibleTitleImage() || userData.getVisibleElbeLorTitle() ? View.VISIBLE : View.GONE);

		Button left = createButton(context, StringResource.getString(StringResource.CLOSE, locale), userData.getVisibleLeftButton());
		left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onLeftButtonClick(page);
			}
		});
		header.addView(left);

		// The title image: a plain placeholder in the title's text colour.
		ImageView image = new ImageView(context);
		image.setImageDrawable(new ColorDrawable(textColor));
		image.setVisibility(userData.getVisibleTitleImage() ? View.VISIBLE : View.GONE);
		header.addView(image, new LinearLayout.LayoutParams(64, 64));

		// Hidden, the title keeps its room, so the buttons stay at the ends.
		TextView title = new TextView(context);
		title.setText(userData.getTitle());
		// setTextSize with one argument takes scaled pixels, so the configured size is read as sp.
		title.setTextSize(userData.getTitleTextSize());
		title.setTextColor(textColor);
		title.setGravity(Gravity.CENTER);
		title.setVisibility(userData.getVisibleTitle() ? View.VISIBLE : View.INVISIBLE);
		header.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		TextView brand = new TextView(context);
		brand.setText("ElbeLor");
		brand.setTextSize(12);
		brand.setTextColor(textColor);
		brand.setVisibility(userData.getVisibleElbeLorTitle() ? View.VISIBLE : View.GONE);
		header.addView(brand);

		Button right = createButton(context, StringResource.getString(StringResource.REFRESH, locale), userData.getVisibleRightButton());
		right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onRightButtonClick(page);
			}
		});
		header.addView(right);
		return header;
	}

	private static Button createButton(Context context, String text, boolean visible) {
		Button button = new Button(context);
		button.setText(text);
		// Hidden buttons are GONE rather than INVISIBLE, so when one is hidden the weighted title
		// grows into its space.
		button.setVisibility(visible ? View.VISIBLE : View.GONE);
		return button;
	}
}

/*
 * Hands colour strings to Color.parseColor, which throws IllegalArgumentException for a string it
 * can't read.
 */
package com.elbelor.sdk.offerwall.innoclick.resource;

import android.graphics.Color;

public class ColorResource {
	// "#aarrggbb" or "#rrggbb"
	public static int parseColor(String color) {
		return Color.parseColor(color);
	}
}

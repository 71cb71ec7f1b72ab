/*
 * Reads colours from the theme of a given Context, mostly by resolving one attribute into a fresh
 * TypedValue and returning its data field. Every method is static and keeps no state, so results
 * follow whichever themed Context the caller passes.
 */
package com.sollaza.websis.data;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.TypedValue;

import com.sollaza.websis.R;

public class ThemeColors {
	public static int getAccentColor(Context context) {
		TypedValue typedValue = new TypedValue();
		// Passing true follows attribute references to the final value, so data holds the packed
		// ARGB colour rather than a resource id when the attribute is a plain colour.
		context.getTheme()
				.resolveAttribute(R.attr.colorAccent, typedValue, true);
		return typedValue.data;
	}

	public static int getBetterAccentColor(Context context) {
		TypedValue typedValue = new TypedValue();
		context.getTheme()
				.resolveAttribute(R.attr.betterColorAccent, typedValue, true);
		return typedValue.data;
	}

	public static int getPrimaryColor(Context context) {
		TypedValue typedValue = new TypedValue();
		context.getTheme()
				.resolveAttribute(R.attr.colorPrimary, typedValue, true);
		return typedValue.data;
	}

	public static int getTertiaryTextColor(Context context) {
		TypedValue typedValue = new TypedValue();
		context.getTheme()
				.resolveAttribute(android.R.attr.textColorTertiary, typedValue,
						true);
		return typedValue.data;
	}

	public static boolean isTertiaryTextGrey900(Context context) {
		TypedValue typedValue = new TypedValue();
		TypedArray array = context.obtainStyledAttributes(typedValue.data,
				new int[]{android.R.attr.textColorTertiary});
		// Reads the resource id behind the attribute, not its colour, so the result is true only
		// when the attribute points at the grey_900 resource itself; an absent attribute gives 0,
		// which returns false.
		int textColorTertiaryId = array.getResourceId(0, 0);
		array.recycle();
		return textColorTertiaryId == R.color.grey_900;
	}

	public static int getNavigationBarColor(Context context) {
		int navigationBarColor;
		TypedValue typedValue = new TypedValue();
		// The navigationBarColor attribute exists only from API 21, so older devices get the black
		// colour resource instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			context.getTheme()
					.resolveAttribute(android.R.attr.navigationBarColor,
							typedValue, true);
			navigationBarColor = typedValue.data;
		}
		else {
			navigationBarColor = android.support.v4.content.ContextCompat.getColor(context, R.color.black);
		}
		return navigationBarColor;
	}

	public static int getProgressBackgroundColor(Context context) {
		TypedValue typedValue = new TypedValue();
		// The refresh circle is a floating surface, so it takes the theme's floating background.
		context.getTheme()
				.resolveAttribute(R.attr.colorBackgroundFloating, typedValue, true);
		return typedValue.data;
	}

	public static int getSnackbarBackgroundColor(Context context) {
		// Snackbars take the navigation bar colour, as ProfileFragment's do.
		return getNavigationBarColor(context);
	}
}

package net.talnevik.soundtrackofpes2018;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours read from the theme: the toolbar style that the theme's toolbar_theme names gives the
 * controls their text colour and, blended with it, the dimmed colour of what is off.
 */
final class ThemeUtils {
	/**
	 * Sorted, as obtainStyledAttributes needs: index 0 is the text colour, 1 the background.
	 */
	private static final int[] TOOLBAR_ATTRS = { android.R.attr.textColorPrimary, android.R.attr.background };

	private ThemeUtils() {
	}

	/**
	 * The resource a theme attribute points at, or 0.
	 */
	static int resolveThemeRes(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	static TypedArray obtainStyle(Context context, int styleId) {
		return context.obtainStyledAttributes(styleId, TOOLBAR_ATTRS);
	}

	/**
	 * The style's text colour, -1 when it has none.
	 */
	static int readToolbarColor(TypedArray style) {
		int color = style.getColor(0, -1);
		style.recycle();
		return color;
	}

	/**
	 * Halfway between the style's background and the colour.
	 */
	static int blendColor(TypedArray style, int color) {
		int background = style.getColor(1, color);
		style.recycle();
		return Color.argb((Color.alpha(background) + Color.alpha(color)) / 2,
				(Color.red(background) + Color.red(color)) / 2,
				(Color.green(background) + Color.green(color)) / 2,
				(Color.blue(background) + Color.blue(color)) / 2);
	}

	static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		return value.data;
	}
}

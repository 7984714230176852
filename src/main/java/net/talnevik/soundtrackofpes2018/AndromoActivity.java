package net.talnevik.soundtrackofpes2018;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

import java.util.Arrays;

/**
 * Base of the app's screens: the subclass gives its layout, and a screen with a toolbar gets it
 * as its action bar, with its colours handed back once the screen is built.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();

		if (isToolbarEnabled()) {
			Toolbar toolbar = findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());

				int styleId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
				if (styleId != 0) {
					TypedArray style = ThemeUtils.obtainStyle(this, styleId);
					final int bgColor = style.getColor(1, -1);
					final int fgColor = ThemeUtils.readToolbarColor(style);
					// Posted, so the subclass has built its views when it hears of the colours.
					toolbar.post(new Runnable() {
						@Override
						public void run() {
							onToolbarSwatchReady(bgColor, fgColor);
						}
					});
				}
			}
		}
	}

	protected void setToolbarTitle(int resId) {
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(resId);
		} else {
			setTitle(resId);
		}
	}

	/**
	 * Finishes a subclass's menu once it has inflated its own items into it.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
		return super.onCreateOptionsMenu(menu);
	}

	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract void onToolbarSwatchReady(int bgColor, int fgColor);

	/**
	 * Tells whether a screen has a parent to go up to: one of its parent classes that is not
	 * itself.
	 */
	static class ParentChecker {
		boolean isReachable(Context context, String style) {
			if (context instanceof AndromoActivity) {
				AndromoActivity activity = (AndromoActivity) context;
				String own = activity.getClass().getName();
				for (String name : Arrays.asList(activity.getParentClassNamesArray())) {
					if (!own.equals(activity.getPackageName() + "." + name)) {
						return true;
					}
				}
			}
			return false;
		}
	}
}

package com.mivorio.dev547329.app517555;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of every screen. onCreate sets the screen's content through the setContentView() hook and
 * shows Up on the theme's action bar when the screen is reachable from Activity000.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/**
	 * Tells whether a screen is one of those Activity000 leads to (its getParentClassNamesArray).
	 */
	public static class ParentChecker {
		public boolean checkParent(Activity activity, String flavour) {
			if (!(activity instanceof MivorioActivity))
				return false;
			String[] classNames = ((MivorioActivity)activity).getParentClassNamesArray();
			return classNames != null && Arrays.asList(classNames).contains(activity.getClass().getName());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null && isToolbarEnabled())
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
	}

	/**
	 * The action bar takes the theme's colorPrimary, which is handed to the screen once it is
	 * built. The delayed ad load follows.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(ThemeUtil.resolveColor(this, R.attr.colorPrimary), -1);
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public final void run() {
				if (!isFinishing())
					onDelayedAdLoad();
			}
		});
	}

	/**
	 * Sets the screen's content view.
	 */
	protected abstract void setContentView();

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			Intent intent = new Intent(this, Activity000.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * color is the action bar colour and accent the accent to use; -1 means none.
	 */
	protected void onToolbarSwatchReady(int color, int accent) {
	}

	public void onDelayedAdLoad() {
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}
}

/*
 * Launcher-style record of an app's title, start intent and icon. setActivity builds a
 * MAIN/LAUNCHER intent that targets one component with the given flags.
 */
package com.zenroren.appmanager;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;

class ApplicationInfo {
	/**
	 * The name of the application.
	 */
	CharSequence title;

	/**
	 * The intent used to start the application.
	 */
	Intent intent;

	/**
	 * The application icon.
	 */
	Drawable icon;
	boolean filtered;

	final void setActivity(ComponentName className, int launchFlags) {
		intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(className);
		intent.setFlags(launchFlags);
	}

	/**
	 * Equality compares only the title and the component's class name, so icon and flags are
	 * ignored. Both objects need a non-null title and an intent set by setActivity, or this
	 * throws.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof ApplicationInfo))
			return false;

		ApplicationInfo that = (ApplicationInfo) o;
		if (title.equals(that.title)
				&& intent.getComponent().getClassName().equals(
						that.intent.getComponent().getClassName())) {
			return true;
		}
		return false;
	}

	/**
	 * Computes 31 * title hash + class-name hash, using the same two fields as equals.
	 */
	@Override
	public int hashCode() {
		int result;
		result = (title != null ? title.hashCode() : 0);
		final String name = intent.getComponent().getClassName();
		result = 31 * result + (name != null ? name.hashCode() : 0);
		return result;
	}
}

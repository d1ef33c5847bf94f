/*
 * Builds the help and about texts from string resources, with a blank line between the parts, and
 * shows each one with its title through MyTextView.ShowMsg; the about text ends with the app
 * version.
 */
package com.qualarix;

import android.content.Context;

/**
 * Help and about texts, shown on the MyTextView page.
 */
public class AboutUs {
	public static void showHelp(Context context) {
		MyTextView.ShowMsg(context, context.getString(R.string.help_title),
				context.getString(R.string.help_context) + "\n\n" + context.getString(R.string.help_homeurl));
	}

	public static void showAbout(Context context) {
		MyTextView.ShowMsg(context, context.getString(R.string.about_title),
				context.getString(R.string.about_context) + "\n\n版本: " + context.getString(R.string.app_ver));
	}
}

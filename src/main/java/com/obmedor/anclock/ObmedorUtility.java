/*
 * Builds a report URL for the vendor host from the app's package name, its version code and a
 * caller-given type, URL-encoding the name and the type.
 */
package com.obmedor.anclock;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

public class ObmedorUtility {

	/**
	 * The report URL on the vendor host, naming this package, its version code and the type.
	 */
	public static String MakeUrl(Context ctx, String type) {
		// Stays 0 when the package lookup throws, so a URL is still returned.
		int version = 0;
		try {
			version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return "http://update.vendor.example/report?package=" + Uri.encode(ctx.getPackageName())
				+ "&version=" + version + "&type=" + Uri.encode(type);
	}
}

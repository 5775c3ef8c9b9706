/*
 * Groups independent, stateless helpers. No method shares state with another, and each can be
 * called on its own. Those taking a Context use it only to read resources, package info or system
 * services, and the dialog helper also needs it to show a window.
 */
package com.melvarex.utils;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;

import com.melvarex.los.R;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Static helpers: hashing, app version, dp conversion, text fitting and network state.
 */
public class Utils {

	/**
	 * Package of the system download provider, used to build the package: URI of its settings
	 * page.
	 */
	private static final String DOWNLOAD_MANAGER_PACKAGE_NAME = "com.android.providers.downloads";

	/**
	 * MD5 of the UTF-8 bytes as 32 lower-case hex characters. A null string is hashed as "".
	 * The result is also used as a folder name, so it must stay stable.
	 */
	public static String md5(String string) {
		// Null is mapped to "", so null and empty input give the same hash.
		if (string == null) {
			string = "";
		}
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			// Fixing UTF-8 makes the bytes independent of the platform's default charset, so the
			// hash is the same on every device.
			byte[] digest = messageDigest.digest(string.getBytes("UTF-8"));
			StringBuilder hexString = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff turns the signed byte into an int in 0..255, so every byte prints as
				// exactly two hex digits; for example, byte -1 prints as ff. The 16 digest bytes
				// give 32 characters.
				hexString.append(String.format("%02x", b & 0xff));
			}
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			// Both checked exceptions are rethrown unchecked. Every Java platform is required to
			// provide MD5 and UTF-8, so these branches are not expected to run.
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The versionName of this package, or "" when it cannot be read.
	 */
	public static String getAppVersionNameFromManifest(Context context) {
		String versionName = "";
		try {
			// Flag 0 asks for no extra package details; only versionName is read.
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// On failure the "" set above is returned.
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * context must be an Activity. "Yes" opens the system details page of the download manager,
	 * where the user can enable it again.
	 */
	public static void showDownloadManagerActivationPopup(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(context.getString(R.string.activate_download_manager));
		builder.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Targets the system app-details screen for the package named in the URI below.
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.setData(Uri.parse("package:" + DOWNLOAD_MANAGER_PACKAGE_NAME));
				try {
					// If no activity handles the intent, the failure is only printed, and the
					// dialog closes as after any button press.
					context.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		});
		builder.setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Rounded to the nearest pixel.
	 */
	public static int convertDpIntoItsEquivalentPx(Context context, int dp) {
		// applyDimension multiplies dp by the display density. For example, 10 dp at density 1.5
		// gives 15.0, and at density 1.33 gives 13.3, which rounds to 13.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics()));
	}

	/**
	 * Largest text size in px, at least 1, at which text wrapped to width fits in height. The
	 * given paint is not changed. When width or height is not positive yet (before layout), the
	 * paint's current size is returned.
	 */
	public static float minimalTextSizeForTextView(int width, int height, TextPaint textPaint, CharSequence text) {
		if (width <= 0 || height <= 0) {
			return textPaint.getTextSize();
		}
		// The copy receives each trial size, so the caller's paint is never changed.
		TextPaint testPaint = new TextPaint(textPaint);
		// Binary search on whole pixel sizes: low always fits (or is the minimum), high is the
		// largest size still untested.
		int low = 1;
		// The box height is taken as the largest candidate size.
		int high = height;
		while (low < high) {
			// Rounding the midpoint up guarantees progress when low is high - 1. For example, low
			// 10 and high 11 tests 11; then either low becomes 11 or high becomes 10, and the loop
			// ends.
			int middle = (low + high + 1) / 2;
			testPaint.setTextSize(middle);
			// Wraps at width with line spacing 1.0 and no extra spacing, and includes the font
			// padding, so getHeight is the full height the text would take.
			StaticLayout layout = new StaticLayout(text, testPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
			if (layout.getHeight() <= height) {
				low = middle;
			} else {
				high = middle - 1;
			}
		}
		// If not even size 1 fits, 1 is still returned.
		return low;
	}

	/**
	 * Called on the UI thread, so it only asks ConnectivityManager and sends nothing.
	 */
	public static boolean isNetworkReachable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service is treated as no network.
		if (connectivityManager == null) {
			return false;
		}
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// A network that exists but is not connected yet counts as unreachable.
		return networkInfo != null && networkInfo.isConnected();
	}
}

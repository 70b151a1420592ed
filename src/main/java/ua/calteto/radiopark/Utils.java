/*
 * Static helpers for screen height and for shortening stream URLs.
 */
package ua.calteto.radiopark;

import android.content.Context;
import android.util.DisplayMetrics;

public class Utils {
	public static int getScreenHeightPixels(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.heightPixels;
	}

	public static String getClearedUrl(String url) {
		if (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		return url.startsWith("http://www.") ? url.substring("http://www.".length()) :
				url.startsWith("http://") ? url.substring("http://".length()) :
						url.startsWith("https://www.") ? url.substring("https://www.".length()) :
								url.startsWith("https://") ? url.substring("https://".length()) :
										null;
	}
}

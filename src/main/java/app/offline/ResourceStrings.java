/*
 * Appends a string resource to a builder and returns the builder's whole text.
 */
package app.offline;

import android.content.Context;

public final class ResourceStrings {
	public static String appendString(Context context, int resId, StringBuilder sb) {
		sb.append(context.getString(resId));
		return sb.toString();
	}
}

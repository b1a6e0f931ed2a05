package app.launch;

import android.content.Context;

import com.gigaadvance.mrdp.R;

import util.IsoFormatUtils;

/**
 * Picks the home activity: the leanback one on a television, the phone one elsewhere.
 */
public class LaunchHelper {
	public final Context context;

	public LaunchHelper(Context context) {
		this.context = context;
	}

	public Class<?> getHomeActivityClass() throws ClassNotFoundException {
		if (IsoFormatUtils.isTelevision(context)) {
			return Class.forName(context.getString(R.string.leanback_home_activity));
		}
		return Class.forName(context.getString(R.string.home_activity));
	}
}

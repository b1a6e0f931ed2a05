/*
 * Starts an update check when the USE_APP_UPDATE resource flag is on, building the checker through
 * reflection on a fixed constructor that takes a Context and an UpdateCallback. The callback shows
 * a force-update dialog or, if asked, a recommendation dialog. Except after a forced update, it
 * lets the caller continue through onUpdateSkipped. The return value only tells whether a check
 * was attempted.
 */
package app.update;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.gigaadvance.mrdp.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import jp.co.ixnerex.cencplayerlib.appupdate.checker.AppUpdateMain;

import androidx.fragment.app.FragmentActivity;

public class UpdateLauncher {

	public interface UpdateCompletionCallback {
		void onUpdateSkipped();
	}

	public static Constructor getUpdateMainConstructor() throws NoSuchMethodException {
		return AppUpdateMain.class.getConstructor(Context.class, UpdateChecker.UpdateCallback.class);
	}

	public static boolean launchUpdateCheck(final FragmentActivity activity, final UpdateCompletionCallback callback, final boolean recommend) {
		// With updates turned off, the caller continues at once and false is returned.
		if (!activity.getResources().getBoolean(R.bool.USE_APP_UPDATE)) {
			if (callback != null) {
				callback.onUpdateSkipped();
			}
			return false;
		}
		try {
			// The activity serves as the Context argument; the built class must subclass
			// UpdateChecker, or the cast fails.
			UpdateChecker updateChecker = (UpdateChecker) getUpdateMainConstructor().newInstance(activity, new UpdateChecker.UpdateCallback() {
				@Override
				public void onRecommendUpdate() {
					if (recommend) {
						FragmentManager fragmentManager = activity.getSupportFragmentManager();
						new UpdateDialogFragment.RecommendUpdateDialog().show(fragmentManager, "update_recommendation");
					}
					if (callback != null) {
						callback.onUpdateSkipped();
					}
				}

				@Override
				public void onForceUpdate() {
					FragmentManager fragmentManager = activity.getSupportFragmentManager();
					new UpdateDialogFragment.ForceUpdateDialog().show(fragmentManager, "force_update");
				}

				@Override
				public void onNoUpdate() {
					if (callback != null) {
						callback.onUpdateSkipped();
					}
				}
			});
			updateChecker.checkAndUpdate(activity);

		} catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
			e.printStackTrace();
		}
		return true;
	}

}

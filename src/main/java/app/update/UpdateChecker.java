/*
 * Decides whether an update is recommended, forced or not needed by comparing integer version
 * codes against the latest release, a minimum version and a list of revoked versions. It reports
 * the outcome through an UpdateCallback. A version name becomes a code by joining its third and
 * fourth dotted parts. A recommendation is reported only when the stored next-notice time has
 * passed or a version newer than the last recorded one appears; both values live in a
 * package-named preference file. Subclasses supply checkAndUpdate, and the dummy getters read
 * override values from preferences.
 */
package app.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.gigaadvance.mrdp.R;

import org.json.JSONArray;
import org.json.JSONException;

import storage.PreferenceStore;
import androidx.fragment.app.FragmentActivity;
import devoptions.PreferenceHelper;

public abstract class UpdateChecker{
	
	public interface UpdateCallback {
		public void onRecommendUpdate();
		public void onForceUpdate();
		public void onNoUpdate();
	}

	public Context context;
	public UpdateCallback callback;

	public abstract void checkAndUpdate(FragmentActivity activity);


	public enum CheckResult {
		None,
		UpdateAvailable,
		ForceUpdate
	}

	public UpdateChecker(Context context) {
		this.context = context;
	}

	public UpdateChecker(Context context, UpdateCallback callback) {
		this.context = context;
		this.callback = callback;
	}
	
	public int extractVersionCode(String versionName) {
		int versionCode = 0;
		String[] splitVersion = versionName.split("\\.");
		try {
			if (splitVersion.length < 4) {
				throw new IllegalArgumentException();
			}
			versionCode = Integer.parseInt(splitVersion[2] + splitVersion[3]);

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	public String getDummyLatestRelease(String defaultValue) {
		return PreferenceHelper.getString(context, context.getString(R.string.pref_key_dummy_latest_version), defaultValue);
	}

	public String getDummyMinimumVersion(String defaultValue) {
		return PreferenceHelper.getString(context, context.getString(R.string.pref_key_dummy_minimum_version), defaultValue);
	}

	public JSONArray getDummyRevokedArray(String defaultValue) {
		String jsonStr = PreferenceHelper.getString(context, context.getString(R.string.pref_key_dummy_revoked_versions), defaultValue);
		// Starts empty, so an unparseable string yields an empty array instead of an exception.
		JSONArray jsonArr = new JSONArray();
		try {
			jsonArr = new JSONArray(jsonStr);
		}catch (JSONException e) {
		}
		return jsonArr;
	}
	
	public PackageInfo getPackageInfo(Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			return pm.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// Returns null when the package cannot be found, so callers must check.
			return null;
		}
	}


	/**
	 * ForceUpdate when the latest version is newer and allowed but the installed one is not;
	 * UpdateAvailable when both are allowed; otherwise None. E.g. latest 345, installed 340,
	 * minimum 342: the installed version fails isMinimum, so the result is ForceUpdate.
	 */
	public CheckResult getStatus(int latestVersionCode, int installedVersionCode, int minimumVersionCode, JSONArray revokedArray) {
		CheckResult result = CheckResult.None;
		if (isANewerB(latestVersionCode, installedVersionCode)) {
			if (isAllowedVersion(latestVersionCode, minimumVersionCode, revokedArray)) {
				if (isAllowedVersion(installedVersionCode, minimumVersionCode, revokedArray)) {
					result = CheckResult.UpdateAvailable;
				} else {
					result = CheckResult.ForceUpdate;
				}
			}
		}
		return result;
	}

	public boolean isANewerB(int target, int compare) {
		return target > compare;
	}

	public boolean isAllowedVersion(int target, int minimumVersionCode, JSONArray revokedArray) {
		return !isRevoked(target, revokedArray) && isMinimum(target, minimumVersionCode);
	}

	public boolean isMinimum(int target, int minimumVersionCode) {
		return target >= minimumVersionCode;
	}

	/**
	 * Each entry is a version name converted by extractVersionCode, so an entry with fewer than
	 * four parts becomes 0 and matches a target of 0.
	 */
	public boolean isRevoked(int target, JSONArray revokedArray) {
		boolean isRevoked = false;
		try {
			for (int i = 0; i < revokedArray.length(); i++) {
				if (target == extractVersionCode(revokedArray.getString(i))) {
					isRevoked = true;
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return isRevoked;
	}

	public void kickCallback(CheckResult result) {
		kickCallback(result, null);
	}

	public void kickCallback(CheckResult result, Integer newVersion) {
		switch (result) {
			case ForceUpdate:
				if(callback != null)
					callback.onForceUpdate();
				break;
			case UpdateAvailable:
				// Short-circuit: once the notice time has passed, updatedLatestRelease is not
				// called, so the noticed version is not recorded on that path.
				if (nowIsTheTime(context) || updatedLatestRelease(context, newVersion))
					if(callback != null)
						callback.onRecommendUpdate();
				break;
			default:
				if(callback != null)
					callback.onNoUpdate();
		}
	}

	/**
	 * update通知を表示した直後にもう一回表示されないように`次回表示時刻`を調べる
	 * 現在日時が　次回表示時刻を過ぎていれば、リコメンドを表示する
	 *
	 * @return 次回表示時刻が過ぎていれば true
	 */
	public static boolean nowIsTheTime(Context context) {
		String prefName = context.getPackageName() + ".UPDATE_SUPPORT_PREF";
		Long nextTime = PreferenceStore.getValue(context,
				prefName,
				context.getString(R.string.pref_key_next_notice_for_update),
				0L);

		// The default of 0 makes the first check true.
		return nextTime < System.currentTimeMillis();
	}

	/**
	 * 現在のversionCodeと通知済みversionCodeを比較し、リコメンドは一回だけ出すようにする
	 * @return 通知済みバージョンより新しければ true
	 */
	public static boolean updatedLatestRelease(Context context, Integer newVersion) {
		// Without a version there is nothing to record or compare, so nothing counts as newer.
		if (newVersion == null) return false;
		String prefName = context.getPackageName() + ".UPDATE_SUPPORT_PREF";
		Integer noticedVersion = PreferenceStore.getValue(context,
				prefName,
				context.getString(R.string.pref_key_noticed_version),
				0);
		// The new version is recorded before the comparison. E.g. stored 0 and new 345 returns
		// true; a second call with 345 returns false.
		PreferenceStore.putValue(context,
				prefName,
				context.getString(R.string.pref_key_noticed_version),
				newVersion);

		return noticedVersion < newVersion;
	}
}

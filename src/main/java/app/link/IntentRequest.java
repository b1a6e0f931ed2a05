package app.link;

import android.app.Activity;
import android.content.Intent;

/**
 * A link "<package>:<kind>:<target>" taken apart: kind picks the route, target is what follows
 * the second colon, left as written. A part that is missing stays "".
 */
public class IntentRequest {
	public final Activity activity;
	public String kind = "";
	public String target = "";

	public IntentRequest(Activity activity, Intent intent) {
		this.activity = activity;
		String data = intent.getDataString();
		if (data != null) {
			String[] parts = data.split(":", 3);
			if (parts.length > 1) {
				kind = parts[1];
			}
			if (parts.length > 2) {
				target = parts[2];
			}
		}
	}
}

/*
 * Keeps two stored install flags in step with the device's packages. On a package-added or
 * package-removed broadcast, it compares the intent's data URI with two fixed package names and
 * writes true or false through PrefUtils.
 */
package orz.kassy.latlonglabviewer.ace;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import orz.kassy.latlonglabviewer.utils.PrefUtils;

public class AcePackageReceiver extends BroadcastReceiver {
	private static final String TAG = "Receiver";

	public static final String ACE_PACKAGE_NAME = "com.eaglesakura.andriders";
	public static final String ANDRIDERS_GROUP_PACKAGE_NAME = "orz.kassy.andridersgroup";
	public static final String PACKAGE_PREFIX = "package:";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "intent : " + intent.getAction());
		// The data is a URI of the form "package:" plus the package name. Any action other than
		// added or removed falls through both branches and changes nothing.
		String data = intent.getData().toString();

		// アプリ情報の更新
		if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
			Log.i(TAG, "added : " + intent.getData().toString());
			if (data != null) {
				// Matching is by string prefix on "package:" plus the name. For example,
				// "package:com.eaglesakura.andriders" sets this flag to true on install and to
				// false on removal.
				if (data.startsWith(PACKAGE_PREFIX + ACE_PACKAGE_NAME)) {
					PrefUtils.savePrefAceInstalled(context, true);
				}
				if(data.startsWith(PACKAGE_PREFIX + ANDRIDERS_GROUP_PACKAGE_NAME)){
					PrefUtils.savePrefAndridersGroupInstalled(context, true);
				}
			}
		} else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
			Log.i(TAG, "removed : " + intent.getData().toString());
			if (data != null) {
				if (data.startsWith(PACKAGE_PREFIX + ACE_PACKAGE_NAME)) {
					PrefUtils.savePrefAceInstalled(context, false);
				}
				if(data.startsWith(PACKAGE_PREFIX + ANDRIDERS_GROUP_PACKAGE_NAME)){
					PrefUtils.savePrefAndridersGroupInstalled(context, false);
				}
			}
		}
	}
}

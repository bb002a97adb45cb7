/*
 * Persists the pending reconnection reason in private SharedPreferences so it outlives the
 * process; null means no reason is pending.
 */
package unified.vpn.sdk;

import android.content.*;

public class ReconnectionPrefs {
    final SharedPreferences prefs;

    public ReconnectionPrefs(Context context) {
	prefs = context.getSharedPreferences("reconnection", Context.MODE_PRIVATE);
    }

    public String getPendingReason() {
	return prefs.getString("reason", null);
    }

    public void setPendingReason(String reason) {
	// commit writes synchronously, and storing null removes the key, so getPendingReason then
	// returns null.
	prefs.edit().putString("reason", reason).commit();
    }
}

package unified.vpn.sdk;

import android.content.*;

public class ReconnectionPrefs {
    static final String KEY_REASON = "pending_reconnect_reason";
    final SharedPreferences prefs;

    public ReconnectionPrefs(Context context) {
	prefs = context.getSharedPreferences("reconnection_prefs", Context.MODE_PRIVATE);
    }

    public String getPendingReason() {
	return prefs.getString(KEY_REASON, null);
    }

    public void setPendingReason(String reason) {
	prefs.edit().putString(KEY_REASON, reason).commit();
    }
}

/*
 * Pluggable loader of connection credentials, named in the app's meta-data; isPreload marks
 * background loads made before a connect.
 */
package unified.vpn.sdk;

import android.os.*;

public interface CredentialsSource {
    VpnServiceCredentials load(String virtualLocation, String transportId,
			       ConnectionAttemptId connectionAttemptId, AppPolicy appPolicy, Bundle extra,
			       boolean isPreload) throws Exception;
}

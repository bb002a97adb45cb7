/*
 * Result of a credential load: tracking data, app policy, transport config and a domain map. It is
 * passed to the transport and can be sent between processes in a Parcel.
 */
package unified.vpn.sdk;

import android.os.*;

import java.util.*;

public class VpnServiceCredentials extends ValueParcelable {
    public final Bundle trackingData;
    public final AppPolicy appPolicy;
    public final Bundle config;
    final Map<String, String> domainMap;

    public VpnServiceCredentials(Bundle trackingData, AppPolicy appPolicy, Bundle config,
				 Map<String, String> domainMap) {
	this.trackingData = trackingData;
	this.appPolicy = appPolicy;
	this.config = config;
	this.domainMap = domainMap;
    }

    public Map<String, String> getDomainMap() {
	return domainMap;
    }

    /**
     * Parcel order is tracking bundle, app policy, config bundle, domain map, the same order
     * writeToParcel uses. readHashMap with a null loader handles the String keys and values, and
     * the map always comes back as a HashMap, even when a singleton map was written.
     */
    public static final Creator<VpnServiceCredentials> CREATOR = creator(in -> new VpnServiceCredentials(
	    in.readBundle(), AppPolicy.CREATOR.createFromParcel(in), in.readBundle(), in.readHashMap(null)),
	    VpnServiceCredentials[]::new);

    public void writeToParcel(Parcel dest, int flags) {
	dest.writeBundle(trackingData);
	appPolicy.writeToParcel(dest, flags);
	dest.writeBundle(config);
	dest.writeMap(domainMap);
    }
}

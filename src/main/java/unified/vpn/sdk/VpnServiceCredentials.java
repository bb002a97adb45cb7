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

    public static final Creator<VpnServiceCredentials> CREATOR = creator(in -> {
	ClassLoader loader = VpnServiceCredentials.class.getClassLoader();
	Bundle trackingData = in.readBundle(loader);
	AppPolicy appPolicy = AppPolicy.CREATOR.createFromParcel(in);
	Bundle config = in.readBundle(loader);
	Map<String, String> domainMap = new HashMap<>();
	in.readMap(domainMap, loader);
	return new VpnServiceCredentials(trackingData, appPolicy, config, domainMap);
    }, VpnServiceCredentials[]::new);

    public void writeToParcel(Parcel dest, int flags) {
	dest.writeBundle(trackingData);
	appPolicy.writeToParcel(dest, flags);
	dest.writeBundle(config);
	dest.writeMap(domainMap);
    }
}

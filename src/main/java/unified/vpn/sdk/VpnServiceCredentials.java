package unified.vpn.sdk;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class VpnServiceCredentials implements Parcelable {
    public final Bundle trackingData;
    public final AppPolicy appPolicy;
    public final Bundle config;
    private final Map<String, String> domainMap;

    public VpnServiceCredentials(Bundle trackingData, AppPolicy appPolicy,
				 Bundle config, Map<String, String> domainMap) {
	this.trackingData = trackingData;
	this.appPolicy = appPolicy;
	this.config = config;
	this.domainMap = domainMap;
    }

    public Map<String, String> getDomainMap() {
	return domainMap;
    }

    public static final Creator<VpnServiceCredentials> CREATOR = new Creator<VpnServiceCredentials>() {
	@Override
	public VpnServiceCredentials createFromParcel(Parcel in) {
	    Bundle trackingData = in.readBundle(getClass().getClassLoader());
	    AppPolicy appPolicy = AppPolicy.CREATOR.createFromParcel(in);
	    Bundle config = in.readBundle(getClass().getClassLoader());
	    Map<String, String> domainMap = new HashMap<>();
	    in.readMap(domainMap, getClass().getClassLoader());
	    return new VpnServiceCredentials(trackingData, appPolicy, config, domainMap);
	}

	@Override
	public VpnServiceCredentials[] newArray(int size) {
	    return new VpnServiceCredentials[size];
	}
    };

    @Override
    public int describeContents() {
	return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
	dest.writeBundle(trackingData);
	appPolicy.writeToParcel(dest, flags);
	dest.writeBundle(config);
	dest.writeMap(domainMap);
    }
}

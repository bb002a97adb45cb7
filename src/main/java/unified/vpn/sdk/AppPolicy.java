package unified.vpn.sdk;

import android.os.*;

import java.util.*;

public class AppPolicy implements Parcelable {
    private final int policy;
    private final List<String> appList;

    public AppPolicy(int policy, List<String> appList) {
	this.policy = policy;
	this.appList = appList;
    }

    public int getPolicy() {
	return policy;
    }

    public List<String> getAppList() {
	return appList;
    }

    public static final Creator<AppPolicy> CREATOR = new Creator<AppPolicy>() {
	public AppPolicy createFromParcel(Parcel in) {
	    return new AppPolicy(in.readInt(), in.createStringArrayList());
	}

	public AppPolicy[] newArray(int size) {
	    return new AppPolicy[size];
	}
    };

    public int describeContents() {
	return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
	dest.writeInt(policy);
	dest.writeStringList(appList);
    }
}

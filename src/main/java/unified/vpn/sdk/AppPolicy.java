/*
 * Parcelable pair of an integer policy and a list of package names, applied to the tunnel builder
 * to select which apps it covers.
 */
package unified.vpn.sdk;

import android.os.*;

import java.util.*;

public class AppPolicy extends ValueParcelable {
    final int policy;
    final List<String> appList;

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

    /**
     * Reads fields in the same order writeToParcel writes them, the int first and then the list.
     * Changing one order without the other corrupts every instance that crosses a binder.
     */
    public static final Creator<AppPolicy> CREATOR =
	    creator(in -> new AppPolicy(in.readInt(), in.createStringArrayList()), AppPolicy[]::new);

    public void writeToParcel(Parcel dest, int flags) {
	dest.writeInt(policy);
	dest.writeStringList(appList);
    }
}

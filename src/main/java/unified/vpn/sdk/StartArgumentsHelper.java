/*
 * Keeps the last VpnStartArguments in private shared preferences as Base64 text of a marshalled
 * Parcel and reads them back on the bolts background executor.
 */
package unified.vpn.sdk;

import android.content.*;
import android.os.*;
import android.util.*;

import bolts.*;

class StartArgumentsHelper {
    final SharedPreferences prefs;

    StartArgumentsHelper(Context context) {
	prefs = context.getSharedPreferences("start_arguments", Context.MODE_PRIVATE);
    }

    void saveStartArguments(VpnStartArguments arguments) {
	Parcel parcel = Parcel.obtain();
	// The write order here (location, reason, app policy, extra) must match the read order in
	// loadStartArgumentsTask.
	parcel.writeString(arguments.virtualLocation);
	parcel.writeString(arguments.reason);
	arguments.appPolicy.writeToParcel(parcel, 0);
	parcel.writeBundle(arguments.extra);
	// commit writes synchronously, so the value is stored before start goes on.
	prefs.edit().putString("arguments", Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP)).commit();
	parcel.recycle();
    }

    Task<VpnStartArguments> loadStartArgumentsTask() {
	return Task.call(() -> {
	    String saved = prefs.getString("arguments", null);
	    // Nothing saved yet gives a task result of null, not an error.
	    if (saved == null) {
		return null;
	    }
	    byte[] bytes = Base64.decode(saved, Base64.NO_WRAP);
	    Parcel parcel = Parcel.obtain();
	    parcel.unmarshall(bytes, 0, bytes.length);
	    // unmarshall leaves the position at the end of the data, so it must be reset before
	    // reading.
	    parcel.setDataPosition(0);
	    VpnStartArguments arguments = new VpnStartArguments(parcel.readString(), parcel.readString(),
		    AppPolicy.CREATOR.createFromParcel(parcel), parcel.readBundle());
	    parcel.recycle();
	    return arguments;
	}, Task.BACKGROUND_EXECUTOR);
    }
}

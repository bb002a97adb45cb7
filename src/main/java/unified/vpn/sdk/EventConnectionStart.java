/*
 * Holds a connection-start event's fields and the time it was built, which later sets the end
 * event's duration.
 */
package unified.vpn.sdk;

import android.os.*;

public class EventConnectionStart {
    public final Bundle params;
    public final long time = System.currentTimeMillis();

    EventConnectionStart(Bundle params) {
	this.params = params;
    }
}

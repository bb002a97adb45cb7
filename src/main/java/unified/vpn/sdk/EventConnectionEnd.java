/*
 * Holds the bundle of fields for a connection-end event.
 */
package unified.vpn.sdk;

import android.os.*;

public class EventConnectionEnd {
    public final Bundle params;

    EventConnectionEnd(Bundle params) {
	this.params = params;
    }
}

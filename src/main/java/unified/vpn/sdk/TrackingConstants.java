/*
 * Holds GprReason, a source-only marker for reason string parameters.
 */
package unified.vpn.sdk;

import java.lang.annotation.*;

public class TrackingConstants {

    @Retention(RetentionPolicy.SOURCE)
    public @interface GprReason {
    }
}

package unified.vpn.sdk;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class TrackingConstants {

    @Retention(RetentionPolicy.SOURCE)
    public @interface GprReason {
    }
}

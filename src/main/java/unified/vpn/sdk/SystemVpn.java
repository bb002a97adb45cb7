package unified.vpn.sdk;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Queries the system VPN: a prepare intent that may be null, and compat checks for always-on and
 * lockdown modes.
 */
public interface SystemVpn {

    @Nullable
    Intent prepareIntent(@NonNull Context context);

    boolean isAlwaysOnCompat();

    boolean isLockdownEnabledCompat();
}

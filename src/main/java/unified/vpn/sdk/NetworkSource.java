package unified.vpn.sdk;

import android.net.Network;

import androidx.annotation.Nullable;

public interface NetworkSource {
    @Nullable Network getNetwork();
}

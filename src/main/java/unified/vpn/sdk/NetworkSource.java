package unified.vpn.sdk;

import android.net.*;

import androidx.annotation.*;

public interface NetworkSource {
    @Nullable Network getNetwork();
}

package unified.vpn.sdk;

import android.os.*;

import androidx.annotation.*;

public interface VpnTunFactory {
    VpnTunParams createVpnTunParams(VpnServiceCredentials credentials);

    @Nullable ParcelFileDescriptor establish(VpnTunParams params) throws VpnException;
}

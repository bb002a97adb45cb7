package unified.vpn.sdk;

import android.os.ParcelFileDescriptor;

import androidx.annotation.Nullable;

public interface VpnTunFactory {
    VpnTunParams createVpnTunParams(VpnServiceCredentials credentials);

    @Nullable ParcelFileDescriptor establish(VpnTunParams params) throws VpnException;
}

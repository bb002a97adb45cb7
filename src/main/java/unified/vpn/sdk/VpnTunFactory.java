/*
 * Turns credentials into tunnel builder parameters and then establishes the tunnel descriptor from
 * them.
 */
package unified.vpn.sdk;

import android.os.*;

public interface VpnTunFactory {
    VpnTunParams createVpnTunParams(VpnServiceCredentials credentials);

    ParcelFileDescriptor establish(VpnTunParams params) throws VpnException;
}

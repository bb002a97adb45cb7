/*
 * Transport error that ServiceControl turns into a full stop rather than a reconnect.
 */
package unified.vpn.sdk;

public class VpnPermissionRevokedException extends VpnException {

    public VpnPermissionRevokedException() {
	super("vpn_permission_revoked");
    }
}

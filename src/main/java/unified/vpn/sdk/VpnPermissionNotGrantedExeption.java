/*
 * Thrown when the user refuses the VPN consent dialog.
 */
package unified.vpn.sdk;

public class VpnPermissionNotGrantedExeption extends VpnException {

    public VpnPermissionNotGrantedExeption() {
	super("vpn_permission_not_granted");
    }
}

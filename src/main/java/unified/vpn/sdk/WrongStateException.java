/*
 * Thrown for a call made in a VPN state that doesn't allow it.
 */
package unified.vpn.sdk;

public class WrongStateException extends VpnException {

    public WrongStateException(String message) {
	super(message);
    }
}

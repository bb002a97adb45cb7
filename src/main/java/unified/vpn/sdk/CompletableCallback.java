/*
 * Two-outcome callback for asynchronous VPN operations; EMPTY discards both outcomes for callers
 * that need no result.
 */
package unified.vpn.sdk;

public interface CompletableCallback {
    CompletableCallback EMPTY = new CompletableCallback() {
	public void complete() {
	}

	public void error(VpnException e) {
	}
    };

    void complete();

    void error(VpnException e);
}

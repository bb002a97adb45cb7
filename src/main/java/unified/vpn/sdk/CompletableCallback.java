package unified.vpn.sdk;

public interface CompletableCallback {
    CompletableCallback EMPTY = new CompletableCallback() {
	@Override
	public void complete() {
	}

	@Override
	public void error(VpnException e) {
	}
    };

    void complete();

    void error(VpnException e);
}

/*
 * Names a VpnException by its message ("null" when it has none) and any other exception by its
 * simple class name.
 */
package unified.vpn.sdk;

public class ReportingExceptionHandlerImpl implements ReportingExceptionHandler {

    public String errorName(Exception e) {
	return e instanceof VpnException ? String.valueOf(e.getMessage()) : e.getClass().getSimpleName();
    }
}

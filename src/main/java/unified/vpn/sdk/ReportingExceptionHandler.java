/*
 * Maps an exception to a short error name string.
 */
package unified.vpn.sdk;

public interface ReportingExceptionHandler {
    String errorName(Exception e);
}

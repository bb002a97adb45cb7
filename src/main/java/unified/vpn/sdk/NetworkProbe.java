/*
 * One diagnostic check that reports its finding as a string, collected by NetworkFullProbe.
 */
package unified.vpn.sdk;

public interface NetworkProbe {
    String probe();
}

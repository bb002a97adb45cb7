/*
 * Holds the pluggable parts a VPN service is built from: transport factory, captive portal
 * checker, reconnect settings and network probe factory. It only keeps the references it is given;
 * nothing is checked for null.
 */
package unified.vpn.sdk;

public class VpnServiceConfigConcrete {
    public final TransportFactory transportFactory;
    public final CaptivePortalChecker captivePortalChecker;
    public final ReconnectSettings reconnectSettings;
    public final NetworkProbeFactory networkProbeFactory;

    public VpnServiceConfigConcrete(TransportFactory transportFactory,
				    CaptivePortalChecker captivePortalChecker,
				    ReconnectSettings reconnectSettings,
				    NetworkProbeFactory networkProbeFactory) {
	this.transportFactory = transportFactory;
	this.captivePortalChecker = captivePortalChecker;
	this.reconnectSettings = reconnectSettings;
	this.networkProbeFactory = networkProbeFactory;
    }
}

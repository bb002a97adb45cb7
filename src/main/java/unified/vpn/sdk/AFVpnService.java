/*
 * Android VPN service that hosts the SDK. onCreate reads the app manifest's meta-data to build the
 * transport factory and reconnect settings, then hands almost every lifecycle call, binder request
 * and tunnel request to one UnifiedVpn instance. The service itself fills several interface roles
 * for that instance: socket protection, foreground notifications, permission checks and tun
 * building. onCreate must run before any other callback, since they all go through unifiedVpn.
 */
package unified.vpn.sdk;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.net.*;
import android.os.*;

import java.net.*;
import java.util.concurrent.*;

public class AFVpnService extends VpnService
	implements VpnRouter, VpnTunFactory, UnifiedForeground, SystemVpn, ReconnectVpnService {
    UnifiedVpn unifiedVpn;

    public void onCreate() {
	super.onCreate();
	ReconnectionPrefs reconnectionPrefs = new ReconnectionPrefs(this);
	// usePausedState defaults to true when the meta-data flag is absent, and the transport factory
	// class is named in meta-data and built reflectively.
	VpnServiceConfigConcrete config = new VpnServiceConfigConcrete(
		createFromMetaData(this, "unified.vpn.sdk.TransportFactory"), new DefaultCaptivePortalChecker(),
		new ReconnectSettings(metaData(this).getBoolean("unified.vpn.sdk.usePausedState", true)),
		new NetworkProbeFactory());
	// The final argument is true when a reconnection reason survived from an earlier run, so
	// UnifiedVpn starts knowing a reconnect is pending.
	unifiedVpn = new UnifiedVpn(this, Executors.newSingleThreadExecutor(),
		Executors.newSingleThreadScheduledExecutor(), this, this, this, this, new ServicePermissions(this),
		reconnectionPrefs, config, this, reconnectionPrefs.getPendingReason() != null);
    }

    private static Bundle metaData(Context context) {
	try {
	    return context.getPackageManager()
		    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
	} catch (PackageManager.NameNotFoundException e) {
	    throw new IllegalStateException(e);
	}
    }

    /**
     * Reads a class name from meta-data and calls that class's no-argument constructor. The cast
     * to T is unchecked, so a class of the wrong type fails only where the result is used.
     * Reflection failures become IllegalStateException.
     */
    static <T> T createFromMetaData(Context context, String key) {
	try {
	    return (T) Class.forName(metaData(context).getString(key)).getDeclaredConstructor().newInstance();
	} catch (ReflectiveOperationException e) {
	    throw new IllegalStateException(e);
	}
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
	unifiedVpn.onStartCommand(intent, flags, startId);
	// START_STICKY asks the system to recreate the service after it is killed, which is when the
	// saved reconnection reason matters.
	return START_STICKY;
    }

    public IBinder onBind(Intent intent) {
	// Binds for the platform's VPN interface go to VpnService, and any other action gets the SDK's
	// own control binder.
	return SERVICE_INTERFACE.equals(intent.getAction()) ? super.onBind(intent) : unifiedVpn.getBinder(intent);
    }

    public boolean onUnbind(Intent intent) {
	unifiedVpn.onUnbind(intent);
	return super.onUnbind(intent);
    }

    public void onRevoke() {
	unifiedVpn.onRevoke();
    }

    public void onDestroy() {
	unifiedVpn.onDestroy();
	super.onDestroy();
    }

    public boolean bypassSocket(int fd) {
	return protect(fd);
    }

    public boolean bypassSocket(Socket socket) {
	return protect(socket);
    }

    public void startForeground(Notification notification) {
	// Always uses notification id 1, so each call replaces the same notification.
	startForeground(1, notification);
    }

    public Intent prepareIntent(Context context) {
	return VpnService.prepare(context);
    }

    public boolean isAlwaysOnCompat() {
	// Always-on and lockdown queries exist only from API 29, so older devices report false.
	return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && isAlwaysOn();
    }

    public boolean isLockdownEnabledCompat() {
	return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && isLockdownEnabled();
    }

    public VpnTunParams createVpnTunParams(VpnServiceCredentials credentials) {
	Builder builder = new Builder();
	// The builder gets the allowed or disallowed app lists from the credentials' policy before it
	// is wrapped.
	unifiedVpn.applyAllowedOrDisallowedApps(credentials.appPolicy, builder);
	return new VpnTunParams(builder);
    }

    public ParcelFileDescriptor establish(VpnTunParams params) throws VpnException {
	return unifiedVpn.establish(params);
    }

    public boolean isVpnPermissionGranted() {
	// prepare returns null only when the user has already granted VPN consent to this app.
	return VpnService.prepare(this) == null;
    }
}

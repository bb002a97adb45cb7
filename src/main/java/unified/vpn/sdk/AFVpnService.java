package unified.vpn.sdk;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import androidx.annotation.Nullable;

import java.net.Socket;
import java.util.concurrent.Executors;

public class AFVpnService extends VpnService
	implements VpnRouter, VpnTunFactory, UnifiedForeground, SystemVpn, ReconnectVpnService {
    private static final int NOTIFICATION_ID = 1;
    UnifiedVpn unifiedVpn;

    @Override
    public void onCreate() {
	super.onCreate();
	ReconnectionPrefs reconnectionPrefs = new ReconnectionPrefs(this);
	VpnServiceConfigConcrete config = new VpnServiceConfigConcrete(
		createFromMetaData(this, "unified.vpn.sdk.TransportFactory"),
		new DefaultCaptivePortalChecker(),
		new ReconnectSettings(metaData(this).getBoolean("unified.vpn.sdk.usePausedState", true)),
		new NetworkProbeFactory());
	unifiedVpn = new UnifiedVpn(this, Executors.newSingleThreadExecutor(),
		Executors.newSingleThreadScheduledExecutor(), this, this, this, this, new ServicePermissions(this),
		reconnectionPrefs, config, this, reconnectionPrefs.getPendingReason() != null);
    }

    private static Bundle metaData(Context context) {
	try {
	    Bundle metaData = context.getPackageManager()
		    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
	    return metaData == null ? new Bundle() : metaData;
	} catch (PackageManager.NameNotFoundException e) {
	    throw new IllegalStateException(e);
	}
    }

    @SuppressWarnings("unchecked")
    static <T> T createFromMetaData(Context context, String key) {
	try {
	    return (T) Class.forName(metaData(context).getString(key)).getDeclaredConstructor().newInstance();
	} catch (ReflectiveOperationException | NullPointerException e) {
	    throw new IllegalStateException("No class for meta-data " + key, e);
	}
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
	unifiedVpn.onStartCommand(intent, flags, startId);
	return START_STICKY;
    }

    @Nullable @Override
    public IBinder onBind(Intent intent) {
	return SERVICE_INTERFACE.equals(intent.getAction()) ? super.onBind(intent) : unifiedVpn.getBinder(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
	unifiedVpn.onUnbind(intent);
	return super.onUnbind(intent);
    }

    @Override
    public void onRevoke() {
	unifiedVpn.onRevoke();
    }

    @Override
    public void onDestroy() {
	unifiedVpn.onDestroy();
	super.onDestroy();
    }

    @Override
    public boolean bypassSocket(int fd) {
	return protect(fd);
    }

    @Override
    public boolean bypassSocket(Socket socket) {
	return protect(socket);
    }

    @Override
    public void startForeground(Notification notification) {
	startForeground(NOTIFICATION_ID, notification);
    }

    @Nullable @Override
    public Intent prepareIntent(Context context) {
	return VpnService.prepare(context);
    }

    @Override
    public boolean isAlwaysOnCompat() {
	return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && isAlwaysOn();
    }

    @Override
    public boolean isLockdownEnabledCompat() {
	return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && isLockdownEnabled();
    }

    @Override
    public VpnTunParams createVpnTunParams(VpnServiceCredentials credentials) {
	Builder builder = new Builder();
	unifiedVpn.applyAllowedOrDisallowedApps(credentials.appPolicy, builder);
	return new VpnTunParams(builder);
    }

    @Nullable @Override
    public ParcelFileDescriptor establish(VpnTunParams params) throws VpnException {
	return unifiedVpn.establish(params);
    }

    @Override
    public boolean isVpnPermissionGranted() {
	return VpnService.prepare(this) == null;
    }
}

/*
 * Builds and wires the VPN service's collaborators in the constructor: router wrappers, the
 * transport, probes, a reporter, a reconnect service and a ServiceControl that owns start, stop
 * and config updates. Service lifecycle calls (start command, bind, revoke, destroy) arrive here,
 * and most client operations are passed on to serviceControl or vpnTransport. This class owns the
 * single tunnel file descriptor: establish opens or reuses it, and closeFileDescriptor releases
 * it, both on reconnect without kill switch and on revocation. Network changes while CONNECTED are
 * fed into transportErrorCollector, whose registered processor is serviceControl. stateHolder is
 * the shared state that the status getters read.
 */
package unified.vpn.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import bolts.CancellationToken;
import bolts.CancellationTokenSource;
import bolts.Task;
import com.anchorfree.toolkit.utils.ObjectHelper;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Acts as ServiceControl's listener, as the status source for connection reporting, and as the
 * action ReconnectService calls back into when a reconnect starts.
 */
public class UnifiedVpn implements
        ServiceControl.ControlListener,
        ConnectionEventsReporter.ConnectionStatusSource,
        ReconnectService.ReconnectAction {

    /**
     * Added with prefix length 30 to the tun params in establishVpnService before the tunnel is
     * established.
     */
    @NonNull
    private static final String FAKE_ADDRESS_IP = "10.1.1.1";
    @NonNull
    private final Context context;
    @NonNull
    public final Executor executor;
    @NonNull
    public final ScheduledExecutorService scheduledExecutor;
    @NonNull
    private final Logger logger = Logger.create("AFVpnService");
    @NonNull
    private final StartArgumentsHelper startArgumentsHelper;
    @NonNull
    private final ServiceNotification serviceNotification;
    @NonNull
    private final ServiceCredentials serviceCredentials;
    @NonNull
    private final StateHolder stateHolder;
    @NonNull
    private final ReconnectService reconnectService;
    /**
     * The one tunnel descriptor owned by this instance; null when no tunnel is open. Only
     * establish assigns a new one, and closeFileDescriptor closes it and sets it to null.
     */
    @Nullable
    private ParcelFileDescriptor fileDescriptor;
    @NonNull
    private final TransportErrorCollector transportErrorCollector;
    @NonNull
    private final IVpnControlService.Stub binder;
    @NonNull
    private final ConnectionSubscription connectivityChangeSubscription;
    @NonNull
    private final VpnTransport vpnTransport;
    @NonNull
    private final ServiceControl serviceControl;
    @NonNull
    private final VpnTunFactory vpnTunFactory;
    /**
     * Recomputed from the intent on every onStartCommand and cleared on revoke; reported as
     * "extra:always-on" in the connection status.
     */
    boolean isAlwaysOn;
    @NonNull
    final UnifiedVpnListener unifiedVpnListener;
    @NonNull
    final ReconnectVpnService reconnectVpnService;
    @NonNull
    final UnifiedForeground unifiedForeground;
    @NonNull
    final SystemVpn systemVpn;
    /**
     * Empty until setServerNameReported is called; reported as "extra:server-name" in the
     * connection status.
     */
    @NonNull
    String serverNameReported = "";
    /**
     * Pending reconnect restored from saved state at construction; run at most once, on the first
     * onStartCommand that is not an always-on start, then dropped.
     */
    @Nullable
    Runnable reconnectRunnable;

    /**
     * When serviceRestoring is true the state starts as PAUSED instead of IDLE, so a restored
     * service does not report itself idle.
     */
    UnifiedVpn(@NonNull Context context,
               @NonNull Executor executor,
               @NonNull ScheduledExecutorService scheduledExecutor,
               @NonNull VpnRouter vpnRouter,
               @NonNull ReconnectVpnService reconnectVpnService,
               @NonNull VpnTunFactory vpnTunFactory,
               @NonNull UnifiedForeground unifiedForeground,
               @NonNull ServicePermissions servicePermissions,
               @NonNull ReconnectionPrefs reconnectionPrefs,
               @NonNull VpnServiceConfigConcrete vpnServiceConfigConcrete,
               @NonNull SystemVpn systemVpn,
               boolean serviceRestoring) {

        this.context = context;
        this.executor = executor;
        this.scheduledExecutor = scheduledExecutor;
        startArgumentsHelper = new StartArgumentsHelper(context);
        serviceNotification = new ServiceNotification(context);
        this.systemVpn = systemVpn;
        this.reconnectVpnService = reconnectVpnService;
        this.vpnTunFactory = vpnTunFactory;
        this.unifiedForeground = unifiedForeground;

        transportErrorCollector = new TransportErrorCollector(scheduledExecutor);

        // Three separate wrappers around the same vpnRouter: this one for network probes, the next
        // for credentials and captive portal checks, and a third for the transport. The first two
        // are also handed to ServiceControl.
        ControllableVpnRouter probeVpnRouter = new ControllableVpnRouter(
                true,
                vpnRouter
        );
        ControllableVpnRouter cpVpnRouter = new ControllableVpnRouter(
                true,
                vpnRouter
        );
        serviceCredentials = new ServiceCredentials(
                context,
                cpVpnRouter,
                vpnServiceConfigConcrete.captivePortalChecker
        );
        stateHolder = new StateHolder(serviceRestoring ? VpnState.PAUSED : VpnState.IDLE);
        ClientNotifier clientNotifier = new ClientNotifier(logger, stateHolder);
        unifiedVpnListener = new UnifiedVpnListener(clientNotifier);

        binder = new IVpnControlServiceImpl(
                this,
                vpnRouter,
                unifiedVpnListener,
                new DelegatedScheduledExecutorService(scheduledExecutor, logger),
                logger
        );

        reconnectService = ReconnectService.create(
                context,
                reconnectVpnService,
                this,
                startArgumentsHelper,
                this.scheduledExecutor,
                vpnServiceConfigConcrete.reconnectSettings,
                reconnectionPrefs
        );
        ConnectionObserverFactory connectionObserverFactory =
                vpnServiceConfigConcrete.reconnectSettings.inflateConnectionObserverFactory();
        ConnectionObserver connectionObserver = connectionObserverFactory.create(
                context,
                scheduledExecutor
        );

        NetworkTypeSourceFactory networkTypeSourceFactory = new NetworkTypeSourceFactory(
                context,
                new ManagerProvider(context),
                connectionObserverFactory
        );
        NetworkTypeSource networkTypeSource =
                networkTypeSourceFactory.create(scheduledExecutor);

        // Kept so onDestroy can cancel it; network changes go to onNetworkChanged.
        connectivityChangeSubscription =
                connectionObserver.start("AFVpnService", this::onNetworkChanged);
        NetworkSource networkSource = NetworkSourceFactory.create(context);

        ControllableVpnRouter transportVpnRouter = new ControllableVpnRouter(true, vpnRouter);
        SocketProtector socketProtector = new SocketProtector(transportVpnRouter, networkSource);

        this.vpnTransport = vpnServiceConfigConcrete.transportFactory.create(
                context,
                socketProtector,
                transportVpnRouter,
                probeVpnRouter,
                networkTypeSource,
                vpnTunFactory,
                transportErrorCollector
        );
        logger.verbose("new vpn transport = %s", vpnTransport);

        NetworkFullProbe networkFullProbe = vpnServiceConfigConcrete.networkProbeFactory
                .createNetworkFullProbe(
                        context,
                        probeVpnRouter,
                        networkTypeSource);
        // Transport-specific probes join the full probe that ServiceReporter uses when reporting.
        networkFullProbe.addNetworkProbes(vpnTransport.getTransportSpecificProbes());

        ServiceReporter serviceReporter =
                new ServiceReporter(
                        stateHolder,
                        scheduledExecutor,
                        serviceCredentials,
                        new ReportingExceptionHandlerImpl(),
                        networkFullProbe,
                        networkTypeSource,
                        this);

        this.serviceControl = new ServiceControl(
                context,
                serviceCredentials,
                logger,
                stateHolder,
                transportErrorCollector,
                clientNotifier,
                serviceReporter,
                vpnTunFactory,
                this,
                startArgumentsHelper,
                servicePermissions,
                reconnectService,
                vpnTransport,
                executor,
                scheduledExecutor,
                probeVpnRouter,
                cpVpnRouter
        );

        // Registers serviceControl to receive transport errors, including the synthetic
        // "a_network" error raised in onNetworkChanged.
        transportErrorCollector.addProcessor(serviceControl);

        // Must run after serviceControl exists, because a reconnect that was scheduled before a
        // restart may move the state to PAUSED here.
        reconnectRunnable = reconnectService.restoreState();
        if (reconnectService.isReconnectionScheduled() && reconnectService.usePausedState()) {
            serviceControl.changeVpnState(VpnState.PAUSED, false);
        }
    }

    /**
     * An always-on start is recognised by the intent action being VpnService.SERVICE_INTERFACE. A
     * null intent counts as a normal start.
     */
    public void onStartCommand(@Nullable final Intent intent, int flags, int startId) {
        logger.verbose("onStartCommand %s", (intent != null ? intent.getAction() : ""));
        isAlwaysOn = intent != null &&
                VpnService.SERVICE_INTERFACE.equals(intent.getAction());
        if (isAlwaysOn) {
            logger.info("Start on VPN always on feature");
            performStartVpnAlwaysOn();
        } else if (reconnectRunnable != null) {
            executor.execute(reconnectRunnable);
            reconnectRunnable = null;
        }
    }

    /**
     * Runs on executor. Only in the CONNECTED state does a network change become an "a_network"
     * transport error; in any other state it is only logged.
     */
    private void onNetworkChanged(@NonNull ConnectionInfo connectionInfo) {
        executor.execute(() -> {
            logger.verbose("onNetworkChange network: %s, state: %s", connectionInfo, stateHolder.getState());
            if (stateHolder.getState() == VpnState.CONNECTED) {
                transportErrorCollector.process(VpnException.fromReason("a_network"), null);
            }
        });
    }

    public void start(@NonNull String virtualLocation,
                      @NonNull String reason,
                      boolean fromReconnect,
                      @NonNull AppPolicy appPolicy,
                      @NonNull Bundle extra,
                      @NonNull CompletableCallback callback) {
        serviceControl.start(virtualLocation, reason, fromReconnect, appPolicy, extra, callback);
    }

    /**
     * Only drops the foreground notification; the tunnel descriptor is left untouched.
     */
    @Override
    public void stopConnection() {
        unifiedForeground.stopForeground(true);
    }

    /**
     * An IOException from close is logged and not rethrown, and the field is nulled either way, so
     * a second call does nothing.
     */
    @Override
    public void closeFileDescriptor() {
        if (fileDescriptor != null) {
            logger.info("Vpn Tunnel FD is about to be closed.");
            try {
                fileDescriptor.close();
            } catch (IOException e) {
                logger.error(e);
            }
        }
        fileDescriptor = null;
    }

    /**
     * Combines the transport's status with the current connection attempt id and extras. This
     * instance's always-on flag is reported separately from the system's always-on and lockdown
     * settings.
     */
    @AnyThread
    @NonNull
    ConnectionStatus getConnectionStatus() {
        Bundle extras = new Bundle();
        extras.putBoolean("extra:always-on", isAlwaysOn);
        extras.putBoolean("android:extra:isAlwaysOn", systemVpn.isAlwaysOnCompat());
        extras.putBoolean("android:extra:isLockdownEnabled", systemVpn.isLockdownEnabledCompat());
        extras.putString("extra:server-name", serverNameReported);
        return vpnTransport.getConnectionStatus()
                .with(stateHolder.getConnectionAttemptId())
                .addExtras(extras);
    }

    @NonNull
    public Task<ConnectionStatus> getConnectionStatusTask() {
        // Builds the status on executor rather than on the caller's thread.
        return Task.call(this::getConnectionStatus, executor);
    }

    public void setServerNameReported(@NonNull String name) {
        serverNameReported = name;
    }

    /**
     * On failure the callback gets onError and the error is rethrown so the continuation faults,
     * which makes the onSuccess step skip onComplete. On success only onComplete is called.
     */
    void requestVpnPermission(@NonNull final IRemoteCompletableCallback callback) {
        final CancellationTokenSource startVpnTokenSource = new CancellationTokenSource();
        CancellationToken token = startVpnTokenSource.getToken();
        StartVPNServiceShadowActivity.start(context, token)
                .continueWith(task -> {
                    if (task.isFaulted()) {
                        callback.onError(new ExceptionContainer(VpnException.cast(task.getError())));
                        throw task.getError();
                    }
                    return task;
                })
                .onSuccess(task -> {
                    callback.onComplete();
                    return null;
                });
    }

    public void onDestroy() {
        logger.verbose("onDestroy");
        connectivityChangeSubscription.cancel();
    }

    /**
     * Closes the descriptor before reporting the disconnect, then clears the always-on flag so
     * status no longer reports always-on mode.
     */
    public void onRevoke() {
        logger.info("connection was revoked by the system, file descriptor should be closed");

        closeFileDescriptor();
        isAlwaysOn = false;

        serviceControl.onVpnDisconnected(new VpnPermissionRevokedException(), null);
    }

    /**
     * Policy 2 excludes the listed packages, policy 1 restricts the tunnel to them, and any other
     * value adds nothing. Each package is added on its own, so with policy 1 and ["a", "b"] where
     * "b" is not installed, only "a" is allowed and a warning is logged. The disallowed branch
     * catches any Exception, but the allowed branch catches only NameNotFoundException.
     */
    void applyAllowedOrDisallowedApps(@NonNull AppPolicy appPolicy, @NonNull VpnService.Builder builder) {
        switch (appPolicy.getPolicy()) {
            case 2:
                for (String pck : appPolicy.getAppList()) {
                    try {
                        builder.addDisallowedApplication(pck);
                    } catch (Exception e) {
                        logger.warning("Error on add disallowed app %s", e);
                    }
                }
                break;
            case 1:
                for (String pck : appPolicy.getAppList()) {
                    try {
                        builder.addAllowedApplication(pck);
                    } catch (PackageManager.NameNotFoundException e) {
                        logger.warning("Error on add allowed app %s", e);
                    }
                }
        }
    }

    @AnyThread
    @NonNull
    VpnState getState() {
        return stateHolder.getState();
    }

    @AnyThread
    long getStartVpnTimestamp() {
        return stateHolder.getStartVpnTimestamp();
    }


    @AnyThread
    @NonNull
    TrafficStats getTrafficStats() {
        return stateHolder.getTrafficStats();
    }

    @AnyThread
    int getScannedConnectionsCount(@NonNull String fileName) {
        return vpnTransport.getScannedConnectionsCount(fileName);
    }

    @AnyThread
    int getSessionScannedConnectionsCount() {
        return vpnTransport.getSessionScannedConnectionsCount();
    }

    /**
     * Returns the dump file's absolute path, or an empty string when the logger produced no file.
     */
    @AnyThread
    @NonNull
    String getLogDump() {
        File res = logger.getLogDump(context.getCacheDir());
        if (res != null) {
            return res.getAbsolutePath();
        }
        return "";
    }

    @AnyThread
    @Nullable
    VpnServiceCredentials getLastStartCredentials() {
        return serviceControl.getLastStartCredentials();
    }

    void resetScannedConnectionsCount() {
        vpnTransport.resetScannedConnectionsCount();
    }

    /**
     * Loads the saved start arguments asynchronously and hands them to the reconnect service. If
     * none were saved there is nothing to start, and any exception is logged rather than passed
     * on.
     */
    public void performStartVpnAlwaysOn() {
        startArgumentsHelper.loadStartArgumentsTask().onSuccess(res -> {
            try {
                VpnStartArguments vpnStartArguments = res.getResult();
                if (vpnStartArguments != null) {
                    logger.info("Got start arguments %s", vpnStartArguments);
                    reconnectService.handleVPNAlwaysON(vpnStartArguments);
                } else {
                    logger.warning("No start arguments for vpn always on");
                }
            } catch (Throwable e) {
                logger.error(e);
            }
            return null;
        });
    }

    void update(@NonNull NotificationData connectingNotification) {
        reconnectService.setConnectingNotification(connectingNotification);
    }

    /**
     * Operation codes and bundle contents are interpreted by the transport alone.
     */
    public void callVoidOperation(int opType, @NonNull Bundle params) {
        vpnTransport.performVoidOperation(opType, params);
    }

    @NonNull
    public Bundle callBundleOperation(int opType, @NonNull Bundle params) {
        return vpnTransport.performBundleOperation(opType, params);
    }

    public void startPerformanceTest(@NonNull String ip,
                                     @NonNull String config) {
        vpnTransport.startPerformanceTest(ip, config);
    }
    public void abortPerformanceTest() {
        vpnTransport.abortPerformanceTest();
    }

    public void crashVpn() {
        vpnTransport.crashVpn();
    }

    /**
     * With no reconnect scheduled this does nothing. With a reconnect scheduled and kill switch
     * enabled, the tunnel stays open so traffic stays blocked. With a reconnect scheduled and kill
     * switch off, the service goes foreground with the connecting notification and the tunnel is
     * closed.
     */
    @Override
    public void startConnection(@NonNull VpnStartArguments startArguments) {
        boolean isReconnecting = reconnectService.isReconnectionScheduled();
        boolean isKillSwitchActivated =
                isReconnecting && startArguments.isKillSwitchEnabled();
        if (isKillSwitchActivated) {
            logger.info("tunnel will survive on reconnect");
        }
        if (isReconnecting && !isKillSwitchActivated) {
            unifiedForeground.startForeground(
                    serviceNotification.create(reconnectService.getConnectingNotification())
            );
            closeFileDescriptor();
        }
    }

    void updateConfig(@NonNull String virtualLocation,
                      @NonNull String reason,
                      @NonNull Bundle extra,
                      @NonNull IRemoteCompletableCallback callback) {
        serviceControl.updateConfig(virtualLocation, reason, extra, callback);
    }

    void stopVpn(@NonNull @TrackingConstants.GprReason String reason,
                 @NonNull CompletableCallback callback,
                 @Nullable Exception e) {
        serviceControl.stop(reason, callback, e);
    }

    @NonNull
    public IBinder getBinder(@Nullable Intent intent) {
        logger.verbose("onBind %s", intent);
        return binder;
    }

    @NonNull
    IVpnControlService.Stub getBinder() {
        return binder;
    }

    public void onUnbind(@Nullable Intent intent) {
        logger.debug("onUnbind %s", intent);
    }

    /**
     * An existing descriptor is reused, and vpnTunParams ignored, only if the transport supports
     * persistent tun. Otherwise the new tunnel is established before the old one is closed. If the
     * builder returns null the field ends up null and the exception skips stopForeground.
     */
    @Nullable
    public ParcelFileDescriptor establish(@NonNull VpnTunParams vpnTunParams) throws VpnException {
        boolean supportsPersistTun = vpnTransport.isSupportsPersistTun();
        if (fileDescriptor == null || !supportsPersistTun) {
            ParcelFileDescriptor tun = vpnTunParams.getBuilder().establish();
            closeFileDescriptor();
            fileDescriptor = tun;
            if (fileDescriptor == null) {
                throw new VpnPermissionNotGrantedExeption();
            } else {
                logger.info("Vpn Tunnel FD is opened");
            }
        } else {
            logger.info("Vpn tun is already open. Vpn tunnel params was ignored " +
                    "and FD for existing tunnel was returned.");
        }
        unifiedForeground.stopForeground(true);
        return fileDescriptor;
    }

    /**
     * Returns the raw int descriptor of the open tunnel; throws if none is open.
     */
    public int getExistingFd() throws WrongStateException {
        if (fileDescriptor == null) {
            throw new WrongStateException("Vpn tunnel doen't exist");
        }
        return fileDescriptor.getFd();
    }

    /**
     * Requires credentials from a previous start, otherwise requireNonNull throws. A null prepare
     * intent means the permission is held, so the tunnel is established and true is returned.
     * Otherwise the revoked exception is thrown, so false is never returned.
     */
    public boolean establishVpnService() throws VpnException {
        logger.verbose("establishVpnService");
        VpnTunParams vpnTunParams = vpnTunFactory.createVpnTunParams(ObjectHelper.requireNonNull(
                serviceControl.getLastStartCredentials())
        );
        Intent prepare = systemVpn.prepareIntent(context);
        if (prepare == null) {
            vpnTunParams.addAddress(FAKE_ADDRESS_IP, 30);
            establish(vpnTunParams);
            logger.verbose("VPNService Established");
            return true;
        } else {
            // The VPN permission was not granted
            throw new VpnPermissionRevokedException();
        }
    }

    /**
     * Deletes cache files whose names start with "categ_cache". Failed deletions are logged, and
     * any Throwable is swallowed so a reconnect is not blocked.
     */
    private void clearCache() {
        try {
            File[] files = context.getCacheDir().listFiles();
            if (null != files) {
                for (File file : files) {
                    if (file.getName().startsWith("categ_cache")) {
                        if (!file.delete()) {
                            logger.error("Failed to delete %s", file.getName());
                        }
                    }
                }
            }
        } catch (Throwable e) {
            logger.error(e);
        }
    }

    /**
     * Clears the category cache, then schedules a start on the next network change with reason
     * "a_reconnect". Missing arguments or any error are only logged.
     */
    public void performReconnection() {
        startArgumentsHelper.loadStartArgumentsTask().onSuccess(res -> {
            try {
                VpnStartArguments vpnStartArguments = res.getResult();
                if (vpnStartArguments != null) {
                    logger.info("Got start arguments %s", vpnStartArguments);
                    clearCache();
                    reconnectService.scheduleVpnStartOnNetworkChange(
                            vpnStartArguments,
                            "a_reconnect");
                } else {
                    logger.info("No start arguments for vpn always on");
                }
            } catch (Throwable e) {
                logger.error(e);
            }
            return null;
        });
    }
}

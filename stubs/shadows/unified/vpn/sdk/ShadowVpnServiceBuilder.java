/*
 * Under Robolectric, establish() returns a pipe whose write end is closed, so reads end at once,
 * unlike a real tunnel.
 */
package unified.vpn.sdk;

import android.content.pm.*;
import android.net.*;
import android.os.*;

import org.robolectric.*;
import org.robolectric.annotation.*;

import java.io.*;

/**
 * Stand-in for the OS tunnel device: a pipe. Apps the PackageManager doesn't know are refused.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
	ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
	pipe[1].close();
	return pipe[0];
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
	RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
	return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName)
	    throws PackageManager.NameNotFoundException {
	RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
	return builder;
    }
}

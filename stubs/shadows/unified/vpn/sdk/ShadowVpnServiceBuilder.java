package unified.vpn.sdk;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;

/**
 * Stand-in for the OS tunnel device: establish() gives the read end of a pipe, and an app the
 * PackageManager doesn't know is refused as Android refuses it.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
	return ParcelFileDescriptor.createPipe()[0];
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

/*
 * Runs every registered network probe in turn and collects their string results.
 */
package unified.vpn.sdk;

import java.util.*;
import java.util.concurrent.*;

public class NetworkFullProbe {
    final NetworkTypeSource networkTypeSource;
    /**
     * Copy-on-write so probes can be added while a probe run iterates the list.
     */
    final List<NetworkProbe> probes = new CopyOnWriteArrayList<>();

    NetworkFullProbe(NetworkTypeSource networkTypeSource) {
	this.networkTypeSource = networkTypeSource;
    }

    public void addNetworkProbes(List<NetworkProbe> networkProbes) {
	probes.addAll(networkProbes);
    }

    public ArrayList<String> probe() {
	ArrayList<String> results = new ArrayList<>();
	// Entry 0 is always the network type, and probe results follow in the order the probes were
	// added.
	results.add(networkTypeSource.getNetworkType());
	for (NetworkProbe probe : probes) {
	    results.add(probe.probe());
	}
	return results;
    }
}

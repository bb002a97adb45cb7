package unified.vpn.sdk;

parcelable TrafficStats;

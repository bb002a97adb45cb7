package unified.vpn.sdk;

parcelable ConnectionStatus;

/*
 * Stand-in for the Android 2.x host's hidden android.net.vpn.VpnType, which the SDK no longer
 * carries and no registry serves; written from this app's callers (the types they name).
 */
package android.net.vpn;

/**
 * Kind of a VPN profile; {@link VpnManager#createVpnProfile} makes the profile class of each.
 */
public enum VpnType {
    L2TP, L2TP_IPSEC_PSK, L2TP_IPSEC
}

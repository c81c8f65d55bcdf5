/*
 * Stand-in for the Android 2.x host's hidden android.net.vpn.VpnState, which the SDK no longer
 * carries and no registry serves; written from this app's callers (the states they name).
 */
package android.net.vpn;

import java.io.Serializable;

/**
 * State of a VPN profile, as carried in the "connection_state" extra of the "vpn.connectivity"
 * broadcast.
 */
public enum VpnState implements Serializable {
    CONNECTING, DISCONNECTING, CANCELLED, CONNECTED, IDLE
}

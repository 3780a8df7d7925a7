/*
 * Stand-in for the VPN device: the WireGuard library's GoBackend runs the native wireguard-go engine
 * on the system's tun device, and neither runs on a JVM. This class is compiled onto the test class
 * path only, where it comes before the library's class. It keeps which tunnel is up and tells the
 * tunnel; it moves no packets.
 */
package com.wireguard.android.backend

import android.content.Context
import com.wireguard.config.Config

@Suppress("UNUSED_PARAMETER")
class GoBackend(context: Context) {
    private var current: Tunnel? = null

    fun getState(tunnel: Tunnel): Tunnel.State = if (tunnel == current) Tunnel.State.UP else Tunnel.State.DOWN

    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        if (state == Tunnel.State.UP) {
            if (config == null) throw BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG)
            current = tunnel
        } else if (tunnel == current) {
            current = null
        }
        return getState(tunnel).also(tunnel::onStateChange)
    }
}

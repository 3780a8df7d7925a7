package com.pelvarel.firevpn

import android.content.Context
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.io.File

/**
 * Drives one WireGuard tunnel through the library's GoBackend, with the profile that
 * ActivationActivity stores as svtest.conf, and keeps whether the user wants the VPN on. connect,
 * disconnect and getState block, so callers run them off the main thread.
 */
class SVVpnController private constructor(private val context: Context) {
    private val backend = GoBackend(context)
    private val preferences = context.getSharedPreferences("svvpn", Context.MODE_PRIVATE)
    private val tunnel = object : Tunnel {
        override fun getName() = "svtest"
        override fun onStateChange(newState: Tunnel.State) {}
    }

    private fun profile() = File(context.filesDir, "svtest.conf")

    fun hasProfile(): Boolean = profile().isFile

    fun wantsVpnConnected(): Boolean = preferences.getBoolean(KEY_WANTED, false)

    fun setVpnWanted(wanted: Boolean) {
        preferences.edit().putBoolean(KEY_WANTED, wanted).commit()
    }

    fun restoreConnectionIfWanted() {
        if (wantsVpnConnected() && hasProfile()) connect()
    }

    fun connect(): Tunnel.State {
        val config = profile().inputStream().use { Config.parse(it) }
        return backend.setState(tunnel, Tunnel.State.UP, config)
    }

    fun disconnect(): Tunnel.State = backend.setState(tunnel, Tunnel.State.DOWN, null)

    fun getState(): Tunnel.State = backend.getState(tunnel)

    companion object {
        private const val KEY_WANTED = "vpn_wanted"
        private var instance: SVVpnController? = null

        @Synchronized
        fun shared(context: Context): SVVpnController =
            instance ?: SVVpnController(context.applicationContext).also { instance = it }
    }
}

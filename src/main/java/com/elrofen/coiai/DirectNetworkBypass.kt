package com.elrofen.coiai

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build

/**
 * Keeps the app's own sockets off a VPN. While a VPN is the active network, the process is bound
 * to the first non-VPN network with internet; otherwise any such binding is dropped. The decision
 * is re-run on every default-network change and whenever the activity resumes.
 */
object DirectNetworkBypass {
    private var callback: ConnectivityManager.NetworkCallback? = null

    /**
     * Registers the default-network callback once and reconciles at once. Called before the Flutter
     * engine starts, so the first Dart sockets already see the binding.
     */
    @Synchronized
    fun install(context: Context) {
        val appContext = context.applicationContext
        if (callback == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            runCatching {
                val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                    ?: return@runCatching
                val cb = object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) = reconcile(appContext)
                    override fun onLost(network: Network) = reconcile(appContext)
                    // A VPN's capabilities follow its underlying network, so a Wi-Fi to mobile
                    // switch under the VPN arrives here.
                    override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) =
                        reconcile(appContext)
                }
                cm.registerDefaultNetworkCallback(cb)
                callback = cb
            }
        }
        reconcile(appContext)
    }

    /** Re-runs the bind decision, for example when the activity comes back to the foreground. */
    fun triggerReconcile(context: Context) {
        reconcile(context.applicationContext)
    }

    /**
     * Synchronized because callbacks arrive on the connectivity thread while resumes arrive on the
     * main thread. Any failure leaves the current binding as it is.
     */
    @Synchronized
    private fun reconcile(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        runCatching {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return@runCatching
            // activeNetwork is the per-app default and ignores the process binding, so it still
            // reports the VPN after a bind.
            val active = cm.activeNetwork
            val vpnActive = active != null &&
                cm.getNetworkCapabilities(active)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
            // With no VPN, or no usable network beside it, the target is null and the process is
            // unbound.
            val target = if (vpnActive) firstDirectNetwork(cm) else null
            if (cm.boundNetworkForProcess != target) {
                cm.bindProcessToNetwork(target)
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun firstDirectNetwork(cm: ConnectivityManager): Network? =
        cm.allNetworks.firstOrNull { network ->
            val caps = cm.getNetworkCapabilities(network) ?: return@firstOrNull false
            !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }
}

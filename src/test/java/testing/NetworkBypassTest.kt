/*
 * Asserts which network the app binds its process to, using Robolectric's shadow
 * ConnectivityManager. With a VPN as the default network, launch is expected to bind to a
 * connected non-VPN network that has internet. A pause and resume re-checks: it binds to a target
 * added since, or unbinds once the default is no longer a VPN. Each test clears the shadow
 * networks, builds its own with the network helper, launches, and then reads
 * boundNetworkForProcess.
 */
package testing

import android.net.ConnectivityManager
import android.net.ConnectivityManager.TYPE_MOBILE
import android.net.ConnectivityManager.TYPE_VPN
import android.net.ConnectivityManager.TYPE_WIFI
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_VPN
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.net.NetworkInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class NetworkBypassTest {
  private val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!

  /** A connected network whose net id is its [type]; [active] makes it the default network. */
  private fun network(type: Int, transport: Int, internet: Boolean, active: Boolean = false): Network {
    val info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED)
    // The net id is the legacy type constant, so a test can hold at most one network of each type
    // and can name one again later by its type alone.
    val net = ShadowNetwork.newInstance(type)
    if (active) shadowOf(cm).setActiveNetworkInfo(info) else shadowOf(cm).addNetwork(net, info)
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addTransportType(transport)
    // A network without NET_CAPABILITY_INTERNET is still connected, but the tests expect it never
    // to become the target.
    if (internet) shadowOf(caps).addCapability(NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(net, caps)
    return net
  }

  @Test
  fun bindsToWifiUnderAVpnAndUnbindsOnResumeOnceTheVpnIsGone() {
    shadowOf(cm).clearAllNetworks()
    val wifi = network(TYPE_WIFI, TRANSPORT_WIFI, internet = true)
    network(TYPE_VPN, TRANSPORT_VPN, internet = true, active = true)
    val dart = Dart().launch()
    assertEquals(wifi, cm.boundNetworkForProcess)

    // Wifi becomes the default before the VPN goes, so after resume no VPN is the default and the
    // expected result is no binding, not a rebind to wifi.
    shadowOf(cm).setActiveNetworkInfo(cm.getNetworkInfo(wifi))
    // Network equality goes by net id, so a fresh Network whose id is TYPE_VPN removes the VPN
    // built above.
    shadowOf(cm).removeNetwork(ShadowNetwork.newInstance(TYPE_VPN))
    dart.controller.pause().resume()
    assertNull(cm.boundNetworkForProcess)
  }

  /** Only a non-VPN network with internet is a target; with none the process stays unbound. */
  @Test
  fun onlyANonVpnNetworkWithInternetIsATarget() {
    shadowOf(cm).clearAllNetworks()
    network(TYPE_WIFI, TRANSPORT_WIFI, internet = false)
    network(TYPE_VPN, TRANSPORT_VPN, internet = true, active = true)
    val dart = Dart().launch()
    assertNull(cm.boundNetworkForProcess)

    val mobile = network(TYPE_MOBILE, TRANSPORT_CELLULAR, internet = true)
    dart.controller.pause().resume()
    assertEquals(mobile, cm.boundNetworkForProcess)
  }
}

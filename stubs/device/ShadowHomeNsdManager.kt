// Device stand-in: the home network's mDNS services for NsdManager, read from the file that
// -Dservices names (lines "type name ip port"); listeners are called as the network would.
package device

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNsdManager
import java.io.File
import java.net.InetAddress

@Implements(NsdManager::class)
class ShadowHomeNsdManager : ShadowNsdManager() {
	private val services by lazy {
		System.getProperty("services")?.takeIf { it.isNotEmpty() }
			?.let { File(it).readLines().map { line -> line.trim().split(Regex("\\s+")) }.filter { it.size == 4 } }
			.orEmpty()
	}

	@Implementation
	override fun discoverServices(type: String, protocol: Int, listener: NsdManager.DiscoveryListener) {
		super.discoverServices(type, protocol, listener)
		// Found services are reported synchronously inside discoverServices, unlike Android's
		// NsdManager, which reports them later on its own thread.
		services.filter { it[0].removeSuffix(".") == type.removeSuffix(".") }.forEach {
			listener.onServiceFound(NsdServiceInfo().apply { serviceType = it[0]; serviceName = it[1] })
		}
	}

	@Implementation
	override fun resolveService(info: NsdServiceInfo, listener: NsdManager.ResolveListener) {
		val service = services.firstOrNull { it[0] == info.serviceType && it[1] == info.serviceName }
		val host = service?.let { runCatching { InetAddress.getByName(it[2]) }.getOrNull() }
		if (service == null || host == null) {
			listener.onResolveFailed(info, NsdManager.FAILURE_INTERNAL_ERROR)
			return
		}
		@Suppress("DEPRECATION")
		listener.onServiceResolved(info.apply { this.host = host; port = service[3].toInt() })
	}
}

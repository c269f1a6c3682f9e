package unnamed

import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.security.KeyPairGenerator
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** Dotted IPv4 addresses in the home ranges 10.0.0.0/8, 172.16.0.0/12 and 192.168.0.0/16. */
private val HOME_ADDRESS_PATTERN = Regex("""(10\.\d{1,3}|172\.(1[6-9]|2\d|3[01])|192\.168)\.\d{1,3}\.\d{1,3}""")

/** Alias of the app's RSA key in AndroidKeyStore. */
private const val KEY_ALIAS = "hub_rsa_key"

/**
 * Being a data class gives equality by ip and port, which lets distinct() in discoverMdnsAddresses
 * drop a service reported twice.
 */
private data class MdnsAddress(val ip: String, val port: Int)

/** Maps on the IO dispatcher with at most maxWorkers blocks at once, keeping the order. */
private suspend fun <T, R> List<T>.amap(maxWorkers: Int, block: suspend (T) -> R): List<R> {
    /**
     * Every element gets its coroutine at once, but only maxWorkers of them hold a permit and run
     * block at a time; kotlinx Semaphore rejects a count below 1.
     */
    val workers = Semaphore(maxWorkers)
    /**
     * awaitAll returns results in the list's order, and coroutineScope cancels the remaining
     * blocks and rethrows if any block fails.
     */
    return coroutineScope { map { async(Dispatchers.IO) { workers.withPermit { block(it) } } }.awaitAll() }
}

/** The device's own IPv4 addresses on the interfaces that are up and not loopback. */
private fun getLocalNetworkInfo() = NetworkInterface.getNetworkInterfaces().toList()
    .filter { it.isUp && !it.isLoopback }
    .flatMap { it.interfaceAddresses }
    .filter { it.address is Inet4Address }
    .map { mapOf("ip" to it.address.hostAddress, "prefixLength" to it.networkPrefixLength.toInt()) }

class TcpSocketModule : Module() {
    /**
     * Calls arrive on different threads, so the map is concurrent; an id is removed only by close
     * or OnDestroy.
     */
    private val sockets = ConcurrentHashMap<Int, Socket>()
    /**
     * Ids start at 1 and only count up, so a closed socket's id is not handed out again.
     */
    private val nextId = AtomicInteger(1)

    override fun definition() = ModuleDefinition {
        Name("TcpSocket")

        // Close every socket that is still open when the module goes away
        OnDestroy {
            // runCatching lets one failing close not stop the others from closing.
            sockets.values.forEach { runCatching { it.close() } }
            sockets.clear()
        }

        // ── TCP socket ──

        AsyncFunction("connect") Coroutine { host: String, port: Int, timeoutMs: Int ->
            requireHomeAddress(host)
            val socket = Socket()
            socket.connect(InetSocketAddress(host, port), timeoutMs)
            // The id is taken only after connect succeeds, so a failed or timed-out connect leaves
            // nothing in the map.
            val id = nextId.getAndIncrement()
            sockets[id] = socket
            id
        }

        AsyncFunction("write") Coroutine { id: Int, data: String ->
            val socket = sockets[id] ?: throw IllegalArgumentException("Unknown socket id: $id")
            // DEFAULT decoding accepts input with or without line breaks.
            val bytes = Base64.decode(data, Base64.DEFAULT)
            socket.getOutputStream().write(bytes)
            socket.getOutputStream().flush()
        }

        AsyncFunction("read") Coroutine { id: Int, timeoutMs: Int, maxBytes: Int ->
            val socket = sockets[id] ?: throw IllegalArgumentException("Unknown socket id: $id")
            // A read that gets no data within timeoutMs throws SocketTimeoutException; 0 waits
            // without limit.
            socket.soTimeout = timeoutMs
            val buf = ByteArray(maxBytes)
            // read returns as soon as any bytes arrive, so n can be anything from 1 to maxBytes,
            // and -1 at end of stream.
            val n = socket.getInputStream().read(buf)
            // End of stream gives an empty string; a maxBytes of 0 also gives one, since reading 0
            // bytes returns 0.
            if (n < 0) {
                ""
            } else {
                Base64.encodeToString(buf.copyOf(n), Base64.NO_WRAP)
            }
        }

        // An unknown id does nothing, since remove returns null.
        Function("close") { id: Int ->
            sockets.remove(id)?.close()
        }

        // ── Service scan ──
        // Discovers addresses for the given service types within the timeout,
        // then resolves each IP via reverse DNS to get a device name.

        @Suppress("DEPRECATION")
        AsyncFunction("scan") Coroutine { serviceTypes: List<String>, timeoutMs: Int, maxWorkers: Int ->
            val addresses = discoverMdnsAddresses(serviceTypes, timeoutMs, maxWorkers)

            // Phase 2: reverse-DNS each IP for a device name (limited parallelism)
            addresses.amap(maxWorkers) { addr ->
                val host = try {
                    // When no name is found, canonicalHostName gives back the IP text itself, so
                    // the name falls back to the address.
                    InetAddress.getByName(addr.ip).canonicalHostName
                } catch (_: Exception) {
                    ""
                }
                mapOf(
                    "ip" to addr.ip,
                    "port" to addr.port,
                    "name" to host.removeSuffix("."),
                )
            }
        }

        @Suppress("DEPRECATION")
        AsyncFunction("localAddresses") Coroutine { ->
            getLocalNetworkInfo()
        }

        AsyncFunction("fileSize") Coroutine { path: String ->
            val file = fileFromUri(path)
            // A missing file gives null; the size is a Double because it crosses as a JS number.
            file.takeIf { it.exists() }?.length()?.toDouble()
        }

        AsyncFunction("readFile") Coroutine { path: String, offset: Double, length: Int ->
            val file = fileFromUri(path)
            if (!file.exists()) throw IllegalArgumentException("File not found: $path")
            // length fixes both the buffer size and the most that is returned.
            val buf = ByteArray(length)
            var read = 0
            file.inputStream().use { stream ->
                if (offset > 0) stream.skip(offset.toLong())
                // Loop so we always return `length` bytes (or all remaining at EOF)
                while (read < length) {
                    val n = stream.read(buf, read, length - read)
                    if (n < 0) break
                    read += n
                }
            }
            // For example, with length 10 and 4 bytes left after the offset, read is 4 and only
            // buf.copyOf(4) is encoded; 0 bytes gives an empty string.
            if (read <= 0) "" else Base64.encodeToString(if (read == length) buf else buf.copyOf(read), Base64.NO_WRAP)
        }

        // ── RSA keys ──

        AsyncFunction("rsaNewKey") Coroutine { ->
            val gen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore")
            // The key can only sign, with PKCS#1 padding and SHA-256, matching the SHA256withRSA
            // that rsaSign uses; generating again under the same alias replaces the earlier key.
            val spec = KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_SIGN)
                .setKeySize(2048)
                .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build()
            gen.initialize(spec)
            // encoded is the DER SubjectPublicKeyInfo form of the public key.
            val der = gen.genKeyPair().public.encoded
            Base64.encodeToString(der, Base64.NO_WRAP)
        }

        AsyncFunction("rsaSign") Coroutine { dataToSign: String, executor: String ->
            if (executor != "secure") throw IllegalArgumentException("Only 'secure' executor is supported")
            val privateKey = java.security.KeyStore.getInstance("AndroidKeyStore").let { ks ->
                ks.load(null)
                // AndroidKeyStore needs load(null) before entries can be read; the private key
                // stays in the keystore and is only used through Signature.
                ks.getKey(KEY_ALIAS, null) as java.security.PrivateKey
            }
            val sig = java.security.Signature.getInstance("SHA256withRSA")
            sig.initSign(privateKey)
            // The signature covers the UTF-8 bytes of the string.
            sig.update(dataToSign.toByteArray(Charsets.UTF_8))
            val raw = sig.sign()
            Base64.encodeToString(raw, Base64.NO_WRAP)
        }
    }

    /**
     * Discovers each DNS-SD service type for timeoutMs, then resolves what was found, at most
     * maxWorkers at once, to distinct IPv4 addresses and ports; a service that fails to resolve is
     * left out.
     */
    @Suppress("DEPRECATION")
    private suspend fun discoverMdnsAddresses(serviceTypes: List<String>, timeoutMs: Int, maxWorkers: Int): List<MdnsAddress> {
        val context = appContext.reactContext ?: throw CodedException("ERR_NO_CONTEXT", "The app isn't ready", null)
        val nsd = context.getSystemService(NsdManager::class.java)
        // Discovery callbacks arrive on other threads, so found is a concurrent queue.
        val found = ConcurrentLinkedQueue<NsdServiceInfo>()
        // Each type gets its own listener because a listener serves one discovery at a time, and
        // it is kept so that discovery can be stopped.
        val listeners = serviceTypes.map { type ->
            object : NsdManager.DiscoveryListener {
                override fun onServiceFound(info: NsdServiceInfo) { found += info }
                override fun onServiceLost(info: NsdServiceInfo) {}
                override fun onDiscoveryStarted(type: String) {}
                override fun onDiscoveryStopped(type: String) {}
                override fun onStartDiscoveryFailed(type: String, code: Int) {}
                override fun onStopDiscoveryFailed(type: String, code: Int) {}
            }.also { nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, it) }
        }
        // This delay is the whole collection window; only services found before it ends are
        // resolved.
        delay(timeoutMs.toLong())
        // runCatching covers listeners whose discovery never started, which stopServiceDiscovery
        // rejects.
        listeners.forEach { runCatching { nsd.stopServiceDiscovery(it) } }
        return found.toList().amap(maxWorkers) { service ->
            suspendCancellableCoroutine<MdnsAddress?> { result ->
                nsd.resolveService(service, object : NsdManager.ResolveListener {
                    // A failed resolve or a host that is not IPv4 resumes with null, which
                    // filterNotNull then drops.
                    override fun onResolveFailed(info: NsdServiceInfo, code: Int) = result.resume(null)
                    override fun onServiceResolved(info: NsdServiceInfo) =
                        result.resume((info.host as? Inet4Address)?.let { MdnsAddress(it.hostAddress!!, info.port) })
                })
            }
        }.filterNotNull().distinct()
    }

    private fun fileFromUri(uri: String): File {
        val parsed = Uri.parse(uri)
        if (parsed.scheme != "file") throw CodedException("ERR_FILE", "Only file:// addresses", null)
        return File(parsed.path ?: throw CodedException("ERR_FILE", "Bad file address", null))
    }

    private fun requireHomeAddress(ip: String) {
        // Must match the home-network pattern and every dotted part must fit in an octet
        if (HOME_ADDRESS_PATTERN.matches(ip) && ip.split('.').all { it.toInt() <= 255 }) {
            return
        }
        throw CodedException("ERR_NOT_HOME", "Only home-network addresses", null)
    }
}

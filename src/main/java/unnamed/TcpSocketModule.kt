package unnamed

import android.net.Uri
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import unnamed.ModuleDefinition
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.security.KeyPairGenerator
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class TcpSocketModule : Module() {
    private val sockets = ConcurrentHashMap<Int, Socket>()
    private val nextId = AtomicInteger(1)

    override fun definition() = ModuleDefinition {
        Name("TcpSocket")

        // Close every socket that is still open when the module goes away
        OnDestroy {
            sockets.values.forEach { runCatching { it.close() } }
            sockets.clear()
        }

        // ── TCP socket ──

        AsyncFunction("connect") Coroutine { host: String, port: Int, timeoutMs: Int ->
            requireHomeAddress(host)
            val socket = Socket()
            socket.connect(InetSocketAddress(host, port), timeoutMs)
            val id = nextId.getAndIncrement()
            sockets[id] = socket
            id
        }

        AsyncFunction("write") Coroutine { id: Int, data: String ->
            val socket = sockets[id] ?: throw IllegalArgumentException("Unknown socket id: $id")
            val bytes = Base64.decode(data, Base64.DEFAULT)
            socket.getOutputStream().write(bytes)
            socket.getOutputStream().flush()
        }

        AsyncFunction("read") Coroutine { id: Int, timeoutMs: Int, maxBytes: Int ->
            val socket = sockets[id] ?: throw IllegalArgumentException("Unknown socket id: $id")
            socket.soTimeout = timeoutMs
            val buf = ByteArray(maxBytes)
            val n = socket.getInputStream().read(buf)
            if (n < 0) {
                ""
            } else {
                Base64.encodeToString(buf.copyOf(n), Base64.NO_WRAP)
            }
        }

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
            file.takeIf { it.exists() }?.length()?.toDouble()
        }

        AsyncFunction("readFile") Coroutine { path: String, offset: Double, length: Int ->
            val file = fileFromUri(path)
            if (!file.exists()) throw IllegalArgumentException("File not found: $path")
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
            if (read <= 0) "" else Base64.encodeToString(if (read == length) buf else buf.copyOf(read), Base64.NO_WRAP)
        }

        // ── RSA keys ──

        AsyncFunction("rsaNewKey") Coroutine { ->
            val gen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore")
            val spec = KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_SIGN)
                .setKeySize(2048)
                .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build()
            gen.initialize(spec)
            gen.genKeyPair()
            val der = gen.keyPair.public.encoded
            android.util.Base64.encodeToString(der, android.util.Base64.NO_WRAP)
        }

        AsyncFunction("rsaSign") Coroutine { dataToSign: String, executor: String ->
            if (executor != "secure") throw IllegalArgumentException("Only 'secure' executor is supported")
            val privateKey = java.security.KeyStore.getInstance("AndroidKeyStore").let { ks ->
                ks.load(null)
                ks.getKey(KEY_ALIAS, null) as java.security.PrivateKey
            }
            val sig = java.security.Signature.getInstance("SHA256withRSA")
            sig.initSign(privateKey)
            sig.update(dataToSign.toByteArray(Charsets.UTF_8))
            val raw = sig.sign()
            android.util.Base64.encodeToString(raw, android.util.Base64.NO_WRAP)
        }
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

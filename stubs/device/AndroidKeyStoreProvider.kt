// Device stand-in: the AndroidKeyStore JCA provider, generating real RSA key pairs and keeping them
// in memory under their alias.
package device

import android.security.keystore.KeyGenParameterSpec
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "Android key store stand-in") {
	init {
		put("KeyPairGenerator.RSA", RsaGenerator::class.java.name)
		put("KeyStore.AndroidKeyStore", Store::class.java.name)
	}

	companion object {
		val keys = ConcurrentHashMap<String, KeyPair>()

		fun install() {
			Security.removeProvider("AndroidKeyStore")
			Security.addProvider(AndroidKeyStoreProvider())
		}
	}

	class RsaGenerator : KeyPairGeneratorSpi() {
		private lateinit var spec: KeyGenParameterSpec

		override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("Needs a KeyGenParameterSpec")

		override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
			spec = params as KeyGenParameterSpec
		}

		/**
		 * Only the spec's key size and alias are used. The purposes, digests and other limits that
		 * Android Keystore enforces are ignored, and the private key is an ordinary software key.
		 */
		override fun generateKeyPair(): KeyPair = KeyPairGenerator.getInstance("RSA", "SunRsaSign")
			.apply { initialize(spec.keySize) }.genKeyPair().also { keys[spec.keystoreAlias] = it }
	}

	class Store : KeyStoreSpi() {
		override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.private
		override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
		/**
		 * Gives null for every alias here, whereas Android Keystore gives the self-signed
		 * certificate it makes for each generated key pair.
		 */
		override fun engineGetCertificate(alias: String): Certificate? = null
		override fun engineGetCreationDate(alias: String): Date? = null
		override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
			throw UnsupportedOperationException()
		override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
			throw UnsupportedOperationException()
		override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
		override fun engineDeleteEntry(alias: String) {
			keys.remove(alias)
		}
		override fun engineAliases() = Collections.enumeration(keys.keys.toList())
		override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
		override fun engineSize() = keys.size
		override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
		override fun engineIsCertificateEntry(alias: String) = false
		override fun engineGetCertificateAlias(cert: Certificate): String? = null
		override fun engineStore(stream: java.io.OutputStream?, password: CharArray?) {}
		override fun engineLoad(stream: java.io.InputStream?, password: CharArray?) {}
	}
}

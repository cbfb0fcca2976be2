/*
 * Stand-in for the device's AndroidKeyStore, which Robolectric does not provide: an in-memory JCA
 * provider named "AndroidKeyStore" with the KeyStore, AES KeyGenerator and EC KeyPairGenerator that the
 * app calls. Generated keys are stored under the alias of their KeyGenParameterSpec; the cipher and
 * signature work is done by the JVM's own providers.
 */
package stubs.keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

object AndroidKeyStoreStandIn {
    private class Entry(val key: Key, val certificate: Certificate?)

    private val entries = Collections.synchronizedMap(LinkedHashMap<String, Entry>())

    private class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey?) {}
        override fun verify(key: PublicKey?, sigProvider: String?) {}
        override fun toString() = "certificate of $key"
        override fun getPublicKey(): PublicKey = key
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key
        override fun engineGetCertificateChain(alias: String) = entries[alias]?.certificate?.let { arrayOf(it) }
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.certificate
        override fun engineGetCreationDate(alias: String) = Date()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            entries[alias] = Entry(key, chain?.firstOrNull())
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in entries
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = alias in entries
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            entries.entries.firstOrNull { it.value.certificate == cert }?.key
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("needs KeyGenParameterSpec")
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs KeyGenParameterSpec")
        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec)
            val key = KeyGenerator.getInstance("AES", jvmProvider("KeyGenerator.AES")).apply { init(spec.keySize) }.generateKey()
            entries[spec.keystoreAlias] = Entry(key, null)
            return key
        }
    }

    class EcGenerator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs KeyGenParameterSpec")
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec)
            val pair = KeyPairGenerator.getInstance("EC", jvmProvider("KeyPairGenerator.EC")).apply { initialize(spec.algorithmParameterSpec) }
                .generateKeyPair()
            entries[spec.keystoreAlias] = Entry(pair.private, PublicKeyCertificate(pair.public))
            return pair
        }
    }

    /** The JVM's own provider of [service], never this stand-in. */
    private fun jvmProvider(service: String) = Security.getProviders(service).first { it.name != "AndroidKeyStore" }

    private class StandInProvider : Provider("AndroidKeyStore", "1.0", "test stand-in for AndroidKeyStore") {
        init {
            add("KeyStore", "AndroidKeyStore") { Store() }
            add("KeyGenerator", "AES") { AesGenerator() }
            add("KeyPairGenerator", "EC") { EcGenerator() }
        }

        private fun add(type: String, algorithm: String, create: () -> Any) {
            putService(object : Service(this, type, algorithm, create().javaClass.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = create()
            })
        }
    }

    /** Registers the provider once per JVM; keys are kept until [clear]. */
    fun install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(StandInProvider())
    }

    fun clear() = entries.clear()
}

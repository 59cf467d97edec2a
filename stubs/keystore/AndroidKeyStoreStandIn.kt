// Stands in for Android's "AndroidKeyStore" JCA provider, which Robolectric does not have: it
// generates EC keys under an alias (KeyPairGenerator "EC" with a KeyGenParameterSpec), keeps them in
// this JVM's memory (KeyStore "AndroidKeyStore"), and describes them as software keys (KeyFactory
// "EC" giving a KeyInfo). The keys sign through the JDK's own ECDSA. Tests and the start command call
// install() before anything asks for the provider.
package com.melsavo.os.stubs

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyFactorySpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.KeySpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

class AndroidKeyStoreStandIn : Provider(NAME, "1.0", "stand-in for Android's keystore") {
    init {
        put("KeyStore.$NAME", Store::class.java.name)
        put("KeyPairGenerator.EC", Generator::class.java.name)
        put("KeyFactory.EC", Factory::class.java.name)
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        val keys = ConcurrentHashMap<String, KeyPair>()

        fun install() { if (Security.getProvider(NAME) == null) Security.addProvider(AndroidKeyStoreStandIn()) }
    }

    /** The public key as the keystore hands it out: a certificate that only carries the key. */
    class KeyCert(private val pub: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = pub.encoded
        override fun verify(key: PublicKey) = throw UnsupportedOperationException()
        override fun verify(key: PublicKey, sigProvider: String) = throw UnsupportedOperationException()
        override fun toString() = "stand-in certificate for $pub"
        override fun getPublicKey() = pub
    }

    class Generator : KeyPairGeneratorSpi() {
        private var alias: String? = null
        private var params: AlgorithmParameterSpec? = null
        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            val spec = params as KeyGenParameterSpec
            alias = spec.keystoreAlias
            this.params = spec.algorithmParameterSpec
        }
        override fun generateKeyPair(): KeyPair {
            val kp = KeyPairGenerator.getInstance("EC").apply { initialize(params) }.generateKeyPair()
            keys[alias!!] = kp
            return kp
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.private
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = keys[alias]?.let { arrayOf(KeyCert(it.public)) }
        override fun engineGetCertificate(alias: String): Certificate? = keys[alias]?.let { KeyCert(it.public) }
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            keys[alias]?.let { KeyStore.PrivateKeyEntry(it.private, arrayOf(KeyCert(it.public))) }
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = keys.entries.firstOrNull { it.value.public == cert.publicKey }?.key
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class Factory : KeyFactorySpi() {
        override fun engineGeneratePublic(keySpec: KeySpec): PublicKey = throw UnsupportedOperationException()
        override fun engineGeneratePrivate(keySpec: KeySpec): PrivateKey = throw UnsupportedOperationException()
        override fun engineTranslateKey(key: Key): Key = key
        @Suppress("UNCHECKED_CAST")
        override fun <T : KeySpec> engineGetKeySpec(key: Key, keySpec: Class<T>): T {
            val alias = keys.entries.first { it.value.private == key }.key
            return KeyInfo(alias, false, KeyProperties.ORIGIN_GENERATED, 256, null, null, null,
                KeyProperties.PURPOSE_SIGN, arrayOf(), arrayOf(), arrayOf(KeyProperties.DIGEST_SHA256), arrayOf(),
                false, 0, 0, false, false, false, false, false, false,
                KeyProperties.SECURITY_LEVEL_SOFTWARE, -1) as T
        }
    }
}

// Stand-in for the Android Keystore (a device part Robolectric lacks): a plain JCA provider named
// "AndroidKeyStore" that keeps secret keys in memory, so androidx.security.crypto's MasterKey and
// EncryptedSharedPreferences (via Tink's AndroidKeystoreKmsClient) run for real on the JVM.
// Keys are plain SecretKeySpec("AES"), so Tink's Cipher.getInstance("AES/GCM/NoPadding") on the
// default provider (SunJCE) accepts them. Call install() before the app starts.
package stubs.keystore

import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object InMemoryAndroidKeyStore {
    const val NAME = "AndroidKeyStore"

    /** The one key store every KeyStore.getInstance("AndroidKeyStore") sees: alias to key. */
    internal val keys = ConcurrentHashMap<String, SecretKey>()
    internal val created = ConcurrentHashMap<String, Date>()

    /** Registers the provider unless one named "AndroidKeyStore" is already installed. */
    @JvmStatic
    @Synchronized
    fun install() {
        if (Security.getProvider(NAME) == null) Security.addProvider(StandInProvider())
    }

    internal fun store(alias: String, key: SecretKey) { keys[alias] = key; created[alias] = Date() }
}

class StandInProvider : Provider(InMemoryAndroidKeyStore.NAME, "1.0", "In-memory stand-in for the Android Keystore") {
    init {
        put("KeyStore.${InMemoryAndroidKeyStore.NAME}", InMemoryKeyStoreSpi::class.java.name)
        put("KeyGenerator.AES", InMemoryAesKeyGeneratorSpi::class.java.name)
    }
}

class InMemoryKeyStoreSpi : KeyStoreSpi() {
    private val keys get() = InMemoryAndroidKeyStore.keys

    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineStore(stream: OutputStream?, password: CharArray?) {}
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCreationDate(alias: String): Date? = InMemoryAndroidKeyStore.created[alias]
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        require(key is SecretKey) { "only secret keys are kept" }
        InMemoryAndroidKeyStore.store(alias, SecretKeySpec(key.encoded, key.algorithm))
    }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException("encoded key entries are not supported")
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
        throw UnsupportedOperationException("certificate entries are not supported")
    override fun engineDeleteEntry(alias: String) { keys.remove(alias); InMemoryAndroidKeyStore.created.remove(alias) }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
    override fun engineSize(): Int = keys.size
    override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String): Boolean = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null

    // Android callers pass no protection parameter; the JDK default would refuse that.
    override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
        keys[alias]?.let { KeyStore.SecretKeyEntry(it) }
    override fun engineSetEntry(alias: String, entry: KeyStore.Entry, protParam: KeyStore.ProtectionParameter?) {
        require(entry is KeyStore.SecretKeyEntry) { "only secret key entries are kept" }
        engineSetKeyEntry(alias, entry.secretKey, null, null)
    }
}

/**
 * KeyGenerator "AES" for this provider: init with an android.security.keystore.KeyGenParameterSpec
 * (read through its getKeystoreAlias()/getKeySize() by reflection, so the class of any Robolectric
 * sandbox works); generateKey() stores the new key under that alias.
 */
class InMemoryAesKeyGeneratorSpi : KeyGeneratorSpi() {
    private var alias: String? = null
    private var keySize = 256
    private var random: SecureRandom = SecureRandom()

    override fun engineInit(random: SecureRandom?) =
        throw InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec")
    override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)

    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        val spec = params ?: throw InvalidAlgorithmParameterException("null KeyGenParameterSpec")
        try {
            alias = spec.javaClass.getMethod("getKeystoreAlias").invoke(spec) as String
            val size = spec.javaClass.getMethod("getKeySize").invoke(spec) as Int
            keySize = if (size <= 0) 256 else size
        } catch (e: ReflectiveOperationException) {
            throw InvalidAlgorithmParameterException("not a KeyGenParameterSpec: ${spec.javaClass.name}", e)
        }
        if (keySize !in setOf(128, 192, 256)) throw InvalidAlgorithmParameterException("bad AES key size $keySize")
        random?.let { this.random = it }
    }

    override fun engineGenerateKey(): SecretKey {
        val alias = alias ?: throw IllegalStateException("KeyGenerator not initialized")
        val key = SecretKeySpec(ByteArray(keySize / 8).also(random::nextBytes), "AES")
        InMemoryAndroidKeyStore.store(alias, key)
        return key
    }
}

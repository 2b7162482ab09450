/*
 * Wraps a native library, loaded once, that supplies JSON field names by index, a Base64 root
 * public key, and the routines that build signing strings and check certificate and envelope
 * context. Public methods pull values out of a JSONObject through jsonString, which resolves each
 * key by native index, and pass them to the native side as a string array in a fixed order. Each
 * native-backed method first checks whether the library loaded, and returns an empty string, an
 * empty byte array, a default value or false if it did not.
 */
package top.fenvevik.mytv.legacy.utils

import android.util.Base64
import java.util.Locale
import org.json.JSONObject

object NativeLicenseGuard {
    private const val TAG = "NativeLicenseGuard"

    /**
     * Evaluated once when the object is first touched. A missing or forbidden library is caught
     * here, so the object never throws on load and just runs in fallback mode.
     */
    private val loaded: Boolean = try {
        System.loadLibrary("mytv_guard")
        true
    } catch (e: UnsatisfiedLinkError) {
        false
    } catch (e: SecurityException) {
        false
    }

    fun isAvailable(): Boolean = loaded

    // JSON 字段名由 native 库按索引提供
    fun jsonKey(index: Int): String = if (loaded) nativeJsonKey(index) else ""

    /**
     * Without the library the key is empty, so defaultValue comes back without reading the JSON.
     * With a key, optString also returns defaultValue when that field is absent.
     */
    fun jsonString(json: JSONObject, index: Int, defaultValue: String = ""): String {
        val key = jsonKey(index)
        if (key.isEmpty()) {
            return defaultValue
        }
        return json.optString(key, defaultValue)
    }

    /**
     * Same flow as jsonString but through optLong. For example, an unloaded library with the
     * default of 0L yields 0.
     */
    fun jsonLong(json: JSONObject, index: Int, default: Long = 0L): Long {
        val key = jsonKey(index)
        if (key.isEmpty()) {
            return default
        }
        return json.optLong(key, default)
    }

    /**
     * A zero-length array means no key was available, because the library did not load.
     */
    fun rootPublicKeyBytes(): ByteArray {
        if (!loaded) {
            return ByteArray(0)
        }
        return Base64.decode(nativeRootPublicKeyBase64(), Base64.DEFAULT)
    }

    /**
     * The nine fields are passed in a fixed index order that the native side reads by position, so
     * reordering them changes the resulting string. Absent fields become empty strings.
     */
    fun backendSessionSignData(certificate: JSONObject): String {
        if (!loaded) {
            return ""
        }
        return nativeBackendSessionSignData(arrayOf(
            jsonString(certificate, 0),
            jsonString(certificate, 1),
            jsonString(certificate, 13),
            jsonString(certificate, 2),
            jsonString(certificate, 3),
            jsonString(certificate, 14),
            jsonString(certificate, 8),
            jsonString(certificate, 15),
            jsonString(certificate, 11),
        ))
    }

    /**
     * The domain, the key hash and two certificate fields are lowercased with Locale.US. This
     * makes them independent of the device locale before the native comparison.
     */
    fun verifySessionCertificateContext(
        certificate: JSONObject,
        expectedDomain: String,
        sessionPublicKeySha256: String,
        nowMillis: Long,
    ): Boolean {
        if (!loaded) {
            return false
        }
        val fields = arrayOf(
            jsonString(certificate, 0),
            jsonString(certificate, 11),
            expectedDomain.lowercase(Locale.US),
            jsonString(certificate, 3).lowercase(Locale.US),
            sessionPublicKeySha256.lowercase(Locale.US),
            jsonString(certificate, 15).lowercase(Locale.US),
            jsonString(certificate, 8),
        )
        return nativeVerifySessionCertificate(fields, nowMillis)
    }

    /**
     * Envelope fields 0 through 12 are passed in index order.
     */
    fun runtimeEnvelopeSignData(envelope: JSONObject): String {
        if (!loaded) {
            return ""
        }
        return nativeRuntimeEnvelopeSignData(arrayOf(
            jsonString(envelope, 0),
            jsonString(envelope, 1),
            jsonString(envelope, 2),
            jsonString(envelope, 3),
            jsonString(envelope, 4),
            jsonString(envelope, 5),
            jsonString(envelope, 6),
            jsonString(envelope, 7),
            jsonString(envelope, 8),
            jsonString(envelope, 9),
            jsonString(envelope, 10),
            jsonString(envelope, 11),
            jsonString(envelope, 12),
        ))
    }

    /**
     * Caller-supplied values mostly sit next to envelope values in the array. Field 8 falls back
     * to "0" when it is missing, rather than the empty string.
     */
    fun verifyEnvelopeContext(
        envelope: JSONObject,
        expectedDomain: String,
        nonce: String,
        deviceId: String,
        appVersion: String,
        buildId: String,
        expectedPayloadHash: String,
        actualAppCert: String,
        nowMillis: Long,
    ): Boolean {
        if (!loaded) {
            return false
        }
        val fields = arrayOf(
            expectedDomain.lowercase(Locale.US),
            jsonString(envelope, 3).lowercase(Locale.US),
            nonce,
            jsonString(envelope, 7),
            deviceId,
            jsonString(envelope, 4),
            appVersion,
            jsonString(envelope, 5),
            buildId,
            jsonString(envelope, 6),
            jsonString(envelope, 11),
            expectedPayloadHash.lowercase(Locale.US),
            jsonString(envelope, 10),
            actualAppCert,
            jsonString(envelope, 12),
            jsonString(envelope, 8, "0"),
        )
        return nativeVerifyEnvelopeContext(fields, nowMillis)
    }

    /**
     * These are bound through JNI to the library loaded above. Calling them when the load failed
     * would throw UnsatisfiedLinkError, which is why every caller checks loaded first.
     */
    private external fun nativeJsonKey(index: Int): String
    private external fun nativeVerifyEnvelopeContext(values: Array<String>, nowMillis: Long): Boolean
    private external fun nativeVerifySessionCertificate(values: Array<String>, nowMillis: Long): Boolean
    private external fun nativeRuntimeEnvelopeSignData(values: Array<String>): String
    private external fun nativeBackendSessionSignData(values: Array<String>): String
    private external fun nativeRootPublicKeyBase64(): String
}

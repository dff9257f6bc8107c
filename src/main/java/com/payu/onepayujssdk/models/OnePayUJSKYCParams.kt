/*
 * Holds KYC inputs and turns them into form POST fields plus a SHA-256 checksum. secureCode goes
 * into the checksum but never into the form map. consent goes into the form but not the checksum,
 * and environment goes into neither.
 */
package com.payu.onepayujssdk.models

import com.payu.onepayujssdk.enums.EnvironmentType
import java.security.MessageDigest

data class OnePayUJSKYCParams(
    val clientTxnId: String,
    val customerMobile: String,
    val consent: String,
    val clientId: String,
    val entityId: String,
    val bankId: String,
    val modeId: String,
    val redirectionUrl: String,
    val secureCode: String,
    val environment: EnvironmentType
) {
    /**
     * Returns a map containing the data needed for HTML form submission
     * with pre-calculated checksum included.
     *
     * @return Map of string key-value pairs for form submission
     */
    fun getFormPostData(): Map<String, String> {
        // Recomputed on every call, so the checksum always matches the current field values.
        val checksum = generateChecksum()

        // Return a map with all parameters needed for form submission
        // in the exact required names and order
        return mapOf(
            "clientTxnId" to clientTxnId,
            "customerMobile" to customerMobile,
            "consent" to consent,
            "clientId" to clientId,
            "entityId" to entityId,
            "bankId" to bankId,
            "modeId" to modeId,
            "redirectionUrl" to redirectionUrl,
            "checkSum" to checksum
        )
    }
    
    /**
     * Hex representation of SHA-256 checksum computed as
     * clientTxnId|customerMobile|clientId|entityId|bankId|modeId|redirectionUrl|secureCode
     */
    fun generateChecksum(): String {
        // The field order must stay fixed to match the documented checksum layout. A field that
        // contains "|" shifts the boundaries. For example, T1, 98, C, E, B, M, url and S hash as
        // "T1|98|C|E|B|M|url|S".
        val stringToHash = listOf(
            clientTxnId,
            customerMobile,
            clientId,
            entityId,
            bankId,
            modeId,
            redirectionUrl,
            secureCode
        ).joinToString(separator = "|")

        val bytes = stringToHash.toByteArray(Charsets.UTF_8)
        val md = MessageDigest.getInstance("SHA-256")
        // SHA-256 always yields 32 bytes.
        val digest = md.digest(bytes)
        // For a Byte, %02x prints the unsigned value as two lowercase hex digits, so -1 becomes
        // "ff" and the result is always 64 characters.
        return digest.fold("") { str, it -> str + "%02x".format(it) }
    }
}

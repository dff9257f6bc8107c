/*
 * Callback contract the host implements: it reports errors and cancellation, computes hashes on
 * the SDK's behalf, and optionally receives KYC results.
 */
package com.payu.onepayujssdk.listeners

import java.util.HashMap

/**
 * Callback interface for SDK operations.
 */
interface OnePayUJSListener {
    /**
     * For example, the map overload of showCards sends code 3 with "Invalid params".
     */
    fun onError(code: Int, message: String)
    /**
     * map holds hashName and hashString. The host must return its result through the given
     * listener.
     */
    fun generateHash(map: HashMap<String, String>, hashGenerationOnePayUJKListener : OnePayUJSHashGenerationListener)
    fun onCancel()

    /**
     * Called when KYC process completes within the web view.
     * 
     * @param status The status code of the KYC process
     * @param message The status message describing the result
     * @param docId The document ID associated with the KYC process
     */
    fun onKYCCompletion(status: String, message: String, docId: String) {
        // Default implementation does nothing, allowing implementers to override
    }
}

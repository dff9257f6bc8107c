/*
 * Receives generated hashes and picks the one named by this handler's hash type, logging the
 * outcome. It then either forwards that value with the original payload to the callback or reports
 * error code 1 to the listener.
 */
package com.payu.onepayujssdk.utils

import android.app.Activity
import com.payu.onepayujssdk.enums.HashType
import com.payu.onepayujssdk.listeners.OnePayUJSHashGenerationListener
import com.payu.onepayujssdk.listeners.OnePayUJSListener

internal class HashResultHandler(
    private val hashType: HashType,
    private val activity: Activity,
    private val callback: (hashValue: String, payload: String) -> Unit,
    private val payload: String,
    private val listener: OnePayUJSListener
) : OnePayUJSHashGenerationListener {
    override fun onHashGenerated(map: HashMap<String, String>) {
        // The map is keyed by the enum constant's name, so a missing entry or a null value both
        // lead to the error branch.
        val hashValue = map[hashType.name]
        hashValue?.let {
            EventLogger.logEvent(
                activity,
                "PPI SDK Hash",
                "HashValue" + it,
                "Info",
                "Low"
            )
            callback(hashValue, payload)
        } ?: run {
            EventLogger.logEvent(
                activity,
                "PPI SDK Hash",
                "1_Hash is invalid",
                "Error",
                "High"
            )
            // The callback is not called on this path, so the pending payload is dropped.
            listener.onError(1, "Hash is invalid")
        }
    }

}

/*
 * Receives the generated hashes and picks the one keyed by the requested hash type's name. It then
 * passes that hash with the stored date to the continuation callback, or reports error code 1.
 */
package com.payu.onepayujssdk.utils

import android.app.Activity
import com.payu.onepayujssdk.enums.HashType
import com.payu.onepayujssdk.listeners.OnePayUJSHashGenerationListener
import com.payu.onepayujssdk.listeners.OnePayUJSListener

class HashGenerationCallback(private val hashType: HashType, private val activity: Activity,
                             private val callback: (String, String)-> Unit,
                             private val date: String, private val listener: OnePayUJSListener
): OnePayUJSHashGenerationListener {

    override fun onHashGenerated(map: HashMap<String, String>) {
        // A missing key and a null value both count as an invalid hash.
        val response = map[hashType.name]
        if (response != null) {
            EventLogger.logEvent(activity, "PPI SDK Hash", "HashValue$response", "Info", "Low")
            callback.invoke(response, date)
        }
        else {
            EventLogger.logEvent(activity, "PPI SDK Hash", "1_Hash is invalid", "Error", "High")
            listener.onError(1, "Hash is invalid")
        }
    }

}

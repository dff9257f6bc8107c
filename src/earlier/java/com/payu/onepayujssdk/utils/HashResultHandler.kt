/*
 * Receives the hashes the merchant generated and passes the one stored under the hash type's name,
 * together with the saved date, to the callback; otherwise it reports error 1.
 */
package com.payu.onepayujssdk.utils

import com.payu.onepayujssdk.enums.HashType
import com.payu.onepayujssdk.listeners.OnePayUJSHashGenerationListener
import com.payu.onepayujssdk.listeners.OnePayUJSListener

/**
 * Launches the SDK Interface for Merchant with obtained hash
 */
class HashResultHandler(val hashType : HashType, val callback: (hash: String,date: String) -> Unit, val date: String, val listener: OnePayUJSListener) : OnePayUJSHashGenerationListener {
    override fun onHashGenerated(map: HashMap<String, String>) {
        // A missing key gives null, which takes the onError path.
        val hash = map[hashType.name]
        hash?.let {hash->
            callback(hash,date)
        } ?: listener.onError(1,"Hash is invalid")
    }
}

/*
 * Holds one session's setup values: environment, merchant and wallet identity, reference id, a
 * redirect target, optional extra parameters and hashes.
 */
package com.payu.onepayujssdk.models

data class OnePayUJSParams(
    val environment: String,
    val merchantKey: String,
    val mobileNumber: String,
    val walletIdentifier: String,
    val walletUrn: String,
    val referenceId: String,
    val redirectUrl: String = "https://www.google.co.in/",
    val additionalParams: HashMap<String, Any?>? = hashMapOf(),
    val hashes: OnePayUJSHashes? = null
)

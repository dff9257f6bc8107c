/*
 * Holder for an optional card hash, null when none is set.
 */
package com.payu.onepayujssdk.models

data class OnePayUJSHashes(
    val cardHash: String? = null
)

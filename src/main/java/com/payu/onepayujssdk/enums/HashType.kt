/*
 * Lists the two kinds of hash, CARD and WALLET, as fixed constants.
 */
package com.payu.onepayujssdk.enums

enum class HashType {
  CARD,
  WALLET;
}

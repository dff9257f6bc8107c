/*
 * Lists the two environment choices, PROD and TEST, as fixed constants.
 */
package com.payu.onepayujssdk.enums

enum class EnvironmentType {
  PROD,
  TEST;
}

/*
 * Keeps one process-wide params and listener pair, both null until assigned.
 */
package com.payu.onepayujssdk.models

import com.payu.onepayujssdk.listeners.OnePayUJSListener

object OnePayUJSStore {
  var params: OnePayUJSParams? = null
  var listener: OnePayUJSListener? = null
}

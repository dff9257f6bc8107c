package com.payu.onepayujssdk.listeners

import java.util.HashMap

/**
 * Receives the hash result; showCards passes a HashResultHandler here.
 */
interface OnePayUJSHashGenerationListener {
  fun onHashGenerated(hashData: HashMap<String, String>)
}

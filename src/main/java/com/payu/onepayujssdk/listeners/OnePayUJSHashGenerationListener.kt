package com.payu.onepayujssdk.listeners

import java.util.HashMap

/**
 * Receives the hash result; showCards passes a HashGenerationCallback here.
 */
interface OnePayUJSHashGenerationListener {
  fun onHashGenerated(hashData: HashMap<String, String>)
}

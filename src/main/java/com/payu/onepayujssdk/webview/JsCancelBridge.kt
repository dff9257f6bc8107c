package com.payu.onepayujssdk.webview

import android.webkit.JavascriptInterface
import androidx.fragment.app.FragmentActivity
import com.payu.onepayujssdk.models.OnePayUJSStore
import com.payu.onepayujssdk.utils.EventLogger

class JsCancelBridge(private val activity: FragmentActivity) {
    /**
     * Called from page JavaScript on the WebView's bridge thread, so the work is handed to the
     * main thread.
     */
    @JavascriptInterface
    fun onCancel(message: String) = activity.runOnUiThread {
        // Removes the card fragment added with addToBackStack during init.
        activity.supportFragmentManager.popBackStack()
        EventLogger.logEvent(activity, "PPI Sdk Callback", "onCancel", "Info", "Low")
        OnePayUJSStore.listener?.onCancel()
        // Cleared after notifying, so later callbacks cannot reach this listener or its params.
        OnePayUJSStore.listener = null
        OnePayUJSStore.params = null
    }
}

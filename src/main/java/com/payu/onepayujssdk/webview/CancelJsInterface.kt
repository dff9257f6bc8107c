package com.payu.onepayujssdk.webview

import android.webkit.JavascriptInterface
import androidx.fragment.app.FragmentActivity
import com.payu.onepayujssdk.models.SdkConfigHolder

/**
 * JS Interface Class for receiving txn cancelled callback from UI
 */
class CancelJsInterface(val activity: FragmentActivity) {
    @JavascriptInterface
    fun onCancel(message: String) = activity.runOnUiThread {
        // Runs on the main thread, not the WebView's bridge thread. The message argument is
        // ignored. The listener is notified and then cleared, so a repeated cancel finds no
        // listener to notify.
        activity.supportFragmentManager.popBackStack()
        SdkConfigHolder.listener?.onCancel()
        SdkConfigHolder.listener = null
        SdkConfigHolder.params = null
    }
}

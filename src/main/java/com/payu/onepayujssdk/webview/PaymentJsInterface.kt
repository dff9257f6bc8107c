package com.payu.onepayujssdk.webview

import android.webkit.JavascriptInterface

import androidx.fragment.app.FragmentActivity

import com.payu.onepayujssdk.models.SdkConfigHolder
import com.payu.onepayujssdk.utils.EventLogger

class PaymentJsInterface(private val activity: FragmentActivity,) {

    // Called on the WebView's bridge thread, so the work is handed to the main thread.
    @JavascriptInterface
    fun onCancel(message : String) = activity.runOnUiThread {
        activity.supportFragmentManager.popBackStack()
        EventLogger.logEvent(activity, "PPI Sdk Callback", "onCancel", "Info", "Low")
        SdkConfigHolder.listener?.onCancel()
        // Clear all SdkConfigHolder references once the transaction is closed.
        SdkConfigHolder.listener = null
        SdkConfigHolder.params = null
        SdkConfigHolder.kycParams = null

    }
}

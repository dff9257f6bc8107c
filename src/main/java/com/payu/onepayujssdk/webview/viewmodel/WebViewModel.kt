/*
 * Bundles the activity, hash, date, params and listener for one web flow, and keeps the open
 * PayUWebDialog so dismissDialog can close it.
 */
package com.payu.onepayujssdk.webview.viewmodel

import androidx.fragment.app.FragmentActivity
import com.payu.onepayujssdk.listeners.OnePayUJSListener
import com.payu.onepayujssdk.models.OnePayUJSParams
import com.payu.onepayujssdk.webview.view.PayUWebDialog

class WebViewModel(
    val activity: FragmentActivity,
    val hash: String?,
    val date: String,
    val onePayUJSParams: OnePayUJSParams,
    val onePayUJSListener: OnePayUJSListener
) {

    var dialog: PayUWebDialog? = null

    fun dismissDialog() {
        // A dialog that exists but is not showing is left as is, and its reference is kept.
        if (dialog != null && dialog!!.isShowing) {
            dialog!!.dismiss()
            dialog = null
        }
    }
}

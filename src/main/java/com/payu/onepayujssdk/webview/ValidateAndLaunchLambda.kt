/*
 * Works as a callback that takes a hash and a date and builds a view model from them and the
 * stored activity, params and listener. It then has that view model validate them. On failure it
 * logs the error and reports it to the listener with code 3. On success it stores the listener and
 * params in SdkConfigHolder and adds the web view fragment over the activity's content area.
 */
package com.payu.onepayujssdk.webview

import androidx.fragment.app.FragmentActivity

import com.payu.onepayujssdk.listeners.OnePayUJSListener
import com.payu.onepayujssdk.models.OnePayUJSParams
import com.payu.onepayujssdk.models.SdkConfigHolder
import com.payu.onepayujssdk.utils.EventLogger
import com.payu.onepayujssdk.webview.view.OnePayUWebViewFragment
import com.payu.onepayujssdk.webview.viewmodel.OnePayUWebViewViewModel

// Validates the SDK params for the given hash and date, then either reports
// the error to the listener or opens the web view fragment.
class ValidateAndLaunchLambda(
    private val activity: FragmentActivity,
    private val params: OnePayUJSParams,
    private val listener: OnePayUJSListener
) : (String, String) -> Unit {

    override fun invoke(hash: String, date: String) {
        val onePayUWebViewViewModel = OnePayUWebViewViewModel(activity, hash, date, params, listener)
        val errorMessage = onePayUWebViewViewModel.validateParams()

        // A non-empty message means validation failed; its last two characters are dropped before
        // it is logged and reported.
        if (errorMessage.isNotEmpty()) {
            EventLogger.logEvent(
                activity,
                "PPI Sdk Init",
                "3" + errorMessage.dropLast(2),
                "Error",
                "High"
            )
            listener.onError(3, errorMessage.dropLast(2))
        } else {
            // PaymentJsInterface.onCancel later reads the listener from here and then clears these
            // fields.
            SdkConfigHolder.listener = listener
            SdkConfigHolder.params = params
            val onePayUWebViewFragment = OnePayUWebViewFragment.newInstance(onePayUWebViewViewModel)
            activity.supportFragmentManager
                .beginTransaction()
                .apply {
                    // If newInstance returns null, no fragment is added and the transaction is
                    // never committed.
                    onePayUWebViewFragment?.let { fragment ->
                        this.add(android.R.id.content, fragment, "cardFragment").addToBackStack(null).commit()
                    }
                }
            // Runs the commit right away, so the fragment is attached before the success event is
            // logged.
            activity.supportFragmentManager.executePendingTransactions()
            EventLogger.logEvent(
                activity,
                "PPI Sdk Init",
                "PPI Sdk Validation Success",
                "Info",
                "Low"
            )
        }
    }
}

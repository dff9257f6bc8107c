/*
 * Checks the merchant parameters and the generated hash, then either reports every failed check at
 * once as error code 3 or opens the card screen. On success it stores the listener and params in
 * OnePayUJSStore and adds CardFragment on the back stack, where JsCancelBridge later pops it and
 * clears the store.
 */
package com.payu.onepayujssdk.webview

import androidx.fragment.app.FragmentActivity
import com.payu.onepayujssdk.listeners.OnePayUJSListener
import com.payu.onepayujssdk.models.OnePayUJSParams
import com.payu.onepayujssdk.models.OnePayUJSStore
import com.payu.onepayujssdk.enums.EnvironmentType
import com.payu.onepayujssdk.utils.EventLogger
import com.payu.onepayujssdk.webview.view.CardFragment
import com.payu.onepayujssdk.webview.viewmodel.WebViewModel
import java.util.regex.Pattern

class InitValidationAction(
    private val activity: FragmentActivity,
    private val params: OnePayUJSParams,
    private val listener: OnePayUJSListener
) : (String, String) -> Unit {
    override fun invoke(hash: String, date: String) {
        val viewModel = WebViewModel(activity, hash, date, params, listener)
        var error = ""
        // Only the exact names of PROD or TEST pass; any other value, including a lowercase name,
        // is reported.
        if (viewModel.params.environment.isEmpty() || (viewModel.params.environment != EnvironmentType.PROD.name && viewModel.params.environment != EnvironmentType.TEST.name))
            error+="environment is missing, "
        if (viewModel.params.merchantKey.isEmpty())
            error+="merchantKey is missing, "
        if (viewModel.params.walletUrn.isEmpty())
            error+="walletUrn is missing, "
        // matches() needs the whole string to fit, so only ten digits starting with 6 to 9 pass,
        // e.g. 9876543210; a wrong format gets the same missing message.
        if (!Pattern.compile("[6789][0-9]{9}?").matcher(viewModel.params.mobileNumber).matches())
            error+="mobileNumber is missing, "
        if (viewModel.params.referenceId.isEmpty())
            error+="referenceId is missing, "
        if (viewModel.params.walletIdentifier.isEmpty())
            error+="walletIdentifier is missing, "
        if (viewModel.hash.isNullOrEmpty())
            error+="hash is missing, "

        if(error.isNotEmpty()){
            // Every message ends with ", ", so dropLast(2) trims the last separator, e.g. "hash is
            // missing".
            EventLogger.logEvent(activity, "PPI Sdk Init", "3"+error.dropLast(2), "Error", "High")
            listener.onError(3, error.dropLast(2))
        }
        else{
            // These are set before the fragment is added so bridge callbacks such as
            // JsCancelBridge can reach them.
            OnePayUJSStore.listener = listener
            OnePayUJSStore.params = params
            val cardFragment = CardFragment(viewModel)
            activity.supportFragmentManager.beginTransaction()
                .add(android.R.id.content, cardFragment, "cardFragment").addToBackStack(null).commit()
            // Runs the commit at once so the fragment is attached before the success event is
            // logged.
            activity.supportFragmentManager.executePendingTransactions()
            EventLogger.logEvent(activity, "PPI Sdk Init", "PPI Sdk Validation Success", "Info", "Low")
        }
    }
}

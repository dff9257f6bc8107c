/*
 * Serves as the hash-ready callback. When invoked with a hash and date, it builds a CardViewModel
 * and checks each param and the hash. It then either reports every failure at once through
 * onError(3), or stores the listener and params in PaymentSession and shows a CardFragment over
 * the activity's content. The fragment transaction is run immediately, so the fragment is attached
 * by the time the call returns.
 */
package com.payu.onepayujssdk.webview

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import com.payu.onepayujssdk.enums.EnvironmentType
import com.payu.onepayujssdk.listeners.OnePayUJSListener
import com.payu.onepayujssdk.models.OnePayUJSParams
import com.payu.onepayujssdk.models.PaymentSession
import com.payu.onepayujssdk.webview.view.CardFragment
import com.payu.onepayujssdk.webview.viewmodel.CardViewModel
import java.util.regex.Pattern

class HashReadyLauncher(val activity: FragmentActivity,
                        val params: OnePayUJSParams,
                        val listener: OnePayUJSListener
) :
    (String,String) -> Unit {


    override fun invoke(hash: String, date: String) {
        validateAndShow(hash, date)
    }

    fun validateAndShow(hash: String, date: String) {
        val viewModel = CardViewModel(activity,hash,date,params,listener)
        // Each failing check appends "<field> is missing, ", so several problems arrive in one
        // message.
        var msg = ""

        // Only the exact PROD or TEST enum names pass; any other value is reported as missing.
        if (viewModel.params.environment.isEmpty() ||
            (viewModel.params.environment != EnvironmentType.PROD.name &&
                    viewModel.params.environment != EnvironmentType.TEST.name)
        ) {
            msg += "environment is missing, "
        }

        if (viewModel.params.merchantKey.isEmpty()) {
            msg += "merchantKey is missing, "
        }

        if (viewModel.params.walletUrn.isEmpty()) {
            msg += "walletUrn is missing, "
        }

        // matches() needs the whole number to fit: ten digits starting with 6–9. For example,
        // 9876543210 passes, while 5876543210 and 987654321 fail.
        val regex = Pattern.compile("[6789][0-9]{9}?")
        if (!regex.matcher(viewModel.params.mobileNumber).matches()) {
            msg += "mobileNumber is missing, "
        }
        if (viewModel.params.referenceId.isEmpty()) {
            msg += "referenceId is missing, "
        }
        if (viewModel.params.walletIdentifier.isEmpty()) {
            msg += "walletIdentifier is missing, "
        }
        if (viewModel.hash.isNullOrEmpty()) {
            msg += "hash is missing, "
        }

        if (msg.isNotEmpty()) {
            // dropLast(2) strips the trailing ", " left by the last entry.
            listener.onError(3, msg.dropLast(2))
        } else {
            PaymentSession.listener = listener
            PaymentSession.params = params
            val paymentFragment = CardFragment(viewModel)
            val tag = "cardFragment"
            val transaction: FragmentTransaction =
                activity.supportFragmentManager.beginTransaction()
            transaction.add(android.R.id.content, paymentFragment, tag)
                    .addToBackStack(null).commit()
            // Runs the committed transaction now rather than on a later main-loop pass.
            activity.supportFragmentManager.executePendingTransactions()
        }
    }
}

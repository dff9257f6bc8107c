/*
 * Starts two flows for the host app. The card flow builds a timestamped hash request and hands it
 * to the host's listener. The KYC flow stacks a web-view fragment over the activity. The map
 * overload of showCards checks the keys, builds OnePayUJSParams and calls the typed overload. The
 * typed overload launches nothing in its own body. Instead, generateHash receives a
 * HashResultHandler that carries the ValidateAndLaunchLambda and the date string. initiateKYC
 * writes the listener and params into SdkConfigHolder before it creates the fragment.
 */
package com.payu.onepayujssdk

import androidx.fragment.app.FragmentActivity
import com.payu.onepayujssdk.enums.EnvironmentType
import com.payu.onepayujssdk.enums.HashType
import com.payu.onepayujssdk.listeners.OnePayUJSListener
import com.payu.onepayujssdk.models.OnePayUJSKYCParams
import com.payu.onepayujssdk.models.OnePayUJSParams
import com.payu.onepayujssdk.models.SdkConfigHolder
import com.payu.onepayujssdk.utils.EventLogger
import com.payu.onepayujssdk.utils.HashResultHandler
import com.payu.onepayujssdk.webview.ValidateAndLaunchLambda
import com.payu.onepayujssdk.webview.view.OnePayUWebViewFragment
import com.payu.onepayujssdk.webview.viewmodel.OnePayUWebViewViewModel
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object OnePayUJSSDK {
    @JvmStatic
    fun showCards(
        activity: FragmentActivity,
        onePayUJSParams: OnePayUJSParams,
        onePayUJSListener: OnePayUJSListener
    ) {
        val type = HashType.CARD
        // Built now but only passed on inside the HashResultHandler below, so it runs only if that
        // handler uses it.
        val validateAndLaunch = ValidateAndLaunchLambda(activity, onePayUJSParams, onePayUJSListener)
        val now = Date()
        val calendar = Calendar.getInstance()
        val tz = TimeZone.getTimeZone("UTC")
        calendar.timeZone = tz
        calendar.time = now
        val utcTime = calendar.time

        // The formatter renders utcTime in UTC, whatever the device's zone, so the literal GMT is
        // true.
        val dateFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
        dateFormat.timeZone = tz
        val dateString = dateFormat.format(utcTime)

        // type is fixed to CARD above, so body is the JSON of the card params. A null redirectUrl
        // is sent as a single space, not left out.
        val body: String = if (type == HashType.CARD) JSONObject().apply {
            put("merchantKey", onePayUJSParams.merchantKey)
            put("mobileNumber", onePayUJSParams.mobileNumber)
            put("redirectUrl", onePayUJSParams.redirectUrl ?: " ")
            put("referenceId", onePayUJSParams.referenceId)
            put("walletIdentifier", onePayUJSParams.walletIdentifier)
            put("walletUrn", onePayUJSParams.walletUrn)
        }.toString()
        else ""

        val hashData = HashMap<String, String>().apply {
            put("hashName", type.name)
            // The hashed text ends with a trailing pipe, as in {"merchantKey":…}|EEE, dd MMM yyyy
            // HH:mm:ss GMT|.
            put("hashString", "$body|$dateString|")
        }
        EventLogger.logEvent(
            activity,
            "PPI SDK Hash",
            "HashData$hashData",
            "Info",
            "Low"
        )

        // The host computes the hash. The handler is given the same dateString that went into
        // hashString, so the result can be paired with the exact timestamp it covers.
        onePayUJSListener.generateHash(
            hashData,
            HashResultHandler(
                hashType = type,
                activity = activity,
                callback = validateAndLaunch,
                payload = dateString,
                listener = onePayUJSListener
            )
        )
    }

    @JvmStatic
    fun showCards(
        activity: FragmentActivity,
        params: HashMap<String, Any>,
        onePayUJSListener: OnePayUJSListener
    ) {
        // These five keys are required, but walletUrn is not. A missing walletUrn becomes "", which
        // validation then reports as missing.
        val onePayUJSParams = when (
                params.let {
                    it.containsKey("environment") &&
                            it.containsKey("merchantKey") &&
                            it.containsKey("mobileNumber") &&
                            it.containsKey("referenceId") &&
                            it.containsKey("walletIdentifier")
                }
            ) {
            false -> null
            else -> OnePayUJSParams(
                environment = if (params["environment"].toString()
                        .equals("0")
                ) EnvironmentType.PROD.name else EnvironmentType.TEST.name,
                merchantKey = params["merchantKey"].toString(),
                mobileNumber = params["mobileNumber"].toString(),
                walletIdentifier = params["walletIdentifier"].toString(),
                walletUrn = params["walletUrn"]?.toString() ?: "",
                referenceId = params["referenceId"].toString()
            )
        }

        return onePayUJSParams.let {
            if (onePayUJSParams == null) {
                // Hand-builds a JSON dump in which keys and String values are quoted and escaped
                // and others use toString. A comma goes after every entry whose key differs from
                // the last entry's key, so {a="x", b=2} logs {"a":"x", "b":2}.
                EventLogger.logEvent(
                    activity,
                    "PPI Sdk Init",
                    "3_Invalid params_${
                        params.entries.run {
                            var str = "{"
                            forEach { (key, value) ->
                                str += "${JSONObject.quote(key)}:"
                                if (value is String) str += JSONObject.quote(value)
                                else str += value.toString()
                                if (last().key != key) str += ", "
                            }
                            str += "}"
                            str
                        }
                    }",
                    "Error",
                    "High"
                )
                // Code 3 matches the "3_" prefix in the log text above.
                onePayUJSListener.onError(3, "Invalid params")
            } else {
                showCards(
                    activity,
                    onePayUJSParams,
                    onePayUJSListener
                )
            }
        }
    }

    /**
     * Initiates a KYC flow within the web view.
     *
     * @param activity The FragmentActivity context
     * @param kycParams The KYC parameters including clientTxnId, customerMobile, etc.
     * @param onePayUJSListener The listener for KYC callbacks
     */
    @JvmStatic
    fun initiateKYC(
        activity: FragmentActivity,
        kycParams: OnePayUJSKYCParams,
        onePayUJSListener: OnePayUJSListener
    ) {
        // Stored in shared state before the fragment exists, so anything that reads
        // SdkConfigHolder during fragment setup sees these values.
        SdkConfigHolder.listener = onePayUJSListener
        SdkConfigHolder.kycParams = kycParams

        val viewModel = OnePayUWebViewViewModel(activity, kycParams, onePayUJSListener)
        val fragment = OnePayUWebViewFragment.newInstance(viewModel)

        // The activity's content root, so the fragment is laid over the whole existing UI.
        val container = android.R.id.content

        val transaction = activity.supportFragmentManager.beginTransaction()
        fragment?.let {
            // The "kycFragment" tag allows later lookup. The back-stack entry lets Back pop the
            // fragment. If newInstance returns null, nothing is committed.
            transaction.add(container, it, "kycFragment")
                .addToBackStack(null)
                .commit()
        }

        // Runs the commit at once, so the fragment is attached before this method returns and
        // logs.
        activity.supportFragmentManager.executePendingTransactions()

        EventLogger.logEvent(
            activity,
            "PPI Sdk Init",
            "KYC_INIT_SUCCESS",
            "Info",
            "Low"
        )
    }
}

package com.payu.onepayujssdk

import androidx.fragment.app.FragmentActivity
import com.payu.onepayujssdk.enums.EnvironmentType
import com.payu.onepayujssdk.enums.HashType
import com.payu.onepayujssdk.listeners.OnePayUJSListener
import com.payu.onepayujssdk.models.OnePayUJSParams
import com.payu.onepayujssdk.utils.HashResultHandler
import com.payu.onepayujssdk.webview.HashReadyLauncher
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.jvm.JvmStatic
import org.json.JSONObject

/**
 * Object for OnePayUJSSDK which launches the SDK interface to Merchant
 */
object OnePayUJSSDK {
    /**
     * This method will be called by the merchant app to launch the SDK interface
     *
     * @param activity Current active activity of merchant app
     * @param onePayUJSParams Data from Merchant app
     * @param onePayUJSListener Callback listener for various operations
     */
    @JvmStatic
    fun showCards(activity: FragmentActivity, onePayUJSParams: OnePayUJSParams, onePayUJSListener: OnePayUJSListener) {
        // Only CARD is built here, so the branch below that yields an empty JSON prefix never
        // runs.
        val type = HashType.CARD
        val callback = HashReadyLauncher(activity,onePayUJSParams,onePayUJSListener)

        // Calendar zone is UTC, and the formatter below renders in that zone too, so the literal
        // 'GMT' is true.
        val date = java.util.Date()
        val calendar = Calendar.getInstance()
        calendar.timeZone = TimeZone.getTimeZone("UTC")
        calendar.time = date
        // Locale.US keeps day and month names in English whatever the device locale.
        val dateString = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).apply {
            timeZone = calendar.timeZone
        }.format(
            calendar.time
        )
        val hashMap = HashMap<String, String>()
        hashMap["hashName"] = type.name

        var hash = when(type){
            HashType.CARD -> {
                val jsonObject = JSONObject()
                jsonObject.put("merchantKey", onePayUJSParams.merchantKey)
                jsonObject.put("mobileNumber",onePayUJSParams.mobileNumber)
                // A null redirectUrl is sent as a single space, because JSONObject.put with null
                // would drop the key.
                jsonObject.put("redirectUrl", onePayUJSParams.redirectUrl ?: " ")
                jsonObject.put("referenceId",onePayUJSParams.referenceId)
                jsonObject.put("walletIdentifier",onePayUJSParams.walletIdentifier)
                jsonObject.put("walletUrn",onePayUJSParams.walletUrn)
                jsonObject.toString()
            }
            else -> ""
        }
        // The string to sign is the JSON followed by "|date|". The same dateString travels with
        // the handler so the launcher gets the exact value that was signed.
        hash += "|${dateString}|"

        hashMap["hashString"] = hash
        onePayUJSListener.generateHash(hashMap,HashResultHandler(type, callback,dateString,onePayUJSListener))
    }

    /**
     * This method launches the SDK interface with the params given as a HashMap
     *
     * @param activity Current active activity of merchant app
     * @param params Data from Merchant app as a HashMap
     * @param onePayUJSListener Callback listener for various operations
     */
    @JvmStatic
    fun showCards(activity: FragmentActivity, params: HashMap<String,Any>, onePayUJSListener: OnePayUJSListener) {
        // All five keys must be present, otherwise the listener gets error 3. walletUrn is
        // optional here; a missing one becomes "", which validation then reports as missing.
        val onePayUJSParams = if (params.containsKey("environment") && params.containsKey("merchantKey") && params.containsKey("mobileNumber") &&
                    params.containsKey("referenceId") && params.containsKey("walletIdentifier")){
            OnePayUJSParams(
                if (params["environment"].toString() == "0") EnvironmentType.PROD.name else EnvironmentType.TEST.name,
                params["merchantKey"].toString(),
                params["mobileNumber"].toString(),
                params["walletIdentifier"].toString(),
                params["walletUrn"]?.toString() ?: "",
                params["referenceId"].toString()
            )
        } else null
        if (onePayUJSParams != null) {
            showCards(activity,onePayUJSParams,onePayUJSListener)
        } else
            onePayUJSListener.onError(3,"Invalid params")
    }
}

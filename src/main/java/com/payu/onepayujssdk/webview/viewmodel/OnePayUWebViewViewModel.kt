/*
 * Holds the inputs for a web view flow in one of two modes, KYC or loyalty card, which is fixed by
 * the constructor used, and turns them into a target URL and a POST body. The caller validates
 * with validateParams, then builds the request from getURL, getURLEndpoint and fetchCardRequest.
 * The non-null assertions there rely on the constructor having set the params for the matching
 * mode. The loader dialog is created lazily and shared between show and hide calls, while back
 * navigation and cancellation go through the activity and SdkConfigHolder.
 */
package com.payu.onepayujssdk.webview.viewmodel

import androidx.fragment.app.FragmentActivity
import com.payu.onepayujssdk.enums.EnvironmentType
import com.payu.onepayujssdk.listeners.OnePayUJSListener
import com.payu.onepayujssdk.models.OnePayUJSKYCParams
import com.payu.onepayujssdk.models.OnePayUJSParams
import com.payu.onepayujssdk.models.SdkConfigHolder
import com.payu.onepayujssdk.webview.view.PayUWebDialog
import org.json.JSONObject
import java.net.URLEncoder
import java.util.regex.Pattern

class OnePayUWebViewViewModel {

    val activity: FragmentActivity
    private val hash: String?
    private val date: String
    private val onePayUJSParams: OnePayUJSParams?

    companion object {
        private const val KYC_URL = "https://kyc.payments.example/api/kyc/v1/initiate"
        private const val KYC_URL_TEST =
            "https://kyc-test.payments.example/api/kyc/v1/initiate"
        private const val LOYALTY_CARD_URL = "https://api.payments.example"
        private const val LOYALTY_CARD_URL_TEST = "https://apitest.payments.example"

        private const val ENDPOINT_LOYALTY_CARD = "/loyalty-points/olw/user/card/v1"
        private const val ENDPOINT_KYC = ""
    }

    private val kycParams: OnePayUJSKYCParams?
    private val onePayUJSListener: OnePayUJSListener
    private var loaderDialog: PayUWebDialog? = null
    /**
     * Set once by each constructor and read by every method below to choose the KYC or loyalty
     * branch.
     */
    val isKYC: Boolean

    constructor(
        activity: FragmentActivity,
        hash: String?,
        date: String,
        onePayUJSParams: OnePayUJSParams,
        onePayUJSListener: OnePayUJSListener
    ) {
        this.activity = activity
        this.hash = hash
        this.date = date
        this.onePayUJSParams = onePayUJSParams
        kycParams = null
        this.onePayUJSListener = onePayUJSListener
        isKYC = false
    }

    /**
     * In KYC mode hash and onePayUJSParams stay null, so only the KYC branches of the methods may
     * run.
     */
    constructor(
        activity: FragmentActivity,
        kycParams: OnePayUJSKYCParams,
        onePayUJSListener: OnePayUJSListener
    ) {
        this.activity = activity
        this.hash = null
        this.date = ""
        this.onePayUJSParams = null
        this.kycParams = kycParams
        this.onePayUJSListener = onePayUJSListener
        isKYC = true
    }

    /**
     * Appends one fragment per failed check, each ending in a comma and space, so two failures
     * give "merchantKey is missing, hash is missing, ". KYC mode skips every check and returns the
     * same result as a loyalty run where nothing fails.
     */
    fun validateParams(): String {
        if (isKYC) return ""
        var error = ""
        onePayUJSParams?.run {
            if (environment.isEmpty() || (environment != EnvironmentType.PROD.name && environment != EnvironmentType.TEST.name)) {
                error = "${error}environment is missing, "
            }
            if (merchantKey.isEmpty()) {
                error = "${error}merchantKey is missing, "
            }
            if (walletUrn.isEmpty()) {
                error = "${error}walletUrn is missing, "
            }
            // matches() requires the whole string to fit, so this accepts exactly ten digits
            // starting with 6, 7, 8 or 9. Input such as 5123456789 or an eleven-digit number fails
            // and is reported with the same message as the other fields.
            if (!Pattern.compile("[6789][0-9]{9}?").matcher(mobileNumber).matches()) {
                error = "${error}mobileNumber is missing, "
            }
            if (referenceId.isEmpty()) {
                error = "${error}referenceId is missing, "
            }
            if (walletIdentifier.isEmpty()) {
                error = "${error}walletIdentifier is missing, "
            }
            if (this@OnePayUWebViewViewModel.hash.isNullOrEmpty()) {
                error = "${error}hash is missing, "
            }

        }
        return error
    }

    fun fetchCardRequest(): String {
        return if (isKYC) {
            // Joins the formPostData entries as key=value pairs separated by &, in the map's
            // iteration order, with each value URL-encoded.
            kycParams!!.getFormPostData().entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
        } else {
            val params = onePayUJSParams!!
            val postData = JSONObject()
            postData.put("merchantKey", params.merchantKey)
            postData.put("mobileNumber", params.mobileNumber)
            // A null redirectUrl is sent as a single space, so the key is always present in the
            // JSON.
            postData.put("redirectUrl", params.redirectUrl ?: " ")
            postData.put("referenceId", params.referenceId)
            postData.put("walletIdentifier", params.walletIdentifier)
            postData.put("walletUrn", params.walletUrn)

            // The result carries three URL-encoded form fields: the JSON as data, the HMAC header
            // as Authorization, and the stored date as Date.
            val formData = postData.toString()
            val merchantKey = params.merchantKey
            // HMAC authorization header signed over the date header
            val authorization =
                "hmac username=\"" + merchantKey + "\", algorithm=\"" + "sha512" + "\", headers=" + "\"date\", signature=" + "\"" + hash + "\""

            "data=${URLEncoder.encode(formData, "UTF-8")}&" + "Authorization=" + "${URLEncoder.encode(authorization, "UTF-8")}&" + "Date=" + URLEncoder.encode(date, "UTF-8")
        }
    }

    fun getURL(): String = if (isKYC) {
        // A null kycParams or any environment other than PROD selects the test URL.
        if (kycParams?.environment == EnvironmentType.PROD) KYC_URL else KYC_URL_TEST
    } else {
        // Loyalty mode reads the environment from SdkConfigHolder, not from this instance's
        // onePayUJSParams. Any value other than the PROD name, including a null holder params,
        // selects the test host.
        if (SdkConfigHolder.params?.environment == EnvironmentType.PROD.name) LOYALTY_CARD_URL else LOYALTY_CARD_URL_TEST
    }

    fun getURLEndpoint(): String {
        return if (isKYC) ENDPOINT_KYC else ENDPOINT_LOYALTY_CARD
    }

    fun noInternet() {
        onePayUJSListener.onError(4, "No Internet!")
    }

    /**
     * Pops the top fragment from the activity's back stack, then reports cancellation through the
     * global listener if one is set.
     */
    fun onBackPressed() {
        activity.supportFragmentManager.popBackStack()
        SdkConfigHolder.listener?.onCancel()
    }

    fun showLoaderDialog() {
        // Reuses the existing dialog, so repeated calls do not create new ones.
        if (loaderDialog == null) {
            loaderDialog = PayUWebDialog(activity, null)
        }
        loaderDialog?.show()
    }

    fun hideLoaderDialog() {
        // Only a showing dialog is dismissed and cleared, so the next show builds a fresh
        // PayUWebDialog.
        if (loaderDialog?.isShowing == true) {
            loaderDialog?.dismiss()
            loaderDialog = null
        }
    }
}

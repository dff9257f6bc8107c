/*
 * The README's example: a host app's activity opens the card flow, then the KYC flow. It runs under
 * Robolectric (mvn -q test -Dtest=ExampleHost), where the WebView loads nothing, so the example plays
 * the page's part by taking the web view to the KYC redirection URL.
 */
package com.payu.onepayujssdk.example

import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import com.payu.onepayujssdk.OnePayUJSSDK
import com.payu.onepayujssdk.R
import com.payu.onepayujssdk.RecordingWebViewShadow
import com.payu.onepayujssdk.idle
import com.payu.onepayujssdk.enums.EnvironmentType
import com.payu.onepayujssdk.listeners.OnePayUJSHashGenerationListener
import com.payu.onepayujssdk.listeners.OnePayUJSListener
import com.payu.onepayujssdk.models.OnePayUJSKYCParams
import com.payu.onepayujssdk.models.OnePayUJSParams
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowChoreographer

/**
 * Runs under Robolectric with RecordingWebViewShadow installed for WebView, so printPost can read
 * the URL and body each web view was given through the shadow's postedUrl and postedBody.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class ExampleHost {

    /**
     * Acts as both the screen the SDK draws on and its OnePayUJSListener, which is why run passes
     * the same activity twice to each SDK call.
     */
    class MerchantActivity : FragmentActivity(), OnePayUJSListener {
        /**
         * Signs map["hashString"] with HMAC-SHA512 and replies under the name in map["hashName"],
         * so the card flow gets back a map such as CARD to a 128-character hex digest; the !!
         * calls throw if either key is absent.
         */
        override fun generateHash(map: HashMap<String, String>, hashGenerationOnePayUJKListener: OnePayUJSHashGenerationListener) {
            println("generateHash: $map")
            // A real host asks its server for this; the key never ships in an app.
            val mac = Mac.getInstance("HmacSHA512")
            mac.init(SecretKeySpec("sample-secret".toByteArray(), "HmacSHA512"))
            // doFinal returns 64 bytes, and "%02x" turns each one, negative bytes included, into
            // exactly two lowercase hex digits.
            val hash = mac.doFinal(map["hashString"]!!.toByteArray()).joinToString("") { "%02x".format(it) }
            // The answer is given before generateHash returns, so the handler from showCards
            // receives it during that same call.
            hashGenerationOnePayUJKListener.onHashGenerated(hashMapOf(map["hashName"]!! to hash))
        }

        /**
         * These three callbacks only print, so the example's output is the trace of what the SDK
         * reported.
         */
        override fun onError(code: Int, message: String) = println("onError: $code $message")

        override fun onCancel() = println("onCancel")

        override fun onKYCCompletion(status: String, message: String, docId: String) =
            println("onKYCCompletion: status=$status message=$message docId=$docId")
    }

    /**
     * Finds the fragment by its tag, either "cardFragment" or "kycFragment", and then its
     * R.id.webview; each !! throws if the fragment was not added or has no such view.
     */
    private fun webView(activity: FragmentActivity, tag: String): WebView =
        activity.supportFragmentManager.findFragmentByTag(tag)!!.requireView().findViewById<WebView>(R.id.webview)!!

    private fun printPost(webView: WebView) {
        val web = Shadow.extract<RecordingWebViewShadow>(webView)
        println("web view POST ${web.postedUrl}\n  body: ${web.postedBody}")
    }

    @Test
    fun run() {
        // The choreographer is paused, so this example moves the main looper forward itself with
        // idle() after each step.
        ShadowChoreographer.setPaused(true)
        val activity = Robolectric.buildActivity(MerchantActivity::class.java).setup().get()

        val cardParams = OnePayUJSParams(
            EnvironmentType.TEST.name, "sample-key", "9876543210", "sample-wallet", "sample-urn", "order-1001"
        )
        OnePayUJSSDK.showCards(activity, cardParams, activity)
        // The card fragment is only added after the hash answer, so the queued work has to run
        // before the lookup below.
        idle()
        printPost(webView(activity, "cardFragment"))

        val kycParams = OnePayUJSKYCParams(
            "txn-1001", "9876543210", "Y", "client-1", "entity-1", "bank-1", "mode-1",
            "https://merchant.example/kyc/done", "sample-secure-code", EnvironmentType.TEST
        )
        // initiateKYC runs executePendingTransactions itself, so the lookup just below finds
        // kycFragment without idle().
        OnePayUJSSDK.initiateKYC(activity, kycParams, activity)
        val kycWebView = webView(activity, "kycFragment")
        printPost(kycWebView)

        Shadow.extract<RecordingWebViewShadow>(kycWebView).performSuccessfulPageLoadClientCallbacks()
        // The URL matches the redirection URL given in kycParams, and its status, message and
        // digio_doc_id values are reported to onKYCCompletion as success, Verified and DOC-42.
        kycWebView.loadUrl("https://merchant.example/kyc/done?status=success&message=Verified&digio_doc_id=DOC-42")
        idle()
        println("fragments left: ${activity.supportFragmentManager.fragments.map { it.tag }}")
    }
}

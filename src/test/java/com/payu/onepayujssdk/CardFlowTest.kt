/*
 * Exercises the card flow end to end under Robolectric, with a fresh HostActivity from startHost
 * acting as both activity and listener, recording hashRequest and the callback events. A launch
 * happens in two steps: showCards leaves a hash request on the host, and answerHash supplies the
 * signature. Only then do the fragment, loader dialog, SdkConfigHolder values and recorded POST
 * appear. The remaining tests check what ends the flow (cancel from the page, Back, no network,
 * HTTP errors, bad params), restoration after recreation, and the analytics events, which the
 * tests read back from ShadowLog under the PayUAnalytics tag.
 */
package com.payu.onepayujssdk

import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import android.webkit.WebResourceResponse
import com.payu.onepayujssdk.models.OnePayUJSParams
import com.payu.onepayujssdk.models.SdkConfigHolder
import com.payu.onepayujssdk.webview.KycWebViewClient
import com.payu.onepayujssdk.webview.PaymentJsInterface
import com.payu.onepayujssdk.webview.view.PayUWebDialog
import com.payu.onepayujssdk.webview.viewmodel.OnePayUWebViewViewModel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlin.concurrent.thread
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class CardFlowTest {
    private lateinit var host: HostActivity

    @Before
    fun setUp() {
        host = startHost()
    }

    @After
    fun resetTimeZone() = TimeZone.setDefault(null)

    /**
     * The shared happy path: answering under CARD completes the launch that most tests start from.
     */
    private fun openCards() {
        OnePayUJSSDK.showCards(host, cardParams(), host)
        host.answerHash(hashMapOf("CARD" to "SIGNED"))
    }

    @Test
    fun typedParamsAskForTheHashThenPostTheSignedCardRequest() {
        // A non-UTC default zone proves the date in hashString is rendered in UTC, not in the
        // device's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        OnePayUJSSDK.showCards(host, cardParams(), host)

        val request = host.hashRequest!!
        assertEquals("CARD", request["hashName"])
        // Splits hashString into the JSON body and the date. matchEntire needs the trailing pipe
        // as well, so any extra or missing separator fails here.
        val signed = Regex("""(\{.*\})\|(\w{3}, \d{2} \w{3} \d{4} \d{2}:\d{2}:\d{2} GMT)\|""")
            .matchEntire(request["hashString"]!!)!!
        val (json, date) = signed.destructured
        val fields = JSONObject(json)
        assertEquals("mkey", fields["merchantKey"])
        assertEquals("9876543210", fields["mobileNumber"])
        assertEquals("urn-1", fields["walletUrn"])
        val gmt = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT") }
        // Parsing the date as GMT and comparing it with now catches a date written in local time,
        // which would be off by the four- or five-hour New York offset, far beyond the 60 000 ms
        // window.
        assertTrue(abs(gmt.parse(date)!!.time - System.currentTimeMillis()) < 60_000)
        // Nothing is launched until the hash comes back.
        assertNull(host.fragment)

        // The signature contains +, / and =, so the Authorization check below shows it is carried
        // into the header without change.
        host.answerHash(hashMapOf("CARD" to "SIGNED+a/b="))

        assertEquals(android.R.id.content, host.fragment!!.id)
        assertTrue(ShadowDialog.getLatestDialog() is PayUWebDialog)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertSame(host, SdkConfigHolder.listener)
        assertEquals(cardParams(), SdkConfigHolder.params)
        assertEquals("https://apitest.payments.example/loyalty-points/olw/user/card/v1", host.web.postedUrl)
        // The POST body holds exactly three form fields in this order. data and Date must be the
        // very JSON and date that were signed.
        assertEquals(
            listOf(
                "data" to json,
                "Authorization" to "hmac username=\"mkey\", algorithm=\"sha512\", headers=\"date\", signature=\"SIGNED+a/b=\"",
                "Date" to date
            ),
            formFields(host.web.postedBody)
        )
        assertEquals(emptyList<String>(), host.events)
    }

    @Test
    fun aHashAnswerWithoutCardOrBadParamsStopTheFlowWithAnError() {
        OnePayUJSSDK.showCards(host, cardParams(), host)
        host.answerHash(hashMapOf("WALLET" to "SIGNED"))
        // Two failures in a row: an answer without a CARD key gives error 1, while an empty
        // merchantKey together with a five-digit mobile gives error 3 naming both fields.
        OnePayUJSSDK.showCards(host, cardParams(merchantKey = "", mobileNumber = "12345"), host)
        host.answerHash(hashMapOf("CARD" to "SIGNED"))

        assertEquals(
            listOf("onError(1, Hash is invalid)", "onError(3, merchantKey is missing, mobileNumber is missing)"),
            host.events
        )
        assertNull(host.fragment)
        assertNull(SdkConfigHolder.listener)
    }

    @Test
    fun validationNamesEveryBadFieldAndTakesTenDigitMobilesFrom6To9() {
        // validateParams returns "" when everything is valid; otherwise it returns one "<field> is
        // missing, " per bad field, each ending in a comma and space.
        fun errors(params: OnePayUJSParams, hash: String? = "SIGNED") =
            OnePayUWebViewViewModel(host, hash, "date", params, host).validateParams()

        // PROD and 6000000000, the lowest mobile starting with 6, both pass.
        assertEquals("", errors(cardParams(environment = "PROD", mobileNumber = "6000000000")))
        // "DEV" is rejected as an environment, and a null hash is reported after the three empty
        // string fields, in this fixed order.
        assertEquals(
            "environment is missing, walletUrn is missing, referenceId is missing, walletIdentifier is missing, hash is missing, ",
            errors(OnePayUJSParams("DEV", "mkey", "9876543210", "", "", ""), hash = null)
        )
        // In turn: a leading 5, eleven digits, nine digits, and a non-digit character.
        for (mobile in listOf("5999999999", "98765432101", "987654321", "98765x4321")) {
            assertEquals("mobileNumber is missing, ", errors(cardParams(mobileNumber = mobile)))
        }
    }

    @Test
    fun mapParamsNeedEveryRequiredKeyAndEnvironmentZeroIsProd() {
        // environment is the Int 0, whose toString is "0", so the map overload picks PROD; the
        // Long mobile number becomes its decimal string.
        val full = hashMapOf<String, Any>(
            "environment" to 0, "merchantKey" to "mkey", "mobileNumber" to 9876543210L,
            "referenceId" to "ref-1", "walletIdentifier" to "wallet-id", "walletUrn" to "urn-1"
        )
        for (key in listOf("environment", "merchantKey", "mobileNumber", "referenceId", "walletIdentifier")) {
            // Each pass drops one required key, and the quote in walletUrn checks that the logged
            // dump escapes string values.
            OnePayUJSSDK.showCards(host, HashMap(full).apply { remove(key); put("walletUrn", "u\"1") }, host)
        }
        assertEquals(List(5) { "onError(3, Invalid params)" }, host.events)
        assertNull(host.hashRequest)
        // Once the "3_Invalid params_" prefix is removed, the rest of the last event_value parses
        // as JSON and gives back the quote.
        val dump = JSONObject(ShadowLog.getLogsForTag("PayUAnalytics").last().msg).getString("event_value")
        assertEquals("u\"1", JSONObject(dump.removePrefix("3_Invalid params_")).getString("walletUrn"))

        // Without walletUrn the key check still passes, and validation rejects the empty value
        // only after the hash answer.
        OnePayUJSSDK.showCards(host, HashMap(full).apply { remove("walletUrn") }, host)
        host.answerHash(hashMapOf("CARD" to "SIGNED"))
        assertEquals("onError(3, walletUrn is missing)", host.events.last())
        assertNull(host.fragment)

        OnePayUJSSDK.showCards(host, full, host)
        host.answerHash(hashMapOf("CARD" to "SIGNED"))

        assertEquals("PROD", SdkConfigHolder.params!!.environment)
        assertEquals("https://api.payments.example/loyalty-points/olw/user/card/v1", host.web.postedUrl)
        // Five key errors plus the walletUrn error; the full PROD run adds no event.
        assertEquals(6, host.events.size)
    }

    @Test
    fun thePagesCancelPopsTheFragmentAndClearsTheHolder() {
        openCards()

        val bridge = host.web.getJavascriptInterface("OnePayUJSSDK") as PaymentJsInterface
        // The bridge is called from a background thread, as page script calls would be; idle()
        // then runs whatever it posted to the main thread.
        thread { bridge.onCancel("closed") }.join()
        idle()

        assertNull(host.fragment)
        assertEquals(listOf("onCancel"), host.events)
        assertNull(SdkConfigHolder.listener)
        assertNull(SdkConfigHolder.params)
    }

    @Test
    fun backStepsThroughWebHistoryThenLeaves() {
        openCards()
        val webView = host.webView
        // With two history entries, the first Back is spent on goBack inside the page and reports
        // nothing; the second one leaves the flow with onCancel.
        host.web.webViewClient.doUpdateVisitedHistory(webView, "https://apitest.payments.example/a", false)
        host.web.pushEntryToHistory("https://apitest.payments.example/a")
        host.web.pushEntryToHistory("https://apitest.payments.example/b")

        assertTrue(pressBack(webView))
        assertEquals(1, host.web.goBackInvocations)
        assertEquals(emptyList<String>(), host.events)

        assertTrue(pressBack(webView))
        assertNull(host.fragment)
        assertEquals(listOf("onCancel"), host.events)
    }

    @Test
    fun theFragmentIsRestoredWhenItsActivityIsRecreated() {
        // The controller is kept so the same activity can save its state and be destroyed; the new
        // activity is set up from that bundle and must bring the fragment back.
        val controller = Robolectric.buildActivity(HostActivity::class.java).setup()
        host = controller.get()
        openCards()
        val saved = Bundle()
        controller.saveInstanceState(saved).pause().stop().destroy()

        val restored = Robolectric.buildActivity(HostActivity::class.java).setup(saved).get()
        idle()

        assertNotNull(restored.fragment)
    }

    @Test
    fun theFragmentsOwnBackKeyReportsCancel() {
        openCards()

        // Back on the fragment's own view returns false but still reports cancel and clears the
        // holder's listener.
        assertFalse(pressBack(host.fragment!!.requireView()))

        assertEquals(listOf("onCancel"), host.events)
        assertNull(SdkConfigHolder.listener)
    }

    @Test
    fun withoutNetworkTheFragmentReportsNoInternetAndLeaves() {
        val connectivity = host.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, launching reports error 4, then onCancel; the dialog is not left
        // showing and no fragment remains.
        shadowOf(connectivity).setActiveNetworkInfo(null)

        openCards()

        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(listOf("onError(4, No Internet!)", "onCancel"), host.events)
        assertNull(host.fragment)
    }

    @Test
    fun anHttpErrorOnTheCardEndpointEndsTheFlow() {
        openCards()
        val client = host.web.webViewClient as KycWebViewClient
        val error = WebResourceResponse("text/html", "utf-8", 503, "Unavailable", emptyMap(), null)

        // An error on a path other than the card endpoint is ignored. The second call differs only
        // in letter case from the endpoint and still ends the flow, so the path match ignores
        // case.
        client.onReceivedHttpError(host.webView, request("https://apitest.payments.example/favicon.ico"), error)
        idle()
        assertEquals(emptyList<String>(), host.events)

        client.onReceivedHttpError(
            host.webView, request("https://apitest.payments.example/Loyalty-Points/olw/user/card/v1"), error
        )
        idle()
        assertNull(host.fragment)
        assertEquals(listOf("onError(503, Something went wrong)"), host.events)
    }

    @Test
    fun eachStepHandsItsEventToTheAnalyticsLogger() {
        ShadowLog.clear()
        openCards()

        // Four events in order: the hash request, the signature as "HashValue" plus the value, the
        // base URL posted to, and validation success. Their consecutive event_Index values show
        // nothing else was logged in between.
        val events = ShadowLog.getLogsForTag("PayUAnalytics").map { JSONObject(it.msg) }
        assertEquals(
            listOf("PPI SDK Hash", "PPI SDK Hash", "PPI Sdk Post To WebView", "PPI Sdk Init"),
            events.map { it["event_key"] }
        )
        assertEquals("HashValueSIGNED", events[1]["event_value"])
        assertEquals("https://apitest.payments.example", events[2]["event_value"])
        assertEquals("mkey", events[2]["merchant_key"])
        assertEquals("PPI Sdk Validation Success", events[3]["event_value"])
        assertEquals(events[2].getInt("event_Index") + 1, events[3].getInt("event_Index"))
    }
}

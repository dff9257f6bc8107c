/*
 * Exercises the KYC flow and the web view clients the KYC and card pages share. openKyc launches
 * through initiateKYC and idles, then tests drive the client by hand with shouldOverrideUrlLoading
 * and onPageFinished calls. They check the signed form POST, that the redirection is reported once
 * and matched on host and path, and the checksum and form fields. They also cover which
 * sessionStorage scripts each page gets, camera, microphone and geolocation permissions, and
 * console logging.
 */
package com.payu.onepayujssdk

import android.Manifest
import android.net.Uri
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import com.payu.onepayujssdk.enums.EnvironmentType
import com.payu.onepayujssdk.models.OnePayUJSKYCParams
import com.payu.onepayujssdk.webview.viewmodel.OnePayUWebViewViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class KycFlowTest {
    private lateinit var host: HostActivity
    /**
     * The checksum expected from kycParams() with consent set to "N", as asserted in the checksum
     * test.
     */
    private val checksum = "69be09c87119f1193497065818ddb5fc13af3a7231983ba9803d6d357871fc35"

    @Before
    fun setUp() {
        host = startHost()
    }

    private fun openKyc(params: OnePayUJSKYCParams = kycParams()) {
        OnePayUJSSDK.initiateKYC(host, params, host)
        idle()
    }

    /**
     * A getter, so each use reads the client currently set on the host's web view.
     */
    private val client get() = host.web.webViewClient

    @Test
    fun kycPostsTheSignedFormAndReportsTheRedirectionOnce() {
        // A redirection URL with its own query still matches a completion URL whose query is
        // entirely different.
        val params = kycParams().copy(redirectionUrl = "https://merchant.example/kyc/done?order=7&step=2")
        openKyc(params)

        assertEquals("kycFragment", host.fragment!!.tag)
        assertEquals(android.R.id.content, host.fragment!!.id)
        assertEquals("https://kyc-test.payments.example/api/kyc/v1/initiate", host.web.postedUrl)
        assertEquals(params.getFormPostData().toList(), formFields(host.web.postedBody))

        val webView = host.webView
        val client = client
        val done = request("https://merchant.example/kyc/done?status=success&message=verified&digio_doc_id=D1")
        // The first matching navigation is consumed, closes the fragment and reports status,
        // message and digio_doc_id.
        assertTrue(client.shouldOverrideUrlLoading(webView, done))
        idle()
        assertNull(host.fragment)
        assertEquals(listOf("onKYCCompletion(success, verified, D1)"), host.events)

        // Later matches of the same URL are neither consumed nor reported again, whether they
        // arrive by override or by page finish.
        assertFalse(client.shouldOverrideUrlLoading(webView, done))
        client.onPageFinished(webView, done.url.toString())
        idle()
        assertEquals(1, host.events.size)
    }

    @Test
    fun aRedirectionMatchesHostAndPathAndMissingValuesAreEmpty() {
        // The redirection has no path. Neither "/kyc" on the same host nor the root of another
        // host matches, but "/" on this host does.
        openKyc(kycParams().copy(redirectionUrl = "https://merchant.example"))
        val webView = host.webView

        client.onPageFinished(webView, "https://merchant.example/kyc?status=success")
        client.onPageFinished(webView, "https://other.example/?status=success")
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://merchant.example/kyc")))
        idle()
        assertNotNull(host.fragment)
        assertEquals(emptyList<String>(), host.events)

        client.onPageFinished(webView, "https://merchant.example/?status=failed")
        idle()
        assertNull(host.fragment)
        // message and digio_doc_id are absent from the query, so both are reported as empty
        // strings.
        assertEquals(listOf("onKYCCompletion(failed, , )"), host.events)
    }

    @Test
    fun theChecksumTakesTheDocumentedFieldsAndTheEnvironmentTheHost() {
        val params = kycParams()
        // The expected value also results with consent "N", while a different secureCode changes
        // it.
        assertEquals(checksum, params.copy(consent = "N").generateChecksum())
        assertNotEquals(checksum, params.copy(secureCode = "other").generateChecksum())
        // The form fields, in the order they are posted, end with checkSum.
        assertEquals(
            listOf("clientTxnId", "customerMobile", "consent", "clientId", "entityId", "bankId", "modeId", "redirectionUrl", "checkSum"),
            params.getFormPostData().keys.toList()
        )
        val prod = OnePayUWebViewViewModel(host, kycParams(EnvironmentType.PROD), host)
        assertEquals("https://kyc.payments.example/api/kyc/v1/initiate", prod.getURL() + prod.getURLEndpoint())
    }

    @Test
    fun aFinishedKycPageHidesTheLoaderAndFillsSessionStorage() {
        openKyc()
        // The loader dialog shows while the KYC page loads, and a finished page hides it.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        client.onPageFinished(host.webView, "https://kyc-test.payments.example/form")

        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // A KYC page gets three scripts: device details, merchant params (with merchantKey empty
        // here) and a geolocation request.
        val (device, params, geolocation) = host.web.scripts
        assertTrue(device.startsWith("sessionStorage.setItem(\"androidSDK\", true);sessionStorage.setItem(\"sdkVersion\", \"1.1.1\");"))
        assertTrue(device.contains("sessionStorage.setItem(\"applicationPackage\", \"${host.packageName}\");"))
        assertTrue(device.contains("sessionStorage.setItem(\"deviceDetails\", "))
        assertTrue(params.contains("sessionStorage.setItem(\"merchantKey\", \"\");"))
        assertTrue(geolocation.contains("navigator.geolocation.getCurrentPosition"))

        // Another page adds only a fourth script, again the geolocation one.
        client.onPageFinished(host.webView, "https://provider.example/sign")
        assertEquals(4, host.web.scripts.size)
        assertTrue(host.web.scripts[3].contains("navigator.geolocation.getCurrentPosition"))
    }

    @Test
    fun aCardPageGetsEscapedMerchantParamsAndNoGeolocationScript() {
        // A quote, a backslash and a newline in merchantKey must appear escaped in the JavaScript
        // string literal.
        OnePayUJSSDK.showCards(host, cardParams(merchantKey = "m\"k\\1\n"), host)
        host.answerHash(hashMapOf("CARD" to "SIGNED"))

        client.onPageFinished(host.webView, "https://apitest.payments.example/cards")

        // Card pages get two scripts, and neither is the geolocation one; the key "refernceID" is
        // spelled as the page expects it.
        assertEquals(2, host.web.scripts.size)
        assertTrue(host.web.scripts[1].startsWith("sessionStorage.setItem(\"merchantKey\", \"m\\\"k\\\\1\\n\");"))
        assertTrue(host.web.scripts[1].contains("sessionStorage.setItem(\"refernceID\", \"ref-1\");"))
    }

    /**
     * A fake request that records whether the chrome client granted it, and with which resources,
     * or denied it.
     */
    private class Request(vararg val wanted: String) : PermissionRequest() {
        var granted: List<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse("https://kyc-test.payments.example")
        override fun getResources() = arrayOf(*wanted)
        override fun grant(resources: Array<out String>) {
            granted = resources.toList()
        }
        override fun deny() {
            denied = true
        }
    }

    @Test
    fun thePageGetsCameraAndMicrophoneOnlyWhenTheAppHoldsThem() {
        openKyc()
        val chrome = host.web.webChromeClient
        val video = PermissionRequest.RESOURCE_VIDEO_CAPTURE
        val audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE

        // Video is denied until CAMERA is held and then granted alone, while video together with
        // audio is denied as a whole.
        val refused = Request(video).also { chrome.onPermissionRequest(it) }
        shadowOf(host.application).grantPermissions(Manifest.permission.CAMERA)
        val camera = Request(video).also { chrome.onPermissionRequest(it) }
        val cameraAndMicrophone = Request(video, audio).also { chrome.onPermissionRequest(it) }

        assertTrue(refused.denied)
        assertEquals(listOf(video), camera.granted)
        assertFalse(camera.denied)
        assertTrue(cameraAndMicrophone.denied)
        assertNull(cameraAndMicrophone.granted)
    }

    @Test
    fun geolocationIsGrantedAskingForLocationOnlyWhenMissingAndConsoleIsLogged() {
        openKyc()
        val chrome = host.web.webChromeClient
        val answers = mutableListOf<String>()
        val callback = GeolocationPermissions.Callback { origin, allow, retain -> answers += "$origin $allow $retain" }
        val origin = "https://kyc-test.payments.example"

        // Without any location permission, the client asks for ACCESS_FINE_LOCATION with request
        // code 101 and still allows the origin without retaining the answer.
        chrome.onGeolocationPermissionsShowPrompt(origin, callback)
        val asked = shadowOf(host).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), asked.requestedPermissions.toList())
        assertEquals(101, asked.requestCode)

        shadowOf(host.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        chrome.onGeolocationPermissionsShowPrompt(origin, callback)
        // Once coarse location is held, no new permission request is made, and both prompts were
        // answered "true false".
        assertSame(asked, shadowOf(host).lastRequestedPermission)
        assertEquals(List(2) { "$origin true false" }, answers)

        // Console messages are consumed, and logged as "message -- From line N of source".
        assertTrue(chrome.onConsoleMessage(ConsoleMessage("page says hi", "form.js", 7, ConsoleMessage.MessageLevel.LOG)))
        assertTrue(ShadowLog.getLogsForTag("OnePayUWebChromeClient").any { it.msg.contains("page says hi -- From line 7 of form.js") })
    }
}

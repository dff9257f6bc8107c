package com.payu.onepayujssdk

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import com.payu.onepayujssdk.enums.EnvironmentType
import com.payu.onepayujssdk.listeners.OnePayUJSHashGenerationListener
import com.payu.onepayujssdk.listeners.OnePayUJSListener
import com.payu.onepayujssdk.models.OnePayUJSKYCParams
import com.payu.onepayujssdk.models.OnePayUJSParams
import com.payu.onepayujssdk.models.SdkConfigHolder
import com.payu.onepayujssdk.webview.view.OnePayUWebViewFragment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import java.net.URLDecoder

/** Records what the WebView is sent; Robolectric's own shadow keeps no POST and only the last script. */
@Implements(WebView::class)
class RecordingWebViewShadow : ShadowWebView() {
    var postedUrl: String? = null
    var postedBody: String? = null
    val scripts = mutableListOf<String>()

    @Implementation
    protected fun postUrl(url: String, postData: ByteArray) {
        postedUrl = url
        postedBody = String(postData)
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}

/** A host app's activity: records what the library reports and answers generateHash when told. */
class HostActivity : FragmentActivity(), OnePayUJSListener {
    val events = mutableListOf<String>()
    var hashRequest: HashMap<String, String>? = null
    var hashListener: OnePayUJSHashGenerationListener? = null

    /** Records an event, marked when the library called the host off the main thread. */
    private fun record(event: String) {
        events += if (Looper.myLooper() == Looper.getMainLooper()) event else "$event off the main thread"
    }

    override fun onError(code: Int, message: String) {
        record("onError($code, $message)")
    }

    override fun generateHash(map: HashMap<String, String>, hashGenerationOnePayUJKListener: OnePayUJSHashGenerationListener) {
        hashRequest = map
        hashListener = hashGenerationOnePayUJKListener
    }

    override fun onCancel() {
        record("onCancel")
    }

    override fun onKYCCompletion(status: String, message: String, docId: String) {
        record("onKYCCompletion($status, $message, $docId)")
    }

    fun answerHash(answer: HashMap<String, String>) {
        hashListener!!.onHashGenerated(answer)
        idle()
    }

    val fragment get() = supportFragmentManager.fragments.filterIsInstance<OnePayUWebViewFragment>().singleOrNull()
    val webView: WebView get() = fragment!!.requireView().findViewById<WebView>(R.id.webview)!!
    val web: RecordingWebViewShadow get() = Shadow.extract<RecordingWebViewShadow>(webView)
}

fun startHost(): HostActivity {
    // The loader's animation restarts itself at once under a paused clock; a paused choreographer
    // keeps idling from looping.
    ShadowChoreographer.setPaused(true)
    SdkConfigHolder.listener = null
    SdkConfigHolder.params = null
    SdkConfigHolder.kycParams = null
    return Robolectric.buildActivity(HostActivity::class.java).setup().get()
}

/** Runs the main looper through one frame: a pending traversal holds back posted work until then. */
fun idle() = shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay())

fun cardParams(environment: String = EnvironmentType.TEST.name, merchantKey: String = "mkey", mobileNumber: String = "9876543210") =
    OnePayUJSParams(environment, merchantKey, mobileNumber, "wallet-id", "urn-1", "ref-1")

fun kycParams(environment: EnvironmentType = EnvironmentType.TEST) = OnePayUJSKYCParams(
    "T1", "9876543210", "Y", "C", "E", "B", "M", "https://merchant.example/kyc/done", "S", environment
)

/** Delivers a back key release to the view's key listener, as the window would. */
fun pressBack(view: View): Boolean {
    val listenerInfo = ReflectionHelpers.getField<Any>(view, "mListenerInfo")
    val onKey = ReflectionHelpers.getField<View.OnKeyListener>(listenerInfo, "mOnKeyListener")
    val result = onKey.onKey(view, KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    idle()
    return result
}

/** The POST body's form fields in order, decoded as the server reads them. */
fun formFields(body: String?) =
    body!!.split("&").map { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

fun request(url: String) = object : WebResourceRequest {
    override fun getUrl() = android.net.Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

package com.payu.onepayujssdk.webview.view

import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ContextThemeWrapper
import androidx.fragment.app.Fragment
import com.payu.onepayujssdk.R
import com.payu.onepayujssdk.enums.EnvironmentType
import com.payu.onepayujssdk.models.OnePayUJSStore
import com.payu.onepayujssdk.utils.EventLogger
import com.payu.onepayujssdk.webview.JsCancelBridge
import com.payu.onepayujssdk.webview.JsWebViewClient
import com.payu.onepayujssdk.webview.viewmodel.WebViewModel
import org.json.JSONObject

class OnePayUWebViewFragment(val viewModel: WebViewModel?) : Fragment() {

    private var webView: WebView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {


        // Hides whichever action bar the host uses, AppCompat or platform.
        if (requireActivity() is AppCompatActivity) {
            (requireActivity() as? AppCompatActivity)?.supportActionBar?.hide()
        } else {
            requireActivity().actionBar?.hide()
        }

        val view =
            inflater.inflate(R.layout.fragment_one_pay_u_web_view, container, false)
        viewModel?.apply {

            // Reuses a dialog the view model already holds, so a recreated view does not stack a
            // second loader.
            if(dialog==null)
                dialog = PayUWebDialog(activity, null)

            dialog?.show()
        }

        view?.apply {
            findViewById<LinearLayout>(R.id.rootView)
        }



        webView = view?.findViewById(R.id.webview)

        webView?.apply {

            isVerticalScrollBarEnabled = true
            isHorizontalScrollBarEnabled = true
            settings.apply {
                javaScriptEnabled = true
            }
            requestFocus()
            // Page scripts reach the cancel bridge under the name "OnePayUJSSDK".
            this.addJavascriptInterface(
                JsCancelBridge(requireActivity()),
                "OnePayUJSSDK"
            )
            settings.supportMultipleWindows = true
            settings.domStorageEnabled = true
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            settings.setRenderPriority(WebSettings.RenderPriority.HIGH)
            // LOAD_NO_CACHE
            settings.cacheMode = 2
        }

        // Assumes the fragment is attached. A null activity makes this cast throw.
        val connectivityManager =
            activity?.applicationContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetworkInfo
        when {
            // Posts only when an active network is both available and connected. Otherwise it
            // reports error 4 and leaves.
            network != null && network.isAvailable && network.isConnected -> {
                viewModel?.let {
                    val date = it.date
                    val signature = it.hash
                    val params = it.params
                    val data = JSONObject()
                        .apply {
                            // org.json drops a key whose value is null, so missing params are left
                            // out of the payload.
                            put("merchantKey", params?.merchantKey)
                            put("mobileNumber", params?.mobileNumber)
                            // A single space keeps redirectUrl present even when unset.
                            put("redirectUrl", params?.redirectUrl ?: " ")
                            put("referenceId", params?.referenceId)
                            put("walletIdentifier", params?.walletIdentifier)
                            put("walletUrn", params?.walletUrn)
                        }.toString()

                    // The merchant key is the HMAC username, and the signature covers the date
                    // header sent below.
                    val authorization =
                        "hmac username=\"${params?.merchantKey}\", algorithm=\"sha512\", headers=\"date\", signature=\"$signature\""

                    // Example: data={"merchantKey":"k"}&Authorization=hmac username="k",
                    // ...&Date=<date>.
                    val postData = "data=${data}&Authorization=${authorization}&Date=${date}"

                    // Any environment other than the PROD name, including null, uses the test
                    // host.
                    val baseUrl = when (OnePayUJSStore.params?.environment) {
                        EnvironmentType.PROD.name -> {
                            "https://api.payments.example"
                        }
                        else -> {
                            "https://apitest.payments.example"
                        }
                    }

                    EventLogger.instance.logEvent(
                        requireContext(),
                        "PPI Sdk Post To WebView",
                        baseUrl,
                        "Info",
                        "Low"
                    )
                    webView?.postUrl("${baseUrl}/loyalty-points/olw/user/card/v1", postData.toByteArray())
                }
            }
            else -> {
                EventLogger.instance.logEvent(
                    requireContext(),
                    "PPI Sdk Post To WebView",
                    "44",
                    "Error",
                    "Medium"
                )
                viewModel?.apply {
                    dismissDialog()
                    listener.onError(4, "No Internet!")
                    activity.supportFragmentManager.popBackStack()
                    OnePayUJSStore.listener?.onCancel()
                }
            }
        }
        viewModel?.apply {
            webView?.webViewClient = JsWebViewClient(activity, viewModel)
        }

        return view
    }

    /**
     * The AppCompat theme lets AppCompat widgets inflate even under a non-AppCompat host theme.
     */
    override fun onGetLayoutInflater(savedInstanceState: Bundle?): LayoutInflater {
        val inflater = super.onGetLayoutInflater(savedInstanceState)
        val clonedWrapper = ContextThemeWrapper(
            requireContext(),
            R.style.Theme_AppCompat_Light_NoActionBar
        )

        return inflater.cloneInContext(clonedWrapper)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.apply {
            // The view must be focusable in touch mode and focused to receive the key events
            // below.
            isFocusableInTouchMode = true
            requestFocus()
            setOnKeyListener { v: View, keyCode: Int, event: KeyEvent ->
                return@setOnKeyListener onBackKey(
                    this@OnePayUWebViewFragment,
                    v,
                    keyCode,
                    event
                )
            }
        }
    }

    companion object {
        private fun onBackKey(
            fragment: OnePayUWebViewFragment,
            v: View,
            keyCode: Int,
            event: KeyEvent?
        ): Boolean {
             // Acts only on the back key's release. It returns false so the host still handles
             // back.
             return if (event!!.action == KeyEvent.ACTION_UP &&
                keyCode == KeyEvent.KEYCODE_BACK) {

               fragment.apply {
                   requireActivity().apply {

                       EventLogger.instance.logEvent(this,"PPI Sdk Callback","onCancel_Fragment_init","Info","Low")

                       // The store is cleared after notifying, so cancel is delivered once and old
                       // params are not reused.
                       OnePayUJSStore.listener?.onCancel()
                       OnePayUJSStore.listener = null
                       OnePayUJSStore.params= null
                   }
               }

                false
            } else false
        }
    }
}

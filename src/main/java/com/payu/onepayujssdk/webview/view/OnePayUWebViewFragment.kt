/*
 * Loads a payment page in a WebView by posting the view model's card request to the URL the view
 * model supplies, with the view model's loader shown meanwhile. Before loading, onCreateView hides
 * the action bar, enables JavaScript and DOM storage and adds a bridge object. Without a connected
 * network it instead logs, hides the loader and has the view model report no internet and go back.
 * Pressing back reports a cancel to the shared SdkConfigHolder listener and clears its state.
 */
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
import com.payu.onepayujssdk.models.SdkConfigHolder
import com.payu.onepayujssdk.utils.EventLogger
import com.payu.onepayujssdk.webview.KycWebViewClient
import com.payu.onepayujssdk.webview.OnePayUWebChromeClient
import com.payu.onepayujssdk.webview.PaymentJsInterface
import com.payu.onepayujssdk.webview.viewmodel.OnePayUWebViewViewModel

// The default gives the no-argument constructor that the fragment manager recreates it with.
class OnePayUWebViewFragment(val viewModel: OnePayUWebViewViewModel? = null) : Fragment() {

    private var webView: WebView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {


        // AppCompat activities keep their bar in supportActionBar and platform activities in
        // actionBar, so each kind is hidden through its own accessor.
        if (requireActivity() is AppCompatActivity) {
            (requireActivity() as? AppCompatActivity)?.supportActionBar?.hide()
        } else {
            requireActivity().actionBar?.hide()
        }

        val view =
            inflater.inflate(R.layout.fragment_one_pay_u_web_view, container, false)
        // The loader is shown before the network check, so the no-network branch below has to hide
        // it again.
        viewModel?.showLoaderDialog()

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
            // Exposes PaymentJsInterface to page scripts under the global name OnePayUJSSDK, which
            // they can call only because JavaScript is enabled just above.
            this.addJavascriptInterface(
                PaymentJsInterface(requireActivity()),
                "OnePayUJSSDK"
            )
            settings.setSupportMultipleWindows(true)
            settings.domStorageEnabled = true
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            settings.setRenderPriority(WebSettings.RenderPriority.HIGH)
            settings.cacheMode = WebSettings.LOAD_NO_CACHE
        }

        // The cast needs a non-null value, so a fragment without an activity makes the null from
        // the safe calls throw here.
        val connectivityManager =
            activity?.applicationContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetworkInfo
        when {
            // The request is posted only when an active network exists and is both available and
            // connected; anything else takes the error branch.
            network != null && network.isAvailable && network.isConnected -> {
                viewModel?.let {
                    val baseUrl = it.getURL()

                    EventLogger.logEvent(
                        requireContext(),
                        "PPI Sdk Post To WebView",
                        baseUrl,
                        "Info",
                        "Low"
                    )
                    // The target is the base URL with the endpoint appended, and the body is the
                    // card request string as UTF-8 bytes, which is what toByteArray uses with no
                    // argument.
                    webView?.postUrl(baseUrl + it.getURLEndpoint(), it.fetchCardRequest().toByteArray())
                }
            }
            else -> {
                EventLogger.logEvent(
                    requireContext(),
                    "PPI Sdk Post To WebView",
                    "44",
                    "Error",
                    "Medium"
                )
                viewModel?.apply {
                    hideLoaderDialog()
                    noInternet()
                    onBackPressed()
                }
            }
        }
        viewModel?.apply {
            // Both clients are attached only when a view model exists; otherwise the WebView keeps
            // its defaults.
            webView?.webViewClient = KycWebViewClient(activity, viewModel)
            webView?.webChromeClient = OnePayUWebChromeClient(activity)
        }

        return view
    }

    override fun onGetLayoutInflater(savedInstanceState: Bundle?): LayoutInflater {
        val inflater = super.onGetLayoutInflater(savedInstanceState)
        // Cloning the inflater with the AppCompat NoActionBar theme gives the inflated layout that
        // theme whatever theme the host activity uses.
        val clonedWrapper = ContextThemeWrapper(
            requireContext(),
            R.style.Theme_AppCompat_Light_NoActionBar
        )

        return inflater.cloneInContext(clonedWrapper)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.apply {
            // The root view has to be focusable and focused to receive the key events that the
            // listener below handles.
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
        fun newInstance(viewModel: OnePayUWebViewViewModel) = OnePayUWebViewFragment(viewModel)

        private fun onBackKey(
            fragment: OnePayUWebViewFragment,
            v: View,
            keyCode: Int,
            event: KeyEvent?
        ): Boolean {
             // Acts only on the release of the back key; presses and all other keys return false.
             return if (event!!.action == KeyEvent.ACTION_UP &&
                keyCode == KeyEvent.KEYCODE_BACK) {

               fragment.apply {
                   requireActivity().apply {

                       EventLogger.logEvent(this,"PPI Sdk Callback","onCancel_Fragment_init","Info","Low")

                       // The listener is told of the cancel and then cleared together with params,
                       // so the shared holder keeps neither after the cancel.
                       SdkConfigHolder.listener?.onCancel()
                       SdkConfigHolder.listener = null
                       SdkConfigHolder.params= null
                   }
               }

                // Returning false leaves the event unconsumed, so the activity still handles the
                // back press after the cancel is reported.
                false
            } else false
        }
    }
}

/*
 * Runs a PayU JS page inside a FragmentActivity. On every page start and finish it hides the soft
 * keyboard. On finish it also dismisses the view model's dialog and writes device, app and
 * merchant values into the page's sessionStorage through evaluateJavascript. Merchant values are
 * read from OnePayUJSStore.params. HTTP errors on the loyalty card endpoint and a back press at
 * the root of the page history pop the fragment back stack and then notify
 * OnePayUJSStore.listener; both those and SSL errors are logged through EventLogger.
 */
package com.payu.onepayujssdk.webview

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.http.SslError
import android.os.Build
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.FragmentActivity
import com.payu.onepayujssdk.R
import com.payu.onepayujssdk.models.OnePayUJSStore
import com.payu.onepayujssdk.utils.EventLogger
import com.payu.onepayujssdk.webview.viewmodel.WebViewModel
import org.json.JSONObject

/**
 * The activity supplies system services, the window and the fragment manager. When viewModel is
 * null, no dialog is dismissed, and a back press with no web history is consumed without popping
 * or cancelling.
 */
class JsWebViewClient(
    @JvmField val activity: FragmentActivity,
    @JvmField val viewModel: WebViewModel?
) :
    WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // Dismissing only here keeps the dialog up for the whole page load.
        viewModel?.dismissDialog()
        // Injection repeats on every finished page, so each navigation rewrites the same
        // sessionStorage keys with current values.
        injectDeviceDetails(view)
        injectMerchantParams(view)
        val inputMethodManager: InputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // currentFocus is null when nothing has focus; a new View stands in so the hide call still
        // has a receiver for windowToken.
        var view: View? = activity.currentFocus
        if (view == null) {
            view = View(activity)
        }
        inputMethodManager.hideSoftInputFromWindow(
            view.windowToken,
            0
        )
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)

        // Hiding at start as well as at finish closes the keyboard when a navigation begins, not
        // only after it completes.
        val inputMethodManager: InputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        var view: View? = activity.currentFocus
        if (view == null) {
            view = View(activity)
        }
        inputMethodManager.hideSoftInputFromWindow(
            view.windowToken,
            0
        )
    }

    override fun onLoadResource(view: WebView?, url: String?) {
        super.onLoadResource(view, url)
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        super.onReceivedError(view, request, error)
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        super.onReceivedHttpError(view, request, errorResponse)
        // Lowercasing makes the path match case-insensitive; HTTP errors on any other request are
        // passed over here.
        val url = request?.url?.toString()?.lowercase()
        // url may be null, giving a null contains result, so the comparison with true is needed.
        if (url?.contains("/loyalty-points/olw/user/card/v1") == true) {
            view?.context?.let {
                EventLogger.logEvent(
                    it, "PPI Sdk Callback",
                    "HttpError${errorResponse?.statusCode}_Something went wrong",
                    "Error", "High"
                )
            }
            // The fragment is popped before the listener hears of it. For example, a 500 response
            // logs "HttpError500_Something went wrong" and calls onError(500, ...), while a null
            // errorResponse gives -1.
            activity.supportFragmentManager.popBackStack()
            OnePayUJSStore.listener?.onError(
                errorResponse?.statusCode ?: -1,
                "Something went wrong"
            )
        }
    }

    /**
     * The primary SSL error code is logged first; super then applies the WebViewClient default,
     * which cancels the load.
     */
    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        view?.context?.let {
            EventLogger.logEvent(
                it,
                "PPI Sdk Callback",
                "SslError${error?.primaryError}",
                "Error",
                "High"
            )
        }
        super.onReceivedSslError(view, handler, error)
    }

    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        // Each history update installs the listener again; setOnKeyListener replaces the previous
        // one, so only the latest is active.
        view?.setOnKeyListener(View.OnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                if (view.canGoBack()) {
                    view.context?.let {
                        EventLogger.logEvent(
                            it,
                            "PPI Sdk Callback",
                            "PPI SDK Back Press On Js Page",
                            "Info",
                            "Low"
                        )
                    }

                    view.goBack()
                } else {
                    view.context?.let {
                        EventLogger.logEvent(
                            it,
                            "PPI Sdk Callback",
                            "PPI SDK OnBackPressed ",
                            "Info",
                            "Low"
                        )
                    }
                    // The back stack popped here is the view model's activity's, not this client's
                    // activity field.
                    viewModel?.let {
                        it.activity.supportFragmentManager.popBackStack()
                        OnePayUJSStore.listener?.onCancel()
                    }
                }
                // Consuming the key stops the activity's own back handling from also running.
                return@OnKeyListener true
            }
            return@OnKeyListener false
        })

        super.doUpdateVisitedHistory(view, url, isReload)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        return super.shouldOverrideUrlLoading(view, request)
    }

    /**
     * Maps the active connection to a label. No connection gives the payu_not_connected string,
     * Wi-Fi gives "WIFI", other non-mobile types give "?", and mobile is labelled by subtype. Any
     * exception also yields "?".
     */
    private fun getNetworkType(): String {
        val networkType: String = try {
            val networkInfo = (activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
            if (networkInfo == null || !networkInfo.isConnected) {
                activity.getResources().getString(R.string.payu_not_connected)
            } else if (networkInfo.type == ConnectivityManager.TYPE_WIFI) {
                "WIFI"
            } else if (networkInfo.type != ConnectivityManager.TYPE_MOBILE) {
                "?"
            } else {
                // Subtypes are grouped, for example LTE gives "4G" and HSPAP gives "3G"; subtypes
                // not listed fall to "?".
                when (networkInfo.subtype) {
                    TelephonyManager.NETWORK_TYPE_GPRS -> "GPRS"
                    TelephonyManager.NETWORK_TYPE_EDGE -> "EDGE"
                    TelephonyManager.NETWORK_TYPE_UMTS,
                    TelephonyManager.NETWORK_TYPE_EVDO_0,
                    TelephonyManager.NETWORK_TYPE_EVDO_A,
                    TelephonyManager.NETWORK_TYPE_HSDPA,
                    TelephonyManager.NETWORK_TYPE_HSUPA,
                    TelephonyManager.NETWORK_TYPE_HSPA -> "HSPA"
                    TelephonyManager.NETWORK_TYPE_CDMA -> "CDMA"
                    TelephonyManager.NETWORK_TYPE_1xRTT,
                    TelephonyManager.NETWORK_TYPE_IDEN -> "2G"
                    TelephonyManager.NETWORK_TYPE_EVDO_B,
                    TelephonyManager.NETWORK_TYPE_EHRPD,
                    TelephonyManager.NETWORK_TYPE_HSPAP -> "3G"
                    TelephonyManager.NETWORK_TYPE_LTE -> "4G"
                    else -> "?"
                }
            }
        } catch (exception: Exception) {
            "?"
        }
        return networkType
    }

    /**
     * Stores SDK, application and device details in the page's sessionStorage.
     *
     * @param view
     */
    private fun injectDeviceDetails(view: WebView?) {
        // If any step in the try below throws, deviceDetails stays empty and the empty string is
        // still written to sessionStorage.
        var deviceDetails = ""
        val sdkVersion = "1.0.2"
        try {
            /*
             * Get Total Memory
             */
            val mi1 = ActivityManager.MemoryInfo()
            val activityManager1 = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            activityManager1.getMemoryInfo(mi1)
            // Dividing by 0x100000 converts bytes to MiB.
            val totalMemory = mi1.totalMem / 0x100000L
            /*
                 Get Available Memory
                 */
            val mi = ActivityManager.MemoryInfo()
            val activityManager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            activityManager.getMemoryInfo(mi)
            val availableMemory = mi.availMem / 0x100000L
            // Integer division truncates: 4096 MiB total with 1023 MiB free gives 24. A zero total
            // throws ArithmeticException, which the catch absorbs.
            val availableMemoryPercentage =
                availableMemory * 100 / totalMemory
            /*Get Device Resolution*/
            val metrics = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(metrics)
            val densityDpi = metrics.densityDpi.toString()

            /*Network Type*/
            val networkType = getNetworkType()

            // The result has the form "<manufacturer> <model>_440_24_4G", i.e. density dpi,
            // free-memory percent and network label joined by underscores.
            deviceDetails =
                "${Build.MANUFACTURER} ${Build.MODEL}_${densityDpi}_${availableMemoryPercentage}_$networkType"
        } catch (e: Exception) {
            Log.e("Exception", "" + e.message)
        }

        /*Application Version*/
        var appVersionName: String? = ""
        try {
            // versionName may be null; that case becomes "" when quoted below.
            var pInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
            appVersionName = pInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        /*Application Package*/
        val packageName = view?.context?.applicationContext?.packageName ?: ""

        // JSONObject.quote wraps each value in double quotes and escapes it, so it becomes a valid
        // JS string literal. sdkVersion is inserted raw, and androidSDK is passed as the boolean
        // true, which sessionStorage stores as the string "true".
        val jsSessionVariables =
            "sessionStorage.setItem(\"androidSDK\", true);sessionStorage.setItem(\"sdkVersion\", \"$sdkVersion\");sessionStorage.setItem(\"applicationPackage\", ${JSONObject.quote(packageName)});sessionStorage.setItem(\"applicationVersion\", ${JSONObject.quote(appVersionName ?: "")});sessionStorage.setItem(\"deviceDetails\", ${JSONObject.quote(deviceDetails)});";


       // The callback only logs the script's returned value; nothing depends on it.
       view?.evaluateJavascript(jsSessionVariables,object :  ValueCallback<String>{
           override fun onReceiveValue(value: String?) {
              value.let {
                  Log.d("LogName",it!!)
              }
           }

       })

    }

    /**
     * Every key is always written: a null params object or null field becomes "". Changing a key
     * string changes what the page finds under it, so the spellings here must be kept as written.
     */
    private fun injectMerchantParams(view: WebView?) {

        // params is read at each page finish, so store changes made before a load show up on the
        // next finished page.
        val params = OnePayUJSStore.params
        val merchantKey = params?.merchantKey ?: ""
        val referenceID = params?.referenceId ?: ""
        val walletIdentifier = params?.walletIdentifier ?: ""
        val redirectUrl = params?.redirectUrl ?: ""
        val walletUrn = params?.walletUrn ?: ""
        val environment = params?.environment ?: ""
        val mobileNumber = params?.mobileNumber ?: ""

        val jsSessionVariables =
            "sessionStorage.setItem(\"merchantKey\", ${JSONObject.quote(merchantKey)});" +
                    "sessionStorage.setItem(\"refernceID\", ${JSONObject.quote(referenceID)});" +
                    "sessionStorage.setItem(\"walletIdentifire\", ${JSONObject.quote(walletIdentifier)});" +
                    "sessionStorage.setItem(\"walletUrn\", ${JSONObject.quote(walletUrn)});" +
                    "sessionStorage.setItem(\"redirectUrl\", ${JSONObject.quote(redirectUrl)});" +
                    "sessionStorage.setItem(\"mobile\", ${JSONObject.quote(mobileNumber)});" +
                    "sessionStorage.setItem(\"environment\", ${JSONObject.quote(environment)});"

        // As with device details, the callback only logs the evaluation result.
        view?.evaluateJavascript(jsSessionVariables,object :  ValueCallback<String>{
            override fun onReceiveValue(value: String?) {
                value.let {
                    Log.d("LogName",it!!)
                }
            }

        })

    }
}

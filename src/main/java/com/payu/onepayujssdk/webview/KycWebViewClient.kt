/*
 * Hosts the SDK's web flow in a WebView and reacts to page lifecycle events, errors and back
 * presses, plus a configured redirection URL in KYC mode. When a KYC navigation or a loaded page
 * matches SdkConfigHolder.kycParams.redirectionUrl by host and path, its query parameters become a
 * map. The hosting fragment is then popped, the listener gets onKYCCompletion, and kycParams is
 * cleared so no later page matches. Every other finished page on the host that the flow posted to
 * gets device details and the values from SdkConfigHolder.params written into sessionStorage by
 * injected JavaScript, and KYC pages also get a geolocation logging script. A failure on the
 * loyalty card endpoint pops the fragment and reports onError through the same shared listener.
 */
package com.payu.onepayujssdk.webview

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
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
import com.payu.onepayujssdk.BuildConfig
import com.payu.onepayujssdk.models.SdkConfigHolder
import com.payu.onepayujssdk.utils.EventLogger
import com.payu.onepayujssdk.utils.SystemUtils
import com.payu.onepayujssdk.webview.viewmodel.OnePayUWebViewViewModel

/**
 * Custom WebViewClient for OnePayU WebView with support for:
 * - Navigation handling
 * - KYC (Know Your Customer) callback handling
 * - JavaScript injection
 * - SSL error logging
 * 
 * @param activity The FragmentActivity containing the WebView
 * @param viewModel Optional view model for loader, back navigation and KYC state
 */
class KycWebViewClient(
    private val activity: FragmentActivity,
    private val viewModel: OnePayUWebViewViewModel?
) : WebViewClient() {

    companion object {
        private const val TAG = "OnePayUWebViewClient"
    }

    /**
     * Dismisses any open keyboard each time a new page starts loading.
     */
    override fun onPageStarted(view: WebView?, url: String?, favIcon: Bitmap?) {
        super.onPageStarted(view, url, favIcon)
        SystemUtils.hideKeyboard(activity)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // The loader is hidden before any branch, so it also closes when a KYC redirect returns
        // early below.
        viewModel?.hideLoaderDialog()
        
        Log.d(TAG, "📄 onPageFinished called")
        
        // Handle KYC redirection URL detection
        if (viewModel?.isKYC == true && url != null) {
            // This check catches loads that finish without passing through
            // shouldOverrideUrlLoading, for example a load started with loadUrl, which never
            // reaches that method.
            val currentUri = Uri.parse(url)
            val redirectionUrl = SdkConfigHolder.kycParams?.redirectionUrl
            
            if (redirectionUrl != null) {
                val redirectionUri = Uri.parse(redirectionUrl)
                val isRedirection = currentUri.host == redirectionUri.host && 
                    !(currentUri.path != redirectionUri.path &&
                      !(currentUri.path == "/" && redirectionUri.path.isNullOrEmpty()) &&
                      !(currentUri.path.isNullOrEmpty() && redirectionUri.path == "/"))
                
                if (isRedirection) {
                    Log.d(TAG, "🔵 KYC Redirection URL detected")
                    
                    val params = mutableMapOf<String, String>()
                    Log.d(TAG, "🔍 Query parameter names: ${currentUri.queryParameterNames}")
                    // Each distinct parameter name keeps only its first value, since
                    // getQueryParameter returns the first occurrence; a missing value is stored as
                    // "".
                    currentUri.queryParameterNames.forEach { key ->
                        val value = currentUri.getQueryParameter(key).orEmpty()
                        params[key] = value
                        Log.d(TAG, "   $key = $value")
                    }
                    
                    Log.d(TAG, "🔵 KYC Response Parameters: $params")
                    
                    // WebViewClient callbacks already run on the UI thread, so runOnUiThread
                    // executes this block immediately, before the return below.
                    activity.runOnUiThread {
                        notifyKycResult(params)
                    }
                    // Returning here skips session storage injection and keyboard handling,
                    // because the page's host fragment has just been popped.
                    return
                }
            }
        }
        
        // Inject device details and session storage params, only into pages on the host the flow
        // posted to: sessionStorage is scoped per origin, and any other origin's scripts could
        // read them there.
        val flowHost = viewModel?.getURL()?.let { Uri.parse(it).host }
        if (flowHost != null && Uri.parse(url.orEmpty()).host == flowHost) {
            injectDeviceDetails(view)
            injectSessionStorageParams(view)
        }
        
        // Hide keyboard
        val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // When nothing has focus, a new unattached View stands in, so there is always a View to
        // read a window token from.
        inputMethodManager.hideSoftInputFromWindow((activity.currentFocus ?: View(activity)).windowToken, 0)
        
        // Inject geolocation debug script for KYC flows
        if (viewModel?.isKYC == true) {
            // Reached only after the KYC redirect check has failed, so the redirection page never
            // gets this script.
            injectGeolocationDebugScript(view)
        }
    }

    override fun onLoadResource(view: WebView?, url: String?) {
        super.onLoadResource(view, url)
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
    }

    /**
     * Only failures on the loyalty card endpoint end the flow; HTTP errors on any other resource
     * get just the default handling.
     */
    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
        super.onReceivedHttpError(view, request, errorResponse)
        
        // The whole URL is lowercased, so the endpoint match ignores case; a null request or URL
        // leaves path null and the check false.
        val path = request?.url?.toString()?.lowercase()
        if (path?.contains("/loyalty-points/olw/user/card/v1") == true) {
            view?.context?.let { context ->
                EventLogger.logEvent(
                    context, 
                    "PPI Sdk Callback",
                    "HttpError${errorResponse?.statusCode}_Something went wrong", 
                    "Error", 
                    "High"
                )
            }
            // popBackStack only queues the pop, so the listener below is called before the
            // fragment is actually removed.
            activity.supportFragmentManager.popBackStack()
            // A null response reports status -1. For example, a 500 response logs
            // "HttpError500_Something went wrong" and sends onError(500, "Something went wrong").
            SdkConfigHolder.listener?.onError(
                errorResponse?.statusCode ?: -1, 
                "Something went wrong"
            )
        }
    }
    
    /**
     * Logs the primary SSL error code first and then defers to the base implementation.
     */
    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        view?.context?.let { context ->
            EventLogger.logEvent(
                context, 
                "PPI Sdk Callback",
                "SslError${error?.primaryError}", 
                "Error", 
                "High"
            )
        }
        // The default implementation cancels the request, so a page with a certificate error never
        // loads.
        super.onReceivedSslError(view, handler, error)
    }

    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        // setOnKeyListener replaces any earlier listener, so repeating this on every history
        // update still leaves exactly one back-key handler on the view.
        view?.setOnKeyListener { _, keyCode, event ->
            handleBackKey(view, keyCode, event)
        }
        super.doUpdateVisitedHistory(view, url, isReload)
    }
    
    /**
     * Mirrors the onPageFinished check for navigations the WebView offers for interception. A
     * match is reported here and the load is cancelled, so the redirection page itself is never
     * fetched.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        if (viewModel?.isKYC == true) {
            val targetUri = request?.url
            val redirectionUrl = SdkConfigHolder.kycParams?.redirectionUrl
            
            if (targetUri != null && redirectionUrl != null) {
                val redirectionUri = Uri.parse(redirectionUrl)
                val isRedirection = targetUri.host == redirectionUri.host && 
                    !(targetUri.path != redirectionUri.path &&
                      !(targetUri.path == "/" && redirectionUri.path.isNullOrEmpty()) &&
                      !(targetUri.path.isNullOrEmpty() && redirectionUri.path == "/"))
                
                if (isRedirection) {
                    Log.d(TAG, "🔵 KYC Redirection URL detected")
                    
                    val params = mutableMapOf<String, String>()
                    targetUri.queryParameterNames.forEach { key ->
                        val value = targetUri.getQueryParameter(key).orEmpty()
                        params[key] = value
                    }
                    
                    activity.runOnUiThread {
                        notifyKycResultFromUrl(params)
                    }
                    
                    // Returning true tells the WebView not to load this URL.
                    return true
                }
            }
        }
        // Non-matching URLs, and every URL outside KYC mode, fall through to the default, which
        // lets the WebView load the URL itself.
        return super.shouldOverrideUrlLoading(view, request)
    }

    // ========================================================================
    // Helper Methods
    // ========================================================================
    
    private fun logMessage(message: String) {
        // Forwards to logLine, which logs under the tag "LogName" rather than TAG.
        logLine(message)
    }

    /**
     * Escapes a value so it can be placed inside a double-quoted JavaScript string literal.
     */
    private fun escapeJsString(value: String?): String =
        value.toString().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")

    /**
     * Injects geolocation debug JavaScript to help diagnose location issues.
     * This logs all geolocation-related API calls and errors to the browser console.
     */
    private fun injectGeolocationDebugScript(view: WebView?) {
        // Wraps the built-in getCurrentPosition so results are logged before the page's own
        // success and error callbacks run. It then fires one test request with a 30-second
        // timeout, network-level accuracy and a cached fix up to 60 seconds old, and logs the
        // permission state when the Permissions API exists.
        val geoDebugJs = """
            (function() {
                console.log('🔍 PayU SDK: Checking geolocation API availability...');
                
                if (navigator.geolocation) {
                    console.log('✅ PayU SDK: navigator.geolocation is available');
                    
                    // Override getCurrentPosition to add logging
                    const originalGetCurrentPosition = navigator.geolocation.getCurrentPosition.bind(navigator.geolocation);
                    navigator.geolocation.getCurrentPosition = function(success, error, options) {
                        console.log('📍 PayU SDK: getCurrentPosition called', options);
                        
                        originalGetCurrentPosition(
                            function(position) {
                                console.log('✅ PayU SDK: Location success:', {
                                    latitude: position.coords.latitude,
                                    longitude: position.coords.longitude,
                                    accuracy: position.coords.accuracy
                                });
                                success(position);
                            },
                            function(err) {
                                console.error('❌ PayU SDK: Location error:', {
                                    code: err.code,
                                    message: err.message,
                                    PERMISSION_DENIED: err.code === 1,
                                    POSITION_UNAVAILABLE: err.code === 2,
                                    TIMEOUT: err.code === 3
                                });
                                if (error) error(err);
                            },
                            options
                        );
                    };
                    
                    // Test geolocation immediately with network location (faster)
                    console.log('🧪 PayU SDK: Testing geolocation...');
                    console.log('💡 PayU SDK: Using maximumAge=60000, timeout=30000, enableHighAccuracy=false');
                    navigator.geolocation.getCurrentPosition(
                        function(pos) {
                            console.log('✅ PayU SDK: Test location success!', {
                                lat: pos.coords.latitude,
                                lon: pos.coords.longitude,
                                accuracy: pos.coords.accuracy + 'm',
                                timestamp: new Date(pos.timestamp).toISOString()
                            });
                        },
                        function(err) {
                            console.error('❌ PayU SDK: Test location failed!', err.code, err.message);
                            console.error('💡 PayU SDK: Error details:', {
                                code: err.code,
                                message: err.message,
                                PERMISSION_DENIED: err.code === 1 ? 'User denied permission' : '',
                                POSITION_UNAVAILABLE: err.code === 2 ? 'Location not available' : '',
                                TIMEOUT: err.code === 3 ? 'Please enable Location Services in device settings' : ''
                            });
                        },
                        { 
                            timeout: 30000,              // 30 seconds (increased from 10)
                            enableHighAccuracy: false,   // Use network location (faster)
                            maximumAge: 60000            // Accept cached location up to 1 minute old
                        }
                    );
                } else {
                    console.error('❌ PayU SDK: navigator.geolocation is NOT available!');
                }
                
                // Log permissions API if available
                if (navigator.permissions) {
                    console.log('🔐 PayU SDK: Checking geolocation permission state...');
                    navigator.permissions.query({name: 'geolocation'}).then(function(result) {
                        console.log('🔐 PayU SDK: Geolocation permission state:', result.state);
                    }).catch(function(err) {
                        console.log('🔐 PayU SDK: Cannot query permission:', err);
                    });
                } else {
                    console.log('⚠️ PayU SDK: Permissions API not available');
                }
            })();
        """.trimIndent()
        
        // The callback receives the script's completion value as JSON text; the wrapping function
        // returns nothing, so this is normally "null".
        view?.evaluateJavascript(geoDebugJs) { result ->
            logGeolocationDebug(result)
        }
    }
    
    private fun logGeolocationDebug(result: String?) {
        Log.d(TAG, "📱 Geolocation debug script injected, result: $result")
    }

    /**
     * Injects session storage parameters for PayU web SDK
     */
    private fun injectSessionStorageParams(view: WebView?) {
        val params = SdkConfigHolder.params
        // Each value is escaped before it goes into a double-quoted literal. Backslashes are
        // doubled first, so the backslashes added for quotes and line breaks are not doubled
        // again: a"b\c becomes a\"b\\c. A null params object yields "" for every key.
        val merchantKey = escapeJsString(params?.merchantKey ?: "")
        val referenceId = escapeJsString(params?.referenceId ?: "")
        val walletIdentifier = escapeJsString(params?.walletIdentifier ?: "")
        val walletUrn = escapeJsString(params?.walletUrn ?: "")
        val redirectUrl = escapeJsString(params?.redirectUrl ?: "")
        val mobile = escapeJsString(params?.mobileNumber ?: "")
        val environment = escapeJsString(params?.environment ?: "")
        
        // Keys are written exactly as spelled, including "refernceID" and "walletIdentifire", and
        // sessionStorage lookups need an exact key match, so renaming one here changes where the
        // page must look for that value.
        val sessionStorageParametersScript = 
            "sessionStorage.setItem(\"merchantKey\", \"$merchantKey\");" +
            "sessionStorage.setItem(\"refernceID\", \"$referenceId\");" +
            "sessionStorage.setItem(\"walletIdentifire\", \"$walletIdentifier\");" +
            "sessionStorage.setItem(\"walletUrn\", \"$walletUrn\");" +
            "sessionStorage.setItem(\"redirectUrl\", \"$redirectUrl\");" +
            "sessionStorage.setItem(\"mobile\", \"$mobile\");" +
            "sessionStorage.setItem(\"environment\", \"$environment\");"
        
        // setItem returns undefined, so the logged result is normally the text "null".
        view?.evaluateJavascript(sessionStorageParametersScript) { result -> 
            logMessage(result)
        }
    }

    /**
     * Handles back key press for custom back handling
     */
    private fun handleBackKey(webView: WebView?, keyCode: Int, event: KeyEvent): Boolean {
        // Only the key-up of Back acts; other keys and the key-down return false and continue
        // through normal dispatch.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            // Page history is walked back first; the press goes to the view model only when the
            // WebView has no earlier entry.
            if (webView?.canGoBack() == true) {
                webView.context?.let {
                    EventLogger.logEvent(
                        it,
                        "PPI Sdk Callback",
                        "PPI SDK Back Press On Js Page",
                        "Info",
                        "Low"
                    )
                }
                webView.goBack()
            } else {
                webView?.context?.let {
                    EventLogger.logEvent(
                        it,
                        "PPI Sdk Callback",
                        "PPI SDK OnBackPressed ",
                        "Info",
                        "Low"
                    )
                }
                viewModel?.onBackPressed()
            }
            // Returning true consumes the key-up, so no other handler processes this Back press.
            return true
        }
        return false
    }

    // ========================================================================
    // KYC Handling
    // ========================================================================

    private fun notifyKycResultFromUrl(params: Map<String, String>) {
        // Used by the interception path; the onPageFinished path calls notifyKycResult, which
        // performs the same steps. Any missing parameter is passed on as "".
        activity.supportFragmentManager.popBackStack()
        val status = params["status"] ?: ""
        val message = params["message"] ?: ""
        val digioDocId = params["digio_doc_id"] ?: ""
        
        Log.d(TAG, "✅ KYC Completed - Status: $status, Message: $message, DocID: $digioDocId")
        SdkConfigHolder.listener?.onKYCCompletion(status, message, digioDocId)
        // Clearing kycParams means later onPageFinished and shouldOverrideUrlLoading calls find no
        // redirectionUrl, so only one completion is reported per set of KYC params.
        SdkConfigHolder.kycParams = null
    }

    @Suppress("ObjectLiteralToLambda")
    private fun injectDeviceDetails(view: WebView?) {
        // Any exception while gathering these values, including integer division by zero when
        // totalRamMb is 0, turns the whole string into "".
        val deviceDetails = try {
            // Get RAM information
            val totalRamMb = SystemUtils.getTotalMemoryMb(activity)
            val activityManager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memoryInfo)
            // availMem is in bytes; dividing by 1,048,576 gives whole MiB, e.g. 3,221,225,472
            // bytes becomes 3072.
            val availableRamMb = memoryInfo.availMem / (1024 * 1024)
            // The percentage is truncated by integer division: 3072 available of 8192 total gives
            // 307200 / 8192 = 37.
            val availableRamPercent = (availableRamMb * 100) / totalRamMb

            // The format is "<manufacturer> <model>_<densityDpi>_<ram percent>_<network type>",
            // e.g. "Maker M1_440_37_" followed by whatever getNetworkType returns.
            Build.MANUFACTURER + " " + Build.MODEL+"_" + DisplayMetrics().apply {
                activity.windowManager.defaultDisplay.getMetrics(this)
            }.densityDpi +"_"+availableRamPercent+ "_" + SystemUtils.getNetworkType(activity)
        } catch (e: Exception) {
            Log.e("Exception", e.message.toString())
            ""
        }
        // Falls back to "" when the view or its context is null.
        val applicationPackage = view?.context?.applicationContext?.packageName ?: ""
        // versionName can be null, in which case escapeJsString writes the text "null" into
        // storage.
        val applicationVersion = try {
            activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            ""
        }
        val sdkVersion = BuildConfig.VERSION_NAME
        // androidSDK is passed as the boolean true, but sessionStorage stores only strings, so the
        // page reads it back as "true".
        val code = "sessionStorage.setItem(\"androidSDK\", true);" +
                "sessionStorage.setItem(\"sdkVersion\", \"$sdkVersion\");"+
                "sessionStorage.setItem(\"applicationPackage\", \"${escapeJsString(applicationPackage)}\");"+
                "sessionStorage.setItem(\"applicationVersion\", \"${escapeJsString(applicationVersion)}\");"+
                "sessionStorage.setItem(\"deviceDetails\", \"${escapeJsString(deviceDetails)}\");"
        view?.evaluateJavascript(code, object : ValueCallback<String> {
            override fun onReceiveValue(value: String?) {
                logLine(value)
            }
        })
    }

    private fun logLine(message: String?) {
        // Every script result in this class that reaches here is logged under the fixed tag
        // "LogName".
        Log.d("LogName", message!!)
    }

    private fun notifyKycResult(params: Map<String, String>) {
        // Same sequence and defaults as notifyKycResultFromUrl, used for redirects detected in
        // onPageFinished.
        activity.supportFragmentManager.popBackStack()
        val status = params["status"] ?: ""
        val message = params["message"] ?: ""
        val docId = params["digio_doc_id"] ?: ""
        Log.d(TAG, "✅ KYC Completed - Status: $status, Message: $message, DocID: $docId")
        SdkConfigHolder.listener?.onKYCCompletion(status, message, docId)
        SdkConfigHolder.kycParams = null
    }
}

package com.payu.onepayujssdk.webview

import android.Manifest
import android.content.pm.PackageManager
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/**
 * WebChromeClient for OnePayU Web View.
 * 
 * This class handles Chrome-specific WebView functionality including:
 * - Permission management (Camera, Audio, Geolocation)
 * - Console logging from JavaScript
 * - Progress tracking
 * 
 * Permission Flow:
 * 1. WebView JavaScript requests camera access via getUserMedia()
 * 2. This client receives the request via onPermissionRequest()
 * 3. We check if app has the corresponding Android permission
 * 4. If granted, we grant WebView permission
 * 5. Camera/mic access becomes available to JavaScript
 * 
 * @property activity The FragmentActivity for permission checking
 */
class OnePayUWebChromeClient(private val activity: FragmentActivity) : WebChromeClient() {

    /**
     * Handles permission requests from WebView JavaScript.
     * 
     * Flow:
     * 1. WebView JavaScript calls getUserMedia() for camera
     * 2. This method is called with resources = [android.webkit.resource.VIDEO_CAPTURE]
     * 3. We check if OUR APP has CAMERA permission
     * 4. If yes, grant access to WebView
     * 5. Camera becomes available in the web page
     */
    override fun onPermissionRequest(request: PermissionRequest) {
        request.resources.forEach { 
            Log.d("OnePayUWebChromeClient", "   - $it")
        }
        Log.d("OnePayUWebChromeClient", "📸 Origin: ${request.origin}")

        // Check app's actual permission status
        val cameraGranted = ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
        
        val audioGranted = ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED

        Log.d("OnePayUWebChromeClient", "")
        Log.d("OnePayUWebChromeClient", "🔐 App Permission Status:")
        Log.d("OnePayUWebChromeClient", "  ├─ CAMERA: ${if (cameraGranted) "✅ GRANTED" else "❌ DENIED"}")
        Log.d("OnePayUWebChromeClient", "  └─ RECORD_AUDIO: ${if (audioGranted) "✅ GRANTED" else "❌ DENIED"}")
        Log.d("OnePayUWebChromeClient", "")

        // Build list of resources to grant
        val resourcesToGrant = mutableListOf<String>()
        val missingPermissions = mutableListOf<String>()

        request.resources.forEach { resource ->
            when (resource) {
                PermissionRequest.RESOURCE_VIDEO_CAPTURE -> {
                    Log.d("OnePayUWebChromeClient", "📸 Processing VIDEO_CAPTURE request")
                    if (cameraGranted) {
                        resourcesToGrant.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                        Log.d("OnePayUWebChromeClient", "   ✅ App has CAMERA permission - granting to webview")
                    } else {
                        Log.e("OnePayUWebChromeClient", "   ❌ App does NOT have CAMERA permission")
                        missingPermissions.add(Manifest.permission.CAMERA)
                    }
                }
                PermissionRequest.RESOURCE_AUDIO_CAPTURE -> {
                    Log.d("OnePayUWebChromeClient", "🎤 Processing AUDIO_CAPTURE request")
                    if (audioGranted) {
                        resourcesToGrant.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
                        Log.d("OnePayUWebChromeClient", "   ✅ App has RECORD_AUDIO permission - granting to webview")
                    } else {
                        Log.e("OnePayUWebChromeClient", "   ❌ App does NOT have RECORD_AUDIO permission")
                        missingPermissions.add(Manifest.permission.RECORD_AUDIO)
                    }
                }
                else -> {
                    Log.w("OnePayUWebChromeClient", "\u26a0\ufe0f Unknown resource type: $resource")
                }
            }
        }

        // Handle missing permissions
        if (missingPermissions.isNotEmpty()) {
            Log.e("OnePayUWebChromeClient", "App is missing required permissions:")
            missingPermissions.forEach { permission ->
                Log.e("OnePayUWebChromeClient", "  ❌ $permission")
            }
            Log.e("OnePayUWebChromeClient", "💡 SOLUTION: Grant permissions when KYC fragment opens")
            request.deny()
            return
        }

        // Grant all available permissions to WebView
        try {
            when {
                resourcesToGrant.isNotEmpty() -> {
                    Log.d("OnePayUWebChromeClient", "")
                    Log.d("OnePayUWebChromeClient", "✅ Granting ${resourcesToGrant.size} resource(s) to webview:")
                    resourcesToGrant.forEach { Log.d("OnePayUWebChromeClient", "   ✓ $it") }
                    request.grant(resourcesToGrant.toTypedArray())
                    Log.d("OnePayUWebChromeClient", "✅ request.grant() executed successfully!")
                }
                else -> {
                    Log.w("OnePayUWebChromeClient", "\u26a0\ufe0f No resources to grant")
                    request.deny()
                    return
                }
            }
        } catch (e: Exception) {
            Log.e("OnePayUWebChromeClient", "Message: ${e.message}")
            request.deny()
        }
        
        Log.d("OnePayUWebChromeClient", "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
    }

    /**
     * Handles geolocation permission requests from WebView.
     * 
     * Always grants the WebView geolocation access, and asks the user for
     * ACCESS_FINE_LOCATION if the app holds neither location permission.
     * 
     * The callback.invoke(origin, true, false) grants:
     * - origin: The domain requesting permission
     * - true: Grant permission
     * - false: Don't remember this choice for future requests
     */
    override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
        // Check app's actual location permission status
        val hasFineLocation = ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        val hasCoarseLocation = ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        Log.d("OnePayUWebChromeClient", "📍 Permission Status:")
        Log.d("OnePayUWebChromeClient", "  ├─ ACCESS_FINE_LOCATION: ${if (hasFineLocation) "✅ GRANTED" else "❌ DENIED"}")
        Log.d("OnePayUWebChromeClient", "  └─ ACCESS_COARSE_LOCATION: ${if (hasCoarseLocation) "✅ GRANTED" else "❌ DENIED"}")

        // Always grant permission to WebView so JavaScript can request geolocation
        try {
            Log.d("OnePayUWebChromeClient", "✅ Granting geolocation permission to WebView")
            callback.invoke(origin, true, false)
        } catch (e: Exception) {
            Log.e("OnePayUWebChromeClient", "❌ Error invoking geolocation callback: ${e.message}", e)
        }

        // If app doesn't have permission, request it from user
        if (!hasFineLocation && !hasCoarseLocation) {
            Log.d("OnePayUWebChromeClient", "💡 App doesn't have location permission yet")
             ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 101)
        } else {
            Log.d("OnePayUWebChromeClient", "✅ App already has location permission")
        }
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
    }

    /**
     * Captures JavaScript console output.
     * 
     * Captures console.log(), console.error(), console.warn(), etc.
     */
    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        Log.d(
            "OnePayUWebChromeClient",
            "🌐 Console [${consoleMessage.messageLevel()}]: ${consoleMessage.message()} " +
                    "-- From line ${consoleMessage.lineNumber()} of ${consoleMessage.sourceId()}"
        )
        return true
    }

}

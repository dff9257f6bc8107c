/*
 * Device helpers for hiding the soft keyboard, reading total RAM in megabytes and labelling the
 * active network. getTotalMemoryMb supplies the total that EventLogger divides into its memory
 * percentage. getNetworkType never throws and maps failures and unrecognised types to a question
 * mark.
 */
package com.payu.onepayujssdk.utils

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.telephony.TelephonyManager
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.FragmentActivity
import com.payu.onepayujssdk.R

object SystemUtils {

    fun hideKeyboard(activity: FragmentActivity) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        //Find the currently focused view, so we can grab the correct window token from it.
        var view = activity.currentFocus
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = View(activity)
        }
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun getTotalMemoryMb(context: Context): Long {
        val mi = ActivityManager.MemoryInfo()
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        activityManager.getMemoryInfo(mi)
        // Converts bytes to whole megabytes by integer division, so 4,294,967,296 bytes gives 4096
        // and anything under 1 MB gives 0.
        return mi.totalMem / 1048576
    }

    fun getNetworkType(activity: FragmentActivity): String {
        var networkType: String

        try {
            // The !! turns a null service into an exception, which the catch below maps to "?".
            val conMgr = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            val nwInfo = conMgr!!.activeNetworkInfo
            // When there is no active network, or it is not connected, this returns the localized
            // not-connected string instead of a type label.
            if (nwInfo == null || !nwInfo.isConnected) {
                networkType = activity.resources.getString(R.string.payu_not_connected)
                return networkType
            }
            // Only Wi-Fi and mobile get labels; every other connection type falls through to "?".
            if (nwInfo.type == ConnectivityManager.TYPE_WIFI) {
                networkType = "WIFI"
            } else if (nwInfo.type == ConnectivityManager.TYPE_MOBILE) {

                // Coarse label for the mobile network subtype
                networkType = when (nwInfo.subtype) {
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

                    // Subtypes not listed here, including any newer than LTE, map to "?".
                    TelephonyManager.NETWORK_TYPE_LTE -> "4G"

                    else -> "?"
                }
            } else {
                networkType = "?"
            }
        } catch (e: Exception) {
            // Any failure, such as a missing permission or a null service, yields "?" instead of
            // propagating.
            networkType = "?"
        }

        return networkType
    }

}

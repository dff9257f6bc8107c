/*
 * Builds one JSON analytics event per call and hands it to the PayU analytics logger. The event
 * combines the caller's key, name, type and severity with the session parameters stored in
 * SdkConfigHolder. It also adds the device make, model, API level and free-memory percentage. A
 * process-wide counter stamps each event with its order, and SystemUtils supplies the total
 * memory.
 */
package com.payu.onepayujssdk.utils

import android.content.Context
import android.app.ActivityManager
import android.os.Build
import com.payu.onepayujssdk.BuildConfig
import com.payu.onepayujssdk.models.SdkConfigHolder
import com.payu.payuanalytics.analytics.factory.AnalyticsFactory
import com.payu.payuanalytics.analytics.model.AnalyticsType
import com.payu.payuanalytics.analytics.model.PayUAnalytics
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object EventLogger {

    /**
     * Shared by all callers and never reset here, so event_Index keeps rising for the life of the
     * process.
     */
    var eventCount = 0

    fun logEvent(context: Context, eventKey: String, eventName: String, eventType: String, eventSeverity: String) {
        // Incremented before use, so the first event carries index 1.
        eventCount++
        val jsonObject = JSONObject()
        // Stays empty, and is sent empty, if formatting throws.
        var time = ""
        try {
            val date = Date(System.currentTimeMillis())
            val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            time = formatter.format(date)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        jsonObject.put("ts", time)
        jsonObject.put("SDK version", BuildConfig.VERSION_NAME)
        jsonObject.put("loggingSDK", "${BuildConfig.LIBRARY_PACKAGE_NAME} ${BuildConfig.VERSION_NAME}")
        // These four come from the stored session parameters, and their values are null when no
        // parameters are stored.
        jsonObject.put("txnid", SdkConfigHolder.params?.referenceId)
        jsonObject.put("merchant_key", SdkConfigHolder.params?.merchantKey)
        jsonObject.put("mobile", SdkConfigHolder.params?.mobileNumber)
        jsonObject.put("walletIdentifier", SdkConfigHolder.params?.walletIdentifier)
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        val api: Int = Build.VERSION.SDK_INT
        val total: Long = SystemUtils.getTotalMemoryMb(context)
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(mi)
        // Free megabytes are scaled by 100 so the later integer division yields a whole
        // percentage. For example, 2048 MB free of 4096 MB gives 204800 / 4096 = 50.
        val available = mi.availMem / 1048576 * 100
        // Percentage of available memory; falls back to 0% when the total is zero
        try {
            val availablePer = available / total
            jsonObject.put("device_details", "${manufacturer} ${model}_${api}_${availablePer}%")
        } catch (e: Exception) {
            jsonObject.put("device_details", "${manufacturer} ${model}_${api}_" + 0 + "%")
        }
        jsonObject.put("event_key", eventKey)
        jsonObject.put("event_value", eventName)
        jsonObject.put("event_type", eventType)
        jsonObject.put("event_severity", eventSeverity)
        jsonObject.put("event_Index", eventCount)
        val analytics =
            AnalyticsFactory(context).getAnalyticsClass(AnalyticsType.PAYU_ANALYTICS) as PayUAnalytics
        analytics.log(jsonObject.toString())
    }
}

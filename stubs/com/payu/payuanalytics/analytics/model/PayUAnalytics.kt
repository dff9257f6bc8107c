/*
 * Stand-in for the analytics service's type enum and logger, which can't be had here: only what
 * EventLogger calls. log writes each event to the Android log instead of sending it.
 */
package com.payu.payuanalytics.analytics.model

import android.util.Log

enum class AnalyticsType {
    PAYU_ANALYTICS
}

class PayUAnalytics {
    fun log(event: String) {
        Log.i("PayUAnalytics", event)
    }
}

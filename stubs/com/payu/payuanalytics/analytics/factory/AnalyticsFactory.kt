/*
 * Stand-in for the analytics service's factory, which can't be had here: only what EventLogger
 * calls. It hands out the logger for the one analytics type the library asks for.
 */
package com.payu.payuanalytics.analytics.factory

import android.content.Context
import com.payu.payuanalytics.analytics.model.AnalyticsType
import com.payu.payuanalytics.analytics.model.PayUAnalytics

class AnalyticsFactory(context: Context) {
    fun getAnalyticsClass(type: AnalyticsType): Any = when (type) {
        AnalyticsType.PAYU_ANALYTICS -> PayUAnalytics()
    }
}

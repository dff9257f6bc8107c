/*
 * Keeps the run's parameters, KYC parameters and listener in static fields that the whole process
 * shares.
 */
package com.payu.onepayujssdk.models;

import com.payu.onepayujssdk.listeners.OnePayUJSListener;

public abstract class SdkConfigHolder {

    public static OnePayUJSParams params;

    public static OnePayUJSKYCParams kycParams;

    public static OnePayUJSListener listener;
}

package com.reyun.tracking.sdk;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for Reyun TrackingIO (an attribution service not served here): keeps the events it is given in memory. */
public class Tracking {
    public static final List<String> events = new CopyOnWriteArrayList<>();
    public static volatile String appKey;

    public static void setDebugMode(boolean debug) {
    }

    public static void initWithKeyAndChannelId(Context context, String key, String channel) {
        appKey = key;
    }

    public static void setRegisterWithAccountID(String accountId) {
        events.add("register " + accountId);
    }

    public static void setEvent(String event) {
        events.add(event);
    }

    public static void setLoginSuccessBusiness(String accountId) {
        events.add("login " + accountId);
    }

    /**
     * Only the amount is kept; TrackingIO itself also reports the transaction id, payment type and
     * currency.
     */
    public static void setPayment(String transactionId, String paymentType, String currency, float amount) {
        events.add("payment " + amount);
    }
}

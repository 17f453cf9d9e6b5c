// Stand-in for the ReYun game analytics SDK: each call logs its name and values under the tag
// "ReYun" instead of reporting them; getDeviceID answers an id made once at init.
package com.reyun.sdk;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.UUID;

public class ReYun {
    public enum Gender { UNKNOWN }

    private static String deviceId;

    public static void initWithKeyAndChannelId(Context context, String channelId) {
        deviceId = UUID.randomUUID().toString();
        log("initWithKeyAndChannelId", context.getPackageName(), channelId, deviceId);
    }

    public static void startHeartBeat(Context context) {
        log("startHeartBeat", context.getClass().getName());
    }

    public static void setLoginWithAccountID(String accountId, int level, String serverId) {
        log("setLoginWithAccountID", accountId, level, serverId);
    }

    public static void setRegisterWithAccountID(String accountId, String accountType, Gender gender,
                                                int age, String serverId) {
        log("setRegisterWithAccountID", accountId, accountType, gender, age, serverId);
    }

    public static void setPayment(String transactionId, String paymentType, String currencyType,
                                  float currencyAmount, float virtualCoinAmount, String iapName,
                                  long iapAmount, int level) {
        log("setPayment", transactionId, paymentType, currencyType, currencyAmount,
                virtualCoinAmount, iapName, iapAmount, level);
    }

    public static void setEconomy(String itemName, long itemAmount, float itemTotalPrice, int level) {
        log("setEconomy", itemName, itemAmount, itemTotalPrice, level);
    }

    public static void setNEvent(String eventName, String key, String value) {
        log("setNEvent", eventName, key, value);
    }

    public static String getDeviceID() {
        return deviceId;
    }

    private static void log(String call, Object... values) {
        Log.i("ReYun", call + " " + Arrays.toString(values));
    }
}

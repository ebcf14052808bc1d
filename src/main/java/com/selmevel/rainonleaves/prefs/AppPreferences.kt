/*
 * Writes the four purchase flags into the private app_preferences file with apply(), which saves
 * in the background. Other code reads the flags by these exact keys, so the key strings must not
 * change.
 */
package com.selmevel.rainonleaves.prefs

import android.content.Context

/**
 * The entitlements that purchases grant.
 */
class AppPreferences(context: Context) {

    private val preferences = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)

    fun setMonthlySubscribed(value: Boolean) = preferences.edit().putBoolean("monthlySubscribed", value).apply()

    fun setYearlySubscribed(value: Boolean) = preferences.edit().putBoolean("yearlySubscribed", value).apply()

    fun setLifetimePurchased(value: Boolean) = preferences.edit().putBoolean("lifetimePurchased", value).apply()

    fun setAdsRemoved(value: Boolean) = preferences.edit().putBoolean("adsRemoved", value).apply()
}

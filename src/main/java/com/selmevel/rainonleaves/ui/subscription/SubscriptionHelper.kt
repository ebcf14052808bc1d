/*
 * Takes a Context at construction but keeps it in no property.
 */
package com.selmevel.rainonleaves.ui.subscription

import android.content.Context

class SubscriptionHelper(context: Context)

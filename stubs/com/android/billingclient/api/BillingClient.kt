/*
 * Stand-in for the client API of the billing library (com.android.billingclient:billing 4.0.0),
 * which needs Play's billing service, absent here. It answers as a store that lists the app's four
 * products and holds no purchases, so nothing can be bought: a purchase ends as USER_CANCELED.
 * Like the library, it answers its listeners later, on the main thread. Only members that the app
 * calls are here.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor(private val purchasesUpdatedListener: PurchasesUpdatedListener?) {

    private val mainHandler = Handler(Looper.getMainLooper())

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun enablePendingPurchases(): Builder = this

        fun setListener(listener: PurchasesUpdatedListener): Builder {
            this.listener = listener
            return this
        }

        /**
         * This build accepts a null listener and a skipped enablePendingPurchases, whereas the
         * library's build throws IllegalArgumentException for either.
         */
        fun build(): BillingClient = BillingClient(listener)
    }

    var isReady = false
        private set

    fun startConnection(listener: BillingClientStateListener) {
        isReady = true
        answer { listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK)) }
    }

    fun endConnection() {
        isReady = false
    }

    /**
     * Answers with the listed products whose id was asked for and whose type matches.
     */
    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        if (!isReady) return answer { listener.onSkuDetailsResponse(disconnected(), null) }
        val found = products.filter { it.sku in params.skusList && it.type == params.type }
        answer { listener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK), found.toMutableList()) }
    }

    fun queryPurchasesAsync(skuType: String, listener: PurchasesResponseListener) {
        if (!isReady) return answer { listener.onQueryPurchasesResponse(disconnected(), mutableListOf()) }
        val ofType = ownedPurchases.filter { purchase -> products.any { it.sku in purchase.skus && it.type == skuType } }
        answer { listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), ofType.toMutableList()) }
    }

    /**
     * Nothing can be paid here: an owned product answers ITEM_ALREADY_OWNED with its purchase,
     * any other USER_CANCELED.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        // The library returns OK once the purchase screen opens and reports the outcome only to
        // the listener; here the returned result is already the outcome.
        if (!isReady) return disconnected()
        val owned = ownedPurchases.filter { params.skuDetails.sku in it.skus }
        val result = BillingResult(if (owned.isEmpty()) BillingResponseCode.USER_CANCELED else BillingResponseCode.ITEM_ALREADY_OWNED)
        answer { purchasesUpdatedListener?.onPurchasesUpdated(result, owned.toMutableList().ifEmpty { null }) }
        return result
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        if (!isReady) return answer { listener.onAcknowledgePurchaseResponse(disconnected()) }
        val purchase = ownedPurchases.firstOrNull { it.purchaseToken == params.purchaseToken }
            ?: return answer { listener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.ITEM_NOT_OWNED)) }
        purchase.isAcknowledged = true
        answer { listener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.OK)) }
    }

    private fun answer(callback: () -> Unit) {
        mainHandler.post(callback)
    }

    private fun disconnected() = BillingResult(BillingResponseCode.SERVICE_DISCONNECTED)

    companion object {
        // The context is ignored here, whereas the library keeps it to bind to Play's billing
        // service.
        fun newBuilder(context: Context): Builder = Builder()

        /**
         * The store's products.
         */
        val products = listOf(
            SkuDetails("com.selmevel.rainonleaves.monthlysubs", "subs", "$2.99"),
            SkuDetails("com.selmevel.rainonleaves.yearlysubs", "subs", "$19.99"),
            SkuDetails("com.relaxsoul.onetimebuy", "inapp", "$49.99"),
            SkuDetails("com.relaxsoul.brainwaves.removeads", "inapp", "$4.99")
        )

        /**
         * What this device owns: nothing, unless a test adds a purchase itself.
         */
        val ownedPurchases = mutableListOf<Purchase>()
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)

    fun onBillingServiceDisconnected()
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: MutableList<Purchase>)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

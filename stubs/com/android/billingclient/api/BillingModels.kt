/*
 * Stand-in for the billing library's (com.android.billingclient:billing 4.0.0) parameters and
 * results, beside the BillingClient stand-in. Only members that the app calls are here.
 */
package com.android.billingclient.api

/**
 * Billing values take plain fields, whereas the library builds SkuDetails and Purchase from JSON.
 */
class BillingResult(val responseCode: Int)

class SkuDetails(val sku: String, val type: String, val price: String)

class Purchase(val skus: List<String>, val purchaseToken: String, val purchaseState: Int) {

    /**
     * Starts false and only this module can set it; the library reads it from the purchase JSON.
     */
    var isAcknowledged = false
        internal set

    object PurchaseState {
        const val PURCHASED = 1
    }
}

/**
 * Keeps what its builder held at build().
 */
class SkuDetailsParams private constructor(val skusList: List<String>, val type: String) {

    class Builder internal constructor() {
        private var skusList = listOf<String>()
        private var type = ""

        fun setSkusList(skusList: List<String>): Builder {
            this.skusList = skusList.toList()
            return this
        }

        fun setType(type: String): Builder {
            this.type = type
            return this
        }

        fun build() = SkuDetailsParams(skusList, type)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val skuDetails: SkuDetails) {

    class Builder internal constructor() {
        private var skuDetails: SkuDetails? = null

        fun setSkuDetails(skuDetails: SkuDetails): Builder {
            this.skuDetails = skuDetails
            return this
        }

        fun build() = BillingFlowParams(skuDetails!!)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {

    class Builder internal constructor() {
        private var purchaseToken = ""

        fun setPurchaseToken(purchaseToken: String): Builder {
            this.purchaseToken = purchaseToken
            return this
        }

        fun build() = AcknowledgePurchaseParams(purchaseToken)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

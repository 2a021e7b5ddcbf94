/*
 * Flattens SkuDetails and Purchase objects into hash maps of plain values under fixed keys, which
 * is the shape the plugin's channel replies carry and the tests read back, such as "sku",
 * "priceAmountMicros", "skus" and "purchaseState".
 */
package app.billing.flutter

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails

// Turns Play Billing objects into the maps and lists that the method channel sends to the app
object BillingDataMapper {

    fun skuDetailsToMap(skuDetails: SkuDetails): HashMap<String, Any?> = hashMapOf(
        "sku" to skuDetails.sku,
        "type" to skuDetails.type,
        "title" to skuDetails.title,
        "description" to skuDetails.description,
        "price" to skuDetails.price,
        "priceAmountMicros" to skuDetails.priceAmountMicros,
        "priceCurrencyCode" to skuDetails.priceCurrencyCode,
        "subscriptionPeriod" to skuDetails.subscriptionPeriod,
        "freeTrialPeriod" to skuDetails.freeTrialPeriod
    )

    fun purchasesToList(purchases: List<Purchase>?): List<HashMap<String, Any?>> =
        purchases?.map {
            hashMapOf(
                "orderId" to it.orderId,
                "skus" to it.skus,
                "purchaseToken" to it.purchaseToken,
                "purchaseState" to it.purchaseState,
                "purchaseTime" to it.purchaseTime,
                "isAcknowledged" to it.isAcknowledged,
                "isAutoRenewing" to it.isAutoRenewing
            )
        } ?: emptyList()

    /**
     * Maps the same way as purchasesToList, but does not accept null.
     */
    fun pastPurchasesToList(purchases: List<Purchase>) = purchasesToList(purchases)
}

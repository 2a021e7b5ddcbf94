package app.billing.flutter

import android.util.Base64
import com.android.billingclient.api.Purchase
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InAppBillingPluginTest {
    /**
     * JUnit creates a new instance for each test method, so every test starts with a fresh store,
     * plugin and messenger.
     */
    private val host = Host()

    private fun keepProducts() {
        // There is one query per type; buy calls are then made only for these SKUs.
        host.call("getSkuDetails", mapOf("skuList" to arrayListOf("coins_100"), "type" to "in_app"))
        host.call("getSkuDetails", mapOf("skuList" to arrayListOf("basic", "premium"), "type" to "subs"))
    }

    // Completes the store's last buy request and waits for the plugin to tell the app
    private fun completePurchase(pending: Boolean = false): Map<*, *> {
        // The count is taken before paying, so the wait ends only on a message sent after it.
        val sent = host.messenger.sentToApp.size
        host.store.completePurchase(pending)
        idleUntil { host.messenger.sentToApp.size > sent }
        // The method name is merged into the arguments, giving for example
        // {method=onPurchaseUpdated, purchaseList=[...]}.
        return host.messenger.sentToApp.last().let { mapOf("method" to it.method) + it.arguments as Map<*, *> }
    }

    private fun skusOf(purchaseList: Any?) = (purchaseList as List<*>).map { (it as Map<*, *>)["skus"] }

    @Test
    fun channelAnswersWhileAttachedToTheEngineAndEachActivityConnectsAClient() {
        assertEquals("Android 15", host.call("getPlatformVersion").value)
        assertEquals("notImplemented", host.call("unknownMethod").value)
        // A reattach without a detach first binds a second connection, so two are counted.
        host.plugin.onReattachedToActivityForConfigChanges(ActivityPluginBinding(host.activity))
        assertEquals(2, shadowOf(host.activity.application).boundServiceConnections.size)
        host.plugin.onDetachedFromEngine(host.engine)
        // After engine detach the channel has no handler, so the call is never answered.
        assertFalse(host.call("getPlatformVersion").answered)
    }

    @Test
    fun getSkuDetailsMapsOnlyTheKnownProductsOfTheTypeAsked() {
        // basic is a subscription and unknown is no product, so only coins_100 comes back from
        // this in_app query.
        val products = host.call("getSkuDetails", mapOf("skuList" to arrayListOf("coins_100", "basic", "unknown"), "type" to "in_app")).value as List<*>
        assertEquals(1, products.size)
        val product = products[0] as Map<*, *>
        assertEquals(listOf("coins_100", "inapp", 990_000L, "USD"), listOf("sku", "type", "priceAmountMicros", "priceCurrencyCode").map { product[it] })
        assertEquals(listOf("basic"), (host.call("getSkuDetails", mapOf("skuList" to arrayListOf("basic"), "type" to "subs")).value as List<*>).map { (it as Map<*, *>)["sku"] })
    }

    @Test
    fun launchBillingBuysAKeptProductForTheEncodedUser() {
        keepProducts()
        // basic is a subscription, so launchBilling refuses it even though it was fetched.
        assertEquals(false, host.call("launchBilling", mapOf("skuId" to "basic", "userId" to "user-1")).value)
        assertEquals(true, host.call("launchBilling", mapOf("skuId" to "coins_100", "userId" to "user-1")).value)
        val request = host.store.buyRequests.single()
        assertEquals(listOf("coins_100", "inapp"), listOf(request.sku, request.type))
        // The store receives the user id Base64-encoded as the account id.
        assertEquals("user-1", String(Base64.decode(request.accountId, Base64.DEFAULT)))
    }

    @Test
    fun subscribeProductAndChangeSubscriptionBuyOnlyKeptSubscriptions() {
        keepProducts()
        assertEquals(false, host.call("subscribeProduct", mapOf("skuId" to "coins_100")).value)
        assertEquals(true, host.call("subscribeProduct", mapOf("skuId" to "basic")).value)
        // single() holds only because the refused call above made no buy request.
        assertEquals("subs", host.store.buyRequests.single().type)
        val change = mapOf("new" to "premium", "current" to "basic", "token" to "old-token", "type" to 2)
        assertEquals(true, host.call("changeSubscription", change).value)
        // The old token reaches the store as the request's oldToken.
        assertEquals(listOf("premium", "old-token"), host.store.buyRequests.last().let { listOf(it.sku, it.oldToken) })
        assertEquals(false, host.call("changeSubscription", change + ("new" to "unknown")).value)
    }

    @Test
    fun boughtProductIsConsumedThenReported() {
        keepProducts()
        host.call("launchBilling", mapOf("skuId" to "coins_100", "userId" to "user-1"))
        val update = completePurchase()
        assertEquals("onPurchaseUpdated", update["method"])
        assertEquals(listOf(listOf("coins_100")), skusOf(update["purchaseList"]))
        // An in-app product is consumed, which removes it from the store, before onPurchaseUpdated
        // is seen.
        assertTrue(host.store.held.isEmpty())
    }

    @Test
    fun boughtSubscriptionIsAcknowledgedThenReportedAndAChangeAsAnUpdate() {
        keepProducts()
        host.call("subscribeProduct", mapOf("skuId" to "basic"))
        // A first subscription is reported as onPurchaseCompleted, not onPurchaseUpdated.
        assertEquals("onPurchaseCompleted", completePurchase()["method"])
        val bought = host.store.held.single()
        assertTrue(bought.json.getBoolean("acknowledged"))

        // The real token of the bought subscription is passed, so completing the change removes
        // basic and only premium stays held.
        host.call("changeSubscription", mapOf("new" to "premium", "current" to "basic", "token" to bought.token, "type" to 2))
        val update = completePurchase()
        assertEquals(listOf("onPurchaseUpdated", true, bought.token), listOf("method", "upgrade", "oldToken").map { update[it] })
        assertEquals(listOf(listOf("premium")), skusOf(update["purchaseList"]))
        assertTrue(host.store.held.single().json.getBoolean("acknowledged"))
    }

    @Test
    fun pendingPurchaseIsPassedOnNeitherConsumedNorAcknowledged() {
        keepProducts()
        host.call("launchBilling", mapOf("skuId" to "coins_100", "userId" to "user-1"))
        // A pending coins_100 is still reported, but it stays held, unconsumed.
        val update = completePurchase(pending = true)
        assertEquals("onPurchaseUpdated", update["method"])
        assertEquals(Purchase.PurchaseState.PENDING, ((update["purchaseList"] as List<*>)[0] as Map<*, *>)["purchaseState"])
        host.call("subscribeProduct", mapOf("skuId" to "basic"))
        assertEquals("onPurchaseCompleted", completePurchase(pending = true)["method"])
        // Both pending purchases are still held and neither is acknowledged.
        assertEquals(listOf(false, false), host.store.held.map { it.json.getBoolean("acknowledged") })
    }

    @Test
    fun pastPurchasesAreWhatTheStoreHoldsOfTheTypeAsked() {
        // The two past-purchase methods shape their replies differently: queryPastPurchases adds
        // "type", and pastPurchase puts its list under "purchaseList".
        assertEquals(mapOf("pastPurchases" to emptyList<Any>(), "success" to true, "type" to "subs"), host.call("queryPastPurchases", mapOf("type" to "subs")).value)
        assertEquals(mapOf("purchaseList" to emptyList<Any>(), "success" to true), host.call("pastPurchase", mapOf("type" to "subs")).value)
        keepProducts()
        host.call("subscribeProduct", mapOf("skuId" to "basic"))
        completePurchase()
        val past = host.call("queryPastPurchases", mapOf("type" to "subs")).value as Map<*, *>
        assertEquals(listOf(listOf("basic")), skusOf(past["pastPurchases"]))
        // The type is echoed back as "inapp" even though "in_app" was asked.
        assertEquals("inapp", (host.call("queryPastPurchases", mapOf("type" to "in_app")).value as Map<*, *>)["type"])
        assertEquals(listOf(listOf("basic")), skusOf((host.call("pastPurchase", mapOf("type" to "subs")).value as Map<*, *>)["purchaseList"]))
        // Only a subscription is held, so an inapp query gives an empty list.
        assertEquals(emptyList<Any>(), (host.call("pastPurchase", mapOf("type" to "inapp")).value as Map<*, *>)["purchaseList"])
    }
}

package app.billing.flutter

import android.app.Activity
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import playstore.PlayStoreStandIn
import playstore.PlayStoreStandIn.Product

// The start: plays the Flutter host's part under Robolectric and makes every channel call as an app would
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val host = Host()
        // The in_app query returns coins_100 and coins_500, and the subs query returns basic and
        // premium, because "unknown" matches no product. Nothing here completes a purchase, so the
        // store holds nothing and both past-purchase calls report empty lists.
        for ((method, arguments) in listOf(
            "getPlatformVersion" to null,
            "getSkuDetails" to mapOf("skuList" to arrayListOf("coins_100", "coins_500", "unknown"), "type" to "in_app"),
            "getSkuDetails" to mapOf("skuList" to arrayListOf("basic", "premium", "unknown"), "type" to "subs"),
            "launchBilling" to mapOf("skuId" to "coins_100", "userId" to "user-1"),
            "subscribeProduct" to mapOf("skuId" to "basic"),
            "changeSubscription" to mapOf("new" to "premium", "current" to "basic", "token" to "token-2", "type" to 2),
            "queryPastPurchases" to mapOf("type" to "in_app"),
            "pastPurchase" to mapOf("type" to "subs"),
            "subscribeProduct" to mapOf("skuId" to "unknown")
        )) {
            println("$method $arguments -> ${host.call(method, arguments).value}")
        }
    }
}

// The Flutter host's part: an activity, the store stand-in, a messenger, and the plugin attached to both
class Host(
    products: List<Product> = listOf(
        Product("coins_100", "inapp", "100 coins", 990_000), Product("coins_500", "inapp", "500 coins", 3_990_000),
        Product("basic", "subs", "Basic", 4_990_000), Product("premium", "subs", "Premium", 9_990_000)
    )
) {
    /**
     * setup() moves the activity through its lifecycle, and its application is where the store is
     * registered and where the billing library binds.
     */
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val store = PlayStoreStandIn.install(activity.application, products)
    val messenger = BinaryMessenger()
    val plugin = InAppBillingPlugin()
    /**
     * The engine binding wraps the same messenger that call() sends on, so the handler the plugin
     * registers is the one reached.
     */
    val engine = FlutterPlugin.FlutterPluginBinding(messenger)

    init {
        plugin.onAttachedToEngine(engine)
        // Attaching to the activity binds a billing service connection; the test counts a second
        // one after a reattach.
        plugin.onAttachedToActivity(ActivityPluginBinding(activity))
        val client = InAppBillingPlugin::class.java.getDeclaredField("billingClient").apply { isAccessible = true }
        // The private billingClient field is read by reflection, and the loop idles the main
        // looper until isReady turns true, so the first call finds a connected client.
        idleUntil { (client.get(plugin) as com.android.billingclient.api.BillingClient).isReady }
    }

    // Calls the channel as the app would and waits for the reply
    fun call(method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        // With no handler on "in_app_plugin", as after detaching from the engine, send returns
        // false and the Reply comes back unanswered without any wait.
        if (messenger.send("in_app_plugin", MethodCall(method, arguments), reply)) idleUntil { reply.answered }
        return reply
    }
}

class Reply : MethodChannel.Result {
    var answered = false
    var value: Any? = null

    override fun success(result: Any?) {
        value = result
        // This is set after value, so a loop polling answered always sees the result that was
        // stored.
        answered = true
    }

    override fun notImplemented() {
        // A marker string lets callers compare notImplemented like any other reply value.
        value = "notImplemented"
        answered = true
    }
}

// Runs the main looper, where the billing library posts its replies, until done() or ten seconds
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    // done() is checked before the first idle, so a condition that already holds returns at once.
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        // The pause gives the billing library's worker threads time to post their results to the
        // main looper.
        Thread.sleep(5)
    }
}

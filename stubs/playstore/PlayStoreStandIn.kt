// Stand-in for the Play Store's billing service, which the real Play Billing Library binds to.
// A Binder answering the library's calls from the products that its caller gives; it answers
// unpaid: it holds no purchase until a test's own completePurchase() call. Test classpath only.
package playstore

import android.app.Application
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Binder
import android.os.Bundle
import android.os.Parcel
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

class PlayStoreStandIn(private val app: Application, private val products: List<Product>) : Binder() {

    class Product(val sku: String, val type: String, val title: String, val priceAmountMicros: Long)
    class BuyRequest(val sku: String, val type: String, val accountId: String?, val oldToken: String?)
    class Held(val type: String, val json: JSONObject) {
        val token: String get() = json.getString("purchaseToken")
    }

    val buyRequests = ArrayList<BuyRequest>()
    val held = ArrayList<Held>()

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code == INTERFACE_TRANSACTION) {
            reply!!.writeString(DESCRIPTOR)
            return true
        }
        data.enforceInterface(DESCRIPTOR)
        data.readInt() // API version
        data.readString() // package name
        val answer = synchronized(this) {
            when (code) {
                1, 10 -> null // isBillingSupported: every type is, so the reply below is the int 0 (OK)
                901 -> skuDetails(data.readString()!!, data.readOptionalBundle()!!.getStringArrayList("ITEM_ID_LIST")!!)
                8 -> {
                    val sku = data.readString()!!
                    val type = data.readString()!!
                    data.readString() // developer payload
                    buyIntent(sku, type, data.readOptionalBundle())
                }
                11 -> purchases(data.readString()!!)
                12 -> ownedDo(data.readString()) { held.remove(it) }
                902 -> ownedDo(data.readString()) { it.json.put("acknowledged", true) }
                else -> return super.onTransact(code, data, reply, flags)
            }
        }
        reply!!.writeNoException()
        if (answer == null) {
            reply.writeInt(0)
        } else {
            reply.writeInt(1)
            answer.writeToParcel(reply, 0)
        }
        return true
    }

    private fun Parcel.readOptionalBundle(): Bundle? = if (readInt() != 0) Bundle.CREATOR.createFromParcel(this) else null

    private fun response(code: Int) = Bundle().apply { putInt("RESPONSE_CODE", code) }

    private fun skuDetails(type: String, skus: List<String>) = response(0).apply {
        putStringArrayList("DETAILS_LIST", products.filter { it.type == type && it.sku in skus }.mapTo(ArrayList()) {
            JSONObject().put("productId", it.sku).put("type", it.type).put("title", it.title)
                .put("description", it.title).put("price", "$%.2f".format(it.priceAmountMicros / 1e6))
                .put("price_amount_micros", it.priceAmountMicros).put("price_currency_code", "USD")
                .apply { if (type == "subs") put("subscriptionPeriod", "P1M") }.toString()
        })
    }

    private fun buyIntent(sku: String, type: String, extras: Bundle?) = response(0).apply {
        buyRequests.add(BuyRequest(sku, type, extras?.getString("accountId"), extras?.getString("oldSkuPurchaseToken")))
        putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, Intent(), PendingIntent.FLAG_IMMUTABLE))
    }

    private fun purchases(type: String) = response(0).apply {
        val ofType = held.filter { it.type == type }
        putStringArrayList("INAPP_PURCHASE_ITEM_LIST", ofType.mapTo(ArrayList()) { it.json.getString("productId") })
        putStringArrayList("INAPP_PURCHASE_DATA_LIST", ofType.mapTo(ArrayList()) { it.json.toString() })
        // Every signature is the fixed string "unsigned", whereas the Play Store returns a
        // signature made over each purchase's data.
        putStringArrayList("INAPP_DATA_SIGNATURE_LIST", ofType.mapTo(ArrayList()) { "unsigned" })
        // The continuation token is always null, so all held purchases of the type come in one
        // reply, while the Play Store can spread many purchases over several replies linked by a
        // token.
        putString("INAPP_CONTINUATION_TOKEN", null)
    }

    // Consume or acknowledge: ITEM_NOT_OWNED (8) for a token that the store doesn't hold
    private fun ownedDo(token: String?, action: (Held) -> Unit): Bundle {
        val purchase = held.firstOrNull { it.token == token } ?: return response(8)
        action(purchase)
        return response(0)
    }

    // Completes the last buy request, as a person paying in the Play Store would, and tells the library
    fun completePurchase(pending: Boolean = false): Held {
        val purchase = synchronized(this) {
            val request = buyRequests.last()
            held.removeAll { it.token == request.oldToken } // a replaced subscription ends
            Held(request.type, JSONObject().put("productId", request.sku).put("purchaseToken", "token-${buyRequests.size}")
                .put("purchaseState", if (pending) 4 else 0).put("acknowledged", false)
                .put("autoRenewing", request.type == "subs").put("orderId", "GPA.${buyRequests.size}")
                .put("packageName", app.packageName).put("purchaseTime", System.currentTimeMillis())
                .put("obfuscatedAccountId", request.accountId)).also { held.add(it) }
        }
        app.sendBroadcast(Intent("com.android.vending.billing.PURCHASES_UPDATED").putExtra("RESPONSE_CODE", 0)
            .putStringArrayListExtra("INAPP_PURCHASE_DATA_LIST", arrayListOf(purchase.json.toString()))
            .putStringArrayListExtra("INAPP_DATA_SIGNATURE_LIST", arrayListOf("unsigned")))
        return purchase
    }

    companion object {
        const val DESCRIPTOR = "com.android.vending.billing.IInAppBillingService"

        // Installs the store under Robolectric, so that the library binds to it
        fun install(app: Application, products: List<Product>): PlayStoreStandIn {
            val store = PlayStoreStandIn(app, products)
            val component = ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService")
            val packageManager = shadowOf(app.packageManager)
            packageManager.installPackage(PackageInfo().apply { packageName = component.packageName })
            packageManager.addServiceIfNotPresent(component)
            val action = "com.android.vending.billing.InAppBillingService.BIND"
            packageManager.addIntentFilterForService(component, IntentFilter(action))
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                Intent(action).setPackage(component.packageName).setComponent(component), component, store)
            return store
        }
    }
}

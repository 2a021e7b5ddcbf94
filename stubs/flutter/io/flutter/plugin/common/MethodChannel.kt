// Stand-in for the Flutter engine's method channels, with no codec and no bytes:
// the messenger keeps each channel's handler by name, hands the app's calls to it,
// and keeps what the plugin sends to the app in `sentToApp`.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    /**
     * Arguments that are not a map give null here; Flutter throws ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class BinaryMessenger {
    val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    val sentToApp = ArrayList<MethodCall>()

    // The app's side calls a channel; false when no handler is set on it
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result): Boolean {
        val handler = handlers[channel] ?: return false
        handler.onMethodCall(call, result)
        return true
    }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?) {
        messenger.sentToApp.add(MethodCall(method, arguments))
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /**
     * Flutter's Result also has error(); this stub lacks it.
     */
    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }
}

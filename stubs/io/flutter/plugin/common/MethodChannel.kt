// Stand-in for the Flutter host's MethodChannel over the codec-less BinaryMessenger stand-in.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /** What a Dart caller reads back: the success value, the error, or that the method is not implemented. */
    data class Reply(
        val value: Any? = null,
        val errorCode: String? = null,
        val errorMessage: String? = null,
        val notImplemented: Boolean = false,
    )

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.setMessageHandler(name) { message, reply ->
            handler.onMethodCall(message as MethodCall, object : Result {
                override fun success(result: Any?) = reply.reply(Reply(result))
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    reply.reply(Reply(errorDetails, errorCode, errorMessage))
                override fun notImplemented() = reply.reply(Reply(notImplemented = true))
            })
        }
    }

    fun invokeMethod(method: String, arguments: Any?) {
        messenger.send(name, MethodCall(method, arguments))
    }
}

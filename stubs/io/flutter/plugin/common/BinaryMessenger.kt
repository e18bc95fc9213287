// Stand-in for the Flutter host's BinaryMessenger: messages pass between the app and Dart as plain
// objects, with no codec. The app side sets handlers and sends to Dart; a caller playing Dart uses
// sendFromDart, setDartHandler and sentToDart.
package io.flutter.plugin.common

class BinaryMessenger {
    fun interface BinaryReply {
        fun reply(reply: Any?)
    }

    fun interface BinaryMessageHandler {
        fun onMessage(message: Any?, reply: BinaryReply)
    }

    private val handlers = HashMap<String, BinaryMessageHandler>()
    private val dartHandlers = HashMap<String, (Any?) -> Any?>()

    /** Every message the app sent to Dart, in order, as channel and message. */
    val sentToDart = ArrayList<Pair<String, Any?>>()

    fun setMessageHandler(channel: String, handler: BinaryMessageHandler) {
        handlers[channel] = handler
    }

    /** Sends to Dart; Dart's handler for the channel answers, or null when it has none. */
    fun send(channel: String, message: Any?, callback: BinaryReply? = null) {
        sentToDart.add(channel to message)
        callback?.reply(dartHandlers[channel]?.invoke(message))
    }

    /** Plays Dart: answers what the app sends on [channel]. */
    fun setDartHandler(channel: String, handler: (Any?) -> Any?) {
        dartHandlers[channel] = handler
    }

    /** Plays Dart: sends [message] to the app's handler on [channel] and returns its reply, null if none came. */
    fun sendFromDart(channel: String, message: Any?): Any? {
        var answer: Any? = null
        handlers[channel]?.onMessage(message) { answer = it }
        return answer
    }

    /** Plays Dart: calls [method] on the app's method channel [channel] and returns the reply. */
    fun invokeFromDart(channel: String, method: String, arguments: Any? = null): MethodChannel.Reply? =
        sendFromDart(channel, MethodCall(method, arguments)) as MethodChannel.Reply?
}

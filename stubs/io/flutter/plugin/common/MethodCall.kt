// Stand-in for the Flutter host's MethodCall: a method name and its arguments, with no codec.
package io.flutter.plugin.common

data class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?)

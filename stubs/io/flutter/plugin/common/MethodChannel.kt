// Stand-in for Flutter's MethodChannel: no Dart engine runs here, so invokeMethod hands each call,
// undecoded, to the messenger, where whoever plays the Dart side receives it.
package io.flutter.plugin.common

class MethodChannel(val messenger: BinaryMessenger, val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun invokeMethod(method: String, arguments: Any?, callback: Result?) {
        messenger.send(name, method, arguments, callback)
    }
}

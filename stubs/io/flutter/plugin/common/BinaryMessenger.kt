// Stand-in for Flutter's BinaryMessenger: the Dart side's end of the channels; calls arrive as
// method name and arguments instead of encoded bytes.
package io.flutter.plugin.common

fun interface BinaryMessenger {
    fun send(channel: String, method: String, arguments: Any?, callback: MethodChannel.Result?)
}

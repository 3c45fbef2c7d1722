// Stand-in for Flutter's engine (not Flutter's code): a host with no Dart, holding the messenger
// on which the app's channels register their handlers.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = DartExecutor()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}

// Stand-in for the Flutter host's DartExecutor: it only holds the messenger that Dart talks over.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}

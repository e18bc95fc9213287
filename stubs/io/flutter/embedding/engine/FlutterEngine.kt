// Stand-in for the Flutter host's FlutterEngine: no Dart VM runs; it carries the DartExecutor.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine {
    val dartExecutor = DartExecutor()
}

// Stand-in for Flutter's DartExecutor: no Dart VM; its messenger is a DartSide, where runs and tests play Dart.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.DartSide;

public class DartExecutor {
    private final DartSide messenger = new DartSide();

    public BinaryMessenger getBinaryMessenger() {
        return messenger;
    }
}

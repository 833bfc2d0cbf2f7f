// Stand-in for TensorFlow Lite's Interpreter: the real one runs the model in a native Android library that
// cannot load on a JVM. It takes the mapped model and accepts each run's buffers, leaving the output as it is.
package org.tensorflow.lite;

import java.nio.ByteBuffer;

public class Interpreter {
    public Interpreter(ByteBuffer model) {
    }

    public void run(Object input, Object output) {
    }

    public void close() {
    }
}

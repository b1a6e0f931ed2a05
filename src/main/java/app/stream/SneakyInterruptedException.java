/*
 * IOException raised for header parse failures, short reads and thread interruption; cause-based
 * constructor keeps only the message.
 */
package app.stream;

import java.io.IOException;

public class SneakyInterruptedException extends IOException {
    public SneakyInterruptedException() {
        super("SneakyInterrupted");
    }

    public SneakyInterruptedException(String message) {
        super(message);
    }

    public SneakyInterruptedException(Exception cause) {
        super(cause.getMessage());
    }
}

/*
 * Stand-in for SMS delivery, which is outside the project: instead of reaching a phone, each
 * message is appended to an outbox file as one line, the recipient's phone number, a tab, and the
 * text.
 */
package z9.messaging;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

/** Sends a text message to a phone number (stand-in: appends it to the outbox file). */
public class SmsSender {

    private final File outboxFile;

    public SmsSender(File outboxFile) {
        this.outboxFile = outboxFile;
    }

    /** Appends "phoneNumber TAB text" as one line; line breaks in the text become spaces. */
    public synchronized void send(String phoneNumber, String text) throws IOException {
        File parent = outboxFile.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        String line = phoneNumber + "\t" + text.replaceAll("[\\r\\n]+", " ") + System.lineSeparator();
        Files.writeString(outboxFile.toPath(), line, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}

/*
 * Gives each test its own transcript, captured in a byte buffer while Shell.run reads the script.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

/** Runs shell commands on the test data folder and returns what they printed. */
public final class ShellRun {
    private ShellRun() {
    }

    public static String run(String... lines) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        Out.to(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            // data.json is loaded ahead of the caller's lines, so every script starts from it; the
            // lines are joined with newlines.
            Shell.run(new StringReader("load data.json\n" + String.join("\n", lines)),
                    Paths.get("src/test/resources/shell"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            // Output goes back to System.out in finally, so a failing script leaves no later run
            // writing into this buffer.
            Out.to(System.out);
        }
        return buf.toString(StandardCharsets.UTF_8);
    }
}

// Stand-in for the host platform: where the shell prints what views show and what the store saves.
package standin;

import java.io.PrintStream;

public final class Out {
    private static PrintStream out = System.out;

    private Out() {
    }

    public static void to(PrintStream stream) {
        out = stream;
    }

    public static void print(String line) {
        out.println(line);
        out.flush();
    }
}

/*
 * Runs a console service. launch prints the name, starts the runner with the properties file named
 * by args[0], then reads commands from standard input until "quit" or end of input, and stops the
 * runner when the loop ends. Subclasses give the texts and the start and stop logic.
 */
package fr.belmerix.gind.launcher;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public abstract class AbstractLauncher {

    public abstract String getInfo();

    public abstract String getName();

    public abstract String getPromptName();

    public abstract void startRunner(Configuration conf) throws Exception;

    public abstract void stopRunner() throws Exception;

    public void launch(String[] args) throws Exception {
        System.out.println(getName());
        // This is outside the try, so a failed start skips stopRunner; an empty args throws
        // ArrayIndexOutOfBoundsException.
        startRunner(new Configuration(args[0]));
        try {
            System.out.println(getInfo());
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            while (true) {
                System.out.print(getPromptName() + "> ");
                String line = in.readLine();
                // Null is end of input, handled like quit so piped input ends the loop.
                if (line == null || line.trim().equals("quit")) {
                    break;
                } else if (line.trim().equals("info")) {
                    System.out.println(getInfo());
                } else if (!line.isBlank()) {
                    System.out.println("Unknown command: " + line.trim() + ". Commands: info, quit");
                }
            }
        } finally {
            stopRunner();
        }
    }
}

package tiny.lib.process;

import java.util.Arrays;

/**
 * Entry of a program run under app_process: args[0] names the class to run, the rest are its
 * arguments.
 */
public abstract class ProcessMain {

    public abstract void run(String[] args) throws Exception;

    public static void main(String[] args) throws Exception {
        ProcessMain main = (ProcessMain) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        main.run(Arrays.copyOfRange(args, 1, args.length));
        // Worker pools the program leaves behind would keep the JVM alive.
        System.exit(0);
    }
}

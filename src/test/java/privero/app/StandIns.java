package privero.app;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Starts the server stand-in (stubs/server/StandIn.java) once per test JVM and waits for its port. */
public final class StandIns {
    public static final File STATE = new File("target/standin/state");

    public static synchronized void start() throws Exception {
        // a JVM-wide mark: each Robolectric sandbox has its own copy of this class
        if (System.getProperty("standin.started") != null) return;
        // One overall deadline of 900000 ms, which is fifteen minutes, covers every wait for the
        // port.
        long until = System.currentTimeMillis() + 900_000;
        File log = new File("target/standin/server.log");
        STATE.mkdirs();
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        while (true) {
            // another run's stand-in holds the port (it ends with the JVM that started it)
            while (listening()) {
                if (System.currentTimeMillis() > until) throw new IllegalStateException("port 443 stays busy");
                Thread.sleep(500);
            }
            // redirectOutput(File) truncates the log on each launch, so text from an earlier
            // process cannot satisfy the "listening" check.
            Process p = new ProcessBuilder(java, "stubs/server/StandIn.java", "target/standin/server.jks", "standin", STATE.getPath())
                    .redirectErrorStream(true).redirectOutput(log).start();
            while (p.isAlive() && !new String(Files.readAllBytes(log.toPath())).contains("listening")) Thread.sleep(200);
            if (p.isAlive()) {
                // The server is destroyed when this JVM exits, which frees the port for other
                // runs.
                Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
                System.setProperty("standin.started", "" + p.pid());
                // Properties is a Hashtable, so it can hold the Process object itself; setProperty
                // accepts only strings, and stop needs the object.
                System.getProperties().put("standin.process", p);
                return;
            }
            // another run took the port first: wait again
            if (!new String(Files.readAllBytes(log.toPath())).contains("BindException")) throw new IllegalStateException("stand-in did not start: " + log);
        }
    }

    /** Stops the stand-in (the servers become unreachable); start() brings up a fresh one. */
    public static synchronized void stop() throws Exception {
        Process p = (Process) System.getProperties().remove("standin.process");
        System.clearProperty("standin.started");
        if (p != null) {
            p.destroy();
            // Waiting for the exit makes sure the old process is gone before a later start probes
            // the port.
            p.waitFor();
        }
    }

    private static boolean listening() {
        try (Socket s = new Socket()) {
            // Connect timeout of 300 ms; any failure, refusal or timeout alike, counts as nothing
            // listening.
            s.connect(new InetSocketAddress("127.0.0.1", 443), 300);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}

package privero.app;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Paths;

/** Starts the server stand-in (stubs/server/StandIn.java) once per test JVM and waits for its port. */
public final class StandIns {
    public static final File STATE = new File("target/standin/state");

    public static synchronized void start() throws Exception {
        // a JVM-wide mark: each Robolectric sandbox has its own copy of this class
        if (System.getProperty("standin.started") != null) return;
        long until = System.currentTimeMillis() + 600_000;
        // another run's stand-in (it ends with the JVM that started it)
        while (listening()) {
            if (System.currentTimeMillis() > until) throw new IllegalStateException("port 443 stays busy");
            Thread.sleep(500);
        }
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        STATE.mkdirs();
        Process p = new ProcessBuilder(java, "stubs/server/StandIn.java", "target/standin/server.jks", "standin", STATE.getPath())
                .redirectErrorStream(true).redirectOutput(new File("target/standin/server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        until = System.currentTimeMillis() + 60_000;
        while (!listening()) {
            if (!p.isAlive() || System.currentTimeMillis() > until) throw new IllegalStateException("stand-in did not start: target/standin/server.log");
            Thread.sleep(200);
        }
        System.setProperty("standin.started", "" + p.pid());
        System.getProperties().put("standin.process", p);
    }

    /** Stops the stand-in (the servers become unreachable); start() brings up a fresh one. */
    public static synchronized void stop() throws Exception {
        Process p = (Process) System.getProperties().remove("standin.process");
        System.clearProperty("standin.started");
        if (p != null) {
            p.destroy();
            p.waitFor();
        }
        while (listening()) Thread.sleep(100);
    }

    private static boolean listening() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", 443), 300);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}

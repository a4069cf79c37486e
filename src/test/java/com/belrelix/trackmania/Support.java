package com.belrelix.trackmania;

import com.belrelix.trackmania.manager.ConnectionManager;
import com.belrelix.trackmania.scriptnyx.JavaNyx;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import standin.DedicatedServer;

import static org.junit.Assert.fail;

/** Test support: the stand-in dedicated server in this JVM, scripts run as OnyxLite runs them, and programs run as processes */
public class Support {

    public static final String PASSWORD = "secret";

    /** A script that records every callback it gets into the global log, e.g. "PlayerConnect(bob,Bobby,false) ", kept when it is evaluated again */
    public static final String RECORDER = "var nadeo = new com.belrelix.trackmania.scriptnyx.api.NadeoApi(this);\n"
            + "var log = this.log || '';\n"
            + "var callbacks = com.belrelix.trackmania.scriptnyx.api.NadeoApi.CALLBACKS;\n"
            + "for (var i = 0; i < callbacks.length; i++) {\n"
            + "    (function (name) {\n"
            + "        this['on' + name] = function () { log += name + '(' + Array.prototype.join.call(arguments, ',') + ') '; };\n"
            + "    })(callbacks[i]);\n"
            + "    nadeo.registerCallback(callbacks[i], 'on' + callbacks[i]);\n"
            + "}\n";

    private static final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private static int port = 0;
    private static int count = 0;
    public static DedicatedServer server = null;

    /** Starts the stand-in on a free port with a dedicated_cfg.txt in dir */
    public static DedicatedServer startServer(File dir) throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        File config = new File(dir, "GameData/Config/dedicated_cfg.txt");
        config.getParentFile().mkdirs();
        Files.writeString(config.toPath(), "<dedicated><authorization_levels><level><name>SuperAdmin</name><password>" + PASSWORD
                + "</password></level></authorization_levels><masterserver_account><login>lobby</login><password>lobbypass</password>"
                + "</masterserver_account><system_config><xmlrpc_port>" + port + "</xmlrpc_port></system_config></dedicated>");
        return startServer(config.getPath());
    }

    // what this JVM prints is kept for output(), once however many servers a test class starts
    static {
        final PrintStream stdout = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                synchronized (console) {
                    console.write(b);
                }
                stdout.write(b);
            }
        }, true));
    }

    /** Starts the stand-in with the given config */
    public static DedicatedServer startServer(String config) throws Exception {
        server = new DedicatedServer(config);
        server.start();
        return server;
    }

    public static int port() {
        return port;
    }

    /** Everything printed in this JVM since this class was loaded */
    public static String output() {
        synchronized (console) {
            return new String(console.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** Attaches the connection manager to the stand-in as OnyxLite does, once */
    public static void attach() throws Exception {
        ConnectionManager manager = ConnectionManager.getInstance();
        if (manager.getPool().isEmpty()) {
            manager.attachProperties("localhost", port, new String[]{"SuperAdmin", PASSWORD});
        }
    }

    /** Runs the script at url as OnyxLite does */
    public static JavaNyx runScript(URL url) throws Exception {
        attach();
        JavaNyx nyx = new JavaNyx(url, ConnectionManager.getInstance().startNadeoControllerThread());
        nyx.start();
        return nyx;
    }

    public static JavaNyx runScript(File dir, String name, String source) throws Exception {
        File script = new File(dir, name);
        Files.writeString(script.toPath(), source);
        return runScript(script.toURI().toURL());
    }

    /** Evaluates the script on the script's own connection thread, as its callbacks run, and returns its value */
    public static Object eval(JavaNyx nyx, String script) throws Exception {
        String name = "result" + (++count);
        nyx.getScriptEngine().put("pending" + count, script);
        nyx.queueStatement("var " + name + " = eval(pending" + count + ");");
        await(() -> nyx.getScriptEngine().get(name) != null, name);
        return nyx.getScriptEngine().get(name);
    }

    public static String log(JavaNyx nyx) {
        return String.valueOf(nyx.getScriptEngine().get("log"));
    }

    public static void await(String text) throws Exception {
        await(() -> output().contains(text), text);
    }

    public static void await(Callable<Boolean> condition, String what) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("Waited in vain for " + what);
            }
            Thread.sleep(100);
        }
    }

    /** Runs a main class of the build as a process in dir and returns its exit code */
    public static int java(File dir, String... args) throws Exception {
        Process process = start(dir, args);
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroy();
            fail("Still running: " + String.join(" ", args));
        }
        return process.exitValue();
    }

    /** Starts a main class of the build as a process in dir; what it prints goes to java.out there */
    public static Process start(File dir, String... args) throws Exception {
        String classPath = new File("target/classes").getAbsolutePath() + File.pathSeparator + new File("target/lib").getAbsolutePath() + "/*";
        String[] command = new String[args.length + 3];
        command[0] = System.getProperty("java.home") + "/bin/java";
        command[1] = "-cp";
        command[2] = classPath;
        System.arraycopy(args, 0, command, 3, args.length);
        return new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "java.out")).start();
    }
}

/*
 * Loads the module as a host does, through its own URLClassLoader over the build, and calls load
 * and unload by reflection with Properties descriptors: first the module descriptor, then script
 * descriptors. The calls the test server prints show what the scripts did. The tests cover serving
 * a script beside a compiled service type, unloading a script given by URL while players are
 * online, launching and stopping a server when nothing listens on 5000, and the log messages of
 * main.
 */
package com.belrelix.trackmania;

import java.io.File;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The module on the port of its own dedicated_cfg.txt, 5000 */
public class TMNyxServerTest {

    private static final String CONFIG = "target/classes/dedicated/GameData/Config/dedicated_cfg.txt";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * This is read while JUnit builds the instance for each test, before module() replaces the
     * context class loader, so stopServer can put it back.
     */
    private final ClassLoader testLoader = Thread.currentThread().getContextClassLoader();

    @After
    public void stopServer() throws Exception {
        Thread.currentThread().setContextClassLoader(testLoader);
        // The test server is stopped after each test so that port 5000 is free again, which the
        // no-server test checks first.
        if (Support.server != null) {
            Support.server.stop();
            Support.server = null;
        }
    }

    private static Properties descriptor(String... keysAndValues) {
        Properties descriptor = new Properties();
        // Arguments come in key, value pairs; an odd count fails on the missing value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            descriptor.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        return descriptor;
    }

    /** A new instance of the module, loaded as a host loads it */
    private static Object module() throws Exception {
        List<URL> urls = new ArrayList<URL>();
        urls.add(new File("target/classes/").toURI().toURL());
        for (File jar : new File("target/lib").listFiles()) {
            urls.add(jar.toURI().toURL());
        }
        // With the platform loader as parent, the test's class path stays out. Each call therefore
        // defines fresh copies of the module classes and their static state, distinct from
        // TMNyxServer.class here.
        URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
        Thread.currentThread().setContextClassLoader(loader);
        return loader.loadClass(TMNyxServer.class.getName()).getDeclaredConstructor().newInstance();
    }

    private static void call(Object module, String method, Properties descriptor) throws Exception {
        // The method is looked up on the module's own class, because the test's TMNyxServer type
        // cannot be cast to it.
        module.getClass().getMethod(method, Properties.class).invoke(module, descriptor);
    }

    private static boolean serverAnswers() {
        // True when anything on localhost accepts a connection on 5000.
        try (Socket socket = new Socket("localhost", 5000)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void theHostedModuleServesAScriptWithTheJarsBesideIt() throws Exception {
        Support.startServer(CONFIG);
        File dir = folder.getRoot();
        Files.writeString(new File(dir, "Scores.java").toPath(), "public interface Scores {\n}\n");
        // Compiles Scores.java in a separate JVM in dir. The awaited chat names
        // com.vallezo.service.Scores, so it appears only if the script could load that compiled
        // type from its directory.
        Support.java(dir, "com.belrelix.trackmania.tools.ServiceCompiler", "Scores.java");
        Files.writeString(new File(dir, "served.nyx").toPath(), "var nadeo = new com.belrelix.trackmania.scriptnyx.api.NadeoApi(this);\n"
                + "var utils = new com.belrelix.trackmania.scriptnyx.api.UtilsApi(this);\n"
                + "function onLoad() { nadeo.chatSend(utils.getArguments()['id'] + ' ' + Java.type('com.vallezo.service.Scores').class.getName(), 'served', ''); }\n"
                + "function onUnLoad() { nadeo.chatSend('unloaded', 'served', ''); }\n"
                + "nadeo.registerCallback('Load', 'onLoad');\n"
                + "nadeo.registerCallback('UnLoad', 'onUnLoad');\n");
        Object module = module();
        Properties moduleDescriptor = descriptor("entry-point", TMNyxServer.class.getName(), "version", "1.0");
        // The id reaches the script through utils.getArguments(), which is why 'cup' appears in
        // the chat line. The entry point is a file name inside directory.
        Properties scriptDescriptor = descriptor("type", "NYX", "id", "cup", "directory", dir.getPath(), "entry-point", "served.nyx");

        call(module, "load", moduleDescriptor);
        call(module, "load", scriptDescriptor);
        Support.await("ChatSendServerMessage [$z[served$z] cup com.vallezo.service.Scores]");
        call(module, "unload", scriptDescriptor);
        Support.await("ChatSendServerMessage [$z[served$z] unloaded]");
        call(module, "unload", moduleDescriptor);

        // Unloading the module must not send QuitGame to the server it found running, and that
        // server must still accept connections.
        assertFalse(Support.output().contains("QuitGame"));
        assertTrue(serverAnswers());
    }

    @Test
    public void aScriptGivenByItsUrlIsUnloadedAndTheMenuRefreshedWhilePlayersAreOnline() throws Exception {
        Support.startServer(CONFIG);
        // Thirty players are online before the module loads; only the last, p29, gets the script's
        // command and therefore the menu.
        for (int i = 0; i < 30; i++) {
            Support.server.inject("PlayerConnect p" + i);
        }
        File script = folder.newFile("z.nyx");
        Files.writeString(script.toPath(), "var nadeo = new com.belrelix.trackmania.scriptnyx.api.NadeoApi(this);\n"
                + "function onUnLoad() { nadeo.chatSend('unloaded', 'z', ''); }\n"
                + "nadeo.registerCallback('UnLoad', 'onUnLoad');\n"
                + "nadeo.addUIServerCommand('vote', 'p29');\n");
        Object module = module();
        Properties moduleDescriptor = descriptor("entry-point", TMNyxServer.class.getName(), "version", "1.0");
        // Here the entry point is the script's full file URL instead of a name inside directory.
        Properties scriptDescriptor = descriptor("type", "NYX", "id", "byurl", "directory", folder.getRoot().getPath(),
                "entry-point", script.toURI().toURL().toString());

        call(module, "load", moduleDescriptor);
        call(module, "load", scriptDescriptor);
        Support.await("SendDisplayManialinkPageToLogin [p29, <manialink id=\"onyx_menu\">");
        call(module, "unload", scriptDescriptor);
        Support.await("ChatSendServerMessage [$z[z$z] unloaded]");
        // After the UnLoad callback, p29's menu is sent again, now empty.
        Support.await("SendDisplayManialinkPageToLogin [p29, <manialink id='onyx_menu'></manialink>");
        call(module, "unload", moduleDescriptor);
    }

    @Test
    public void withNoServerTheModuleLaunchesOneAndStopsIt() throws Exception {
        assertFalse(serverAnswers());
        Object module = module();
        Properties moduleDescriptor = descriptor("entry-point", TMNyxServer.class.getName(), "version", "1.0");

        call(module, "load", moduleDescriptor);
        // Nothing answered before load, so the listener now on 5000 was started by the module.
        assertTrue(serverAnswers());
        // what it runs is executable, and writable by its owner alone
        for (String file : new String[]{"start.sh", "TrackmaniaServer"}) {
            assertEquals(file, "rwxr-xr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(new File("target/classes/dedicated", file).toPath())));
        }
        call(module, "unload", moduleDescriptor);
        // Polls for up to 30 s for the port to close after unload.
        Support.await(() -> !serverAnswers(), "the launched server to stop");
    }

    @Test
    public void mainStartsTheModuleAndStopsIt() throws Exception {
        Support.startServer(CONFIG);
        final List<String> messages = new ArrayList<String>();
        Logger logger = Logger.getLogger(TMNyxServer.class.getName());
        // Collects the message of each record that the module's logger publishes.
        logger.addHandler(new Handler() {
            public void publish(LogRecord record) {
                messages.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });

        TMNyxServer.main(new String[0]);

        assertTrue(messages.toString(), messages.contains("Trackmania Module ready to serve"));
        // The stop message must be the last one logged by the time main returns.
        assertEquals("Stopping the system javanyx", messages.get(messages.size() - 1));
        // the logger, and the handler with it, lives as long as it is referenced
        logger.getHandlers();
    }
}

/*
 * Tests the Main launcher end to end. descriptor writes a Java properties XML naming the
 * entry-point script and a mode argument. The first test starts Main as a separate process against
 * the test server and follows the script's Load, PlayerConnect and ServerCommand callbacks through
 * the chat messages the server receives. The second expects a distinct exit code for each startup
 * failure.
 */
package com.vallezo.lite;

import com.belrelix.trackmania.Support;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MainTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The DOCTYPE is the java.util.Properties XML format; entry-point names the script and mode
     * becomes a script argument.
     */
    private File descriptor(String entryPoint) throws Exception {
        File descriptor = new File(folder.getRoot(), "race.xml");
        Files.writeString(descriptor.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n"
                + "<properties><entry key=\"entry-point\">" + entryPoint + "</entry><entry key=\"mode\">cup</entry></properties>");
        return descriptor;
    }

    @Test
    public void runsTheDescriptorsScriptOnTheServer() throws Exception {
        Support.startServer(folder.newFolder());
        // bob is connected before Main starts, yet Welcome Bobby is expected, so onConnect is
        // expected for players already present.
        Support.server.inject("PlayerConnect bob Bobby");
        Files.writeString(folder.newFile("race.nyx").toPath(), "var nadeo = new com.belrelix.trackmania.scriptnyx.api.NadeoApi(this);\n"
                + "var utils = new com.belrelix.trackmania.scriptnyx.api.UtilsApi(this);\n"
                + "function onLoad() { utils.log('mode=' + utils.getArguments()['mode']); }\n"
                + "function onConnect(login, nickname) { nadeo.chatSend('Welcome ' + nickname, 'race', ''); }\n"
                + "function onCommand(command, login, argument) { nadeo.chatSend(command + ' for ' + argument, 'race', login); }\n"
                + "nadeo.registerCallback('Load', 'onLoad');\n"
                + "nadeo.registerCallback('PlayerConnect', 'onConnect');\n"
                + "nadeo.registerCallback('ServerCommand', 'onCommand');\n");
        descriptor("race.nyx");

        Process onyx = Support.start(folder.getRoot(), Main.class.getName(), "" + Support.port(), Support.PASSWORD, "race.xml");
        try {
            Support.await("ChatSendServerMessage [$z[race$z] Welcome Bobby]");
            Support.server.inject("PlayerConnect alice Alice");
            Support.await("ChatSendServerMessage [$z[race$z] Welcome Alice]");
            // The chat /kick bob is expected to reach onCommand with command kick, login alice and
            // argument bob, which gives kick for bob sent to alice.
            Support.server.inject("PlayerChat alice \"/kick bob\"");
            Support.await("ChatSendServerMessageToLogin [$z[race$z] kick for bob, alice]");
            // The log is expected beside the script as race.nyx.log, with each line prefixed by
            // the script path and >.
            assertTrue(Files.readString(new File(folder.getRoot(), "race.nyx.log").toPath()).contains("/race.nyx>mode=cup"));
        } finally {
            // Destroying in finally keeps the launcher from outliving a failed assertion.
            onyx.destroy();
        }
    }

    @Test
    public void eachFailureEndsWithItsExitCode() throws Exception {
        File dir = folder.getRoot();
        descriptor("race.nyx");
        int closedPort;
        // The socket is closed again as the block ends, so nothing listens on closedPort.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // A missing descriptor argument is expected to exit with 1.
        assertEquals(1, Support.java(dir, Main.class.getName(), "5000", Support.PASSWORD));
        assertEquals(3, Support.java(dir, Main.class.getName(), "" + closedPort, Support.PASSWORD, "race.xml"));
        // The server starts only now, so the two calls before it could reach no server.
        Support.startServer(folder.newFolder());
        assertEquals(3, Support.java(dir, Main.class.getName(), "" + Support.port(), "wrong", "race.xml"));
        // The descriptor names race.nyx, but no such file exists in this test's folder, so a
        // reachable server with the right password is expected to end with 6.
        assertEquals(6, Support.java(dir, Main.class.getName(), "" + Support.port(), Support.PASSWORD, "race.xml"));
    }
}

/*
 * Drives the module end to end against the test server. It loads TMNyxServer with a module
 * descriptor, waits for the already connected bob, and adds a recording script that gives bob a
 * 'vote' command. It then answers the menu pages sent to bob as clicks. The click on the vote
 * entry must reach the owning script as a ServerCommand callback, and the click on Close must send
 * bob an empty menu page.
 */
package com.belrelix.trackmania;

import com.belrelix.trackmania.manager.PlayerManager2;
import com.belrelix.trackmania.manager.TMServerManager;
import com.belrelix.trackmania.scriptnyx.JavaNyx;

import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertTrue;

public class SystemNyxTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static String action(String entry) {
        // Finds the first menu entry with this text in everything printed so far and returns its
        // action number. The test fails when no such entry was sent.
        Matcher matcher = Pattern.compile("text=\"" + entry + "\" action=\"(\\d+)\"").matcher(Support.output());
        assertTrue(entry, matcher.find());
        return matcher.group(1);
    }

    @Test
    public void theMenuListsAPlayersCommandsAndAClickReachesTheirScript() throws Exception {
        Support.startServer("target/classes/dedicated/GameData/Config/dedicated_cfg.txt");
        Support.server.inject("PlayerConnect bob Bobby");
        Properties module = new Properties();
        module.setProperty("entry-point", TMNyxServer.class.getName());
        module.setProperty("version", "1.0");
        new TMNyxServer().load(module);
        Support.await(() -> PlayerManager2.getInstance().getPlayers().hasMoreElements(), "bob");

        File owner = folder.newFile("owner.nyx");
        Files.writeString(owner.toPath(), Support.RECORDER + "nadeo.addUIServerCommand('vote', 'bob');\n");
        TMServerManager.getInstance().addScript(owner.toURI().toURL());
        Support.await("SendDisplayManialinkPageToLogin [bob, <manialink id=\"onyx_menu\">");
        JavaNyx nyx = null;
        // Keeps the last served script whose URL path ends in owner.nyx.
        for (Iterator<JavaNyx> it = TMServerManager.getInstance().scriptIterator(); it.hasNext(); ) {
            JavaNyx script = it.next();
            nyx = script.getURL().getPath().endsWith("owner.nyx") ? script : nyx;
        }
        final JavaNyx ownerScript = nyx;

        Support.server.inject("PlayerManialinkPageAnswer bob " + action("vote"));
        Support.await(() -> Support.log(ownerScript).contains("ServerCommand(vote,bob,ui)"), "the command");
        Support.server.inject("PlayerManialinkPageAnswer bob " + action("Close"));
        Support.await("SendDisplayManialinkPageToLogin [bob, <manialink id='onyx_menu'></manialink>");
    }
}

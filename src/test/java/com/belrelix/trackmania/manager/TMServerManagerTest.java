/*
 * Tests how TMServerManager serves scripts against one test server shared by the whole class. add
 * writes the recording script under a name, adds it by URL and finds its JavaNyx among the served
 * scripts. The tests remove a script, add the same URL twice, and stop and start the server four
 * times, reading each script's log of callbacks.
 */
package com.belrelix.trackmania.manager;

import com.belrelix.trackmania.Support;
import com.belrelix.trackmania.scriptnyx.JavaNyx;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Iterator;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TMServerManagerTest {

    /**
     * The folder is shared by every test along with the server, so each test uses its own script
     * names.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void attach() throws Exception {
        Support.startServer(folder.getRoot());
        Support.attach();
    }

    private static JavaNyx add(String name) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.writeString(file.toPath(), Support.RECORDER);
        URL url = file.toURI().toURL();
        assertTrue(TMServerManager.getInstance().addScript(url));
        for (Iterator<JavaNyx> it = TMServerManager.getInstance().scriptIterator(); it.hasNext(); ) {
            JavaNyx nyx = it.next();
            if (nyx.getURL().equals(url)) {
                return nyx;
            }
        }
        throw new AssertionError(name + " is not served");
    }

    @Test
    public void removingAScriptUnloadsItAndRefreshesTheMenuOfEveryScript() throws Exception {
        JavaNyx first = add("first.nyx");
        JavaNyx second = add("second.nyx");

        assertTrue(TMServerManager.getInstance().removeScript(first.getURL()));

        // There is no wait here, because UnLoad is expected in the removed script's log by the
        // time removeScript returns. The other script's menu refresh arrives later.
        assertTrue(Support.log(first), Support.log(first).contains("UnLoad() "));
        Support.await(() -> Support.log(second).contains("ManialinkPageAnswer(,onyx_menu,1000)"), "the menu refresh");
    }

    @Test
    public void aScriptAddedAgainReplacesTheOneRunning() throws Exception {
        JavaNyx first = add("again.nyx");
        // The same name gives the same URL, so this add replaces the first script, which must have
        // been unloaded.
        JavaNyx second = add("again.nyx");

        assertTrue(Support.log(first), Support.log(first).contains("UnLoad() "));
        assertTrue(TMServerManager.getInstance().removeScript(second.getURL()));
        assertTrue(Support.log(second), Support.log(second).contains("UnLoad() "));
    }

    @Test
    public void scriptsStopAndStartWithTheServerEachCallbackOnce() throws Exception {
        JavaNyx nyx = add("cycle.nyx");

        for (int restart = 0; restart < 4; restart++) {
            Support.server.inject("ServerStop");
            Support.await(() -> Support.log(nyx).contains("UnLoad() ManialinkPageAnswer(,onyx_menu,1000)"), "UnLoad");
            // Clearing the log lets each cycle's sequence be compared on its own.
            nyx.getScriptEngine().put("log", "");
            // the server stays stopped a second
            Thread.sleep(1000);
            Support.server.inject("ServerStart");
            Support.await(() -> Support.log(nyx).contains("BeginRound()"), "the script to load again");
            // The match is exact, so each callback must arrive once per restart and in this order.
            assertEquals("Load() ServerStart() BeginRace(Challenges/Track1.Challenge.Gbx) BeginRound() ", Support.log(nyx));
        }
    }
}

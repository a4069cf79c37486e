/*
 * Runs scripts against a test server where bob is already connected, and reads back the recording
 * script's log. It checks the replay of the server's current state that a new script gets, the
 * decoding of a script with a UTF-16LE byte-order mark, and how each injected server event becomes
 * a callback name and arguments.
 */
package com.belrelix.trackmania.scriptnyx;

import com.belrelix.trackmania.Support;
import com.belrelix.trackmania.manager.PlayerManager2;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class JavaNyxTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void connectBob() throws Exception {
        Support.startServer(folder.getRoot());
        Support.attach();
        Support.server.inject("PlayerConnect bob Bobby");
        Support.await(() -> PlayerManager2.getInstance().getPlayers().hasMoreElements(), "bob to join");
    }

    @Test
    public void aScriptLoadsThenCatchesUpWithTheRunningServer() throws Exception {
        JavaNyx nyx = Support.runScript(folder.getRoot(), "replay.nyx", Support.RECORDER);
        Support.await(() -> Support.log(nyx).contains("BeginRound"), "the replay");
        // The replay follows Load: the server start, the current race with its challenge file, bob
        // as connected before the script, then the round.
        assertTrue(Support.log(nyx), Support.log(nyx).startsWith("Load() ServerStart() BeginRace(Challenges/Track1.Challenge.Gbx) "
                + "PlayerConnect(bob,Bobby,false) BeginRound() "));
    }

    @Test
    public void aScriptWithAByteOrderMarkIsReadInItsCharset() throws Exception {
        File script = new File(folder.getRoot(), "utf16.nyx");
        // The escaped mark becomes FF FE in UTF-16LE, so UnicodeReader reads the rest as UTF-16LE;
        // read as UTF-8, the text would not decode to héllo.
        Files.write(script.toPath(), "\uFEFFvar text = 'héllo';\n".getBytes(StandardCharsets.UTF_16LE));
        // The variable is read without waiting, so the script body must have run by the time
        // runScript returns.
        assertEquals("héllo", Support.runScript(script.toURI().toURL()).getScriptEngine().get("text"));
    }

    @Test
    public void serverCallbacksReachTheScriptFunctions() throws Exception {
        JavaNyx nyx = Support.runScript(folder.getRoot(), "callbacks.nyx", Support.RECORDER
                + "nadeo.addManialinkPage('scores', \"<manialink id='x'><quad action='7'/></manialink>\", 'bob');\n");
        Support.await("SendDisplayManialinkPageToLogin [bob, <manialink id=\"scores\"><quad action=\"");
        // The page reaches bob with its action 7 replaced by a number of the module's own, which
        // is taken here from the output.
        Matcher action = Pattern.compile("<manialink id=\"scores\"><quad action=\"(\\d+)\"").matcher(Support.output());
        action.find();

        Support.server.inject("PlayerChat bob \"hi all\"");
        // Chat that starts with a slash becomes ServerCommand with the word, the login and the
        // rest. '/Event reload' from a login that never connected still gives Event(reload).
        Support.server.inject("PlayerChat bob \"/kick alice\"");
        Support.server.inject("PlayerChat nobody \"/Event reload\"");
        // The replaced action comes back to the script as its own 7 under the page name. Both 9999
        // and the server-message answer 2 arrive as PlayerManialinkPageAnswer.
        Support.server.inject("PlayerManialinkPageAnswer bob " + action.group(1));
        Support.server.inject("PlayerManialinkPageAnswer bob 9999");
        Support.server.inject("PlayerServerMessageAnswer bob 2");
        Support.server.inject("PlayerCheckpoint bob 12000 0 1");
        Support.server.inject("PlayerFinish bob 45000");
        Support.server.inject("PlayerInfoChanged bob");
        Support.server.inject("TunnelDataReceived bob data");
        Support.server.inject("StatusChanged 4 \"Running - Play\"");
        Support.server.inject("BillUpdated 1 5 Refused 0");
        Support.server.inject("ChallengeListModified 0 1 true");
        Support.server.inject("ManualFlowControlTransition Play->Podium");
        Support.server.inject("EndRound");
        Support.server.inject("EndRace");
        // EndRace is injected last, so its arrival is the point at which the other calls are
        // checked.
        Support.await(() -> Support.log(nyx).contains("EndRace("), "EndRace");
        for (String call : new String[]{"PlayerChat(bob,Bobby,hi all)", "ServerCommand(kick,bob,alice)", "Event(reload)",
                "ManialinkPageAnswer(bob,scores,7)", "PlayerManialinkPageAnswer(bob,9999)", "PlayerManialinkPageAnswer(bob,2)",
                "PlayerCheckpoint(bob,12000,0,1)", "PlayerFinish(bob,45000)", "PlayerInfoChanged(bob,Bobby,0,0)", "TunnelDataReceived(bob,Bobby,data)",
                "StatusChanged(4,Running - Play)", "BillUpdated(1,5,Refused,0)", "ChallengeListModified(0,1,true)",
                "ManualFlowControlTransition(Play->Podium)", "EndRound()", "EndRace(Challenges/Track1.Challenge.Gbx)"}) {
            assertTrue(call + " in " + Support.log(nyx), Support.log(nyx).contains(call));
        }
    }
}

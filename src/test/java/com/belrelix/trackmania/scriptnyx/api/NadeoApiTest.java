/*
 * Exercises NadeoApi through one script engine that every test in the class shares. Class setup
 * starts the test server, attaches, connects two players and waits until the player manager lists
 * both, and only then runs the script. Each test evaluates script expressions on that engine.
 * Where a call should reach the server, the test waits through Support.await for the expected
 * text. Because the engine and players are shared, state a test changes, such as the ignore list
 * or the UI commands, remains visible to the tests that run after it.
 */
package com.belrelix.trackmania.scriptnyx.api;

import com.belrelix.trackmania.Support;
import com.belrelix.trackmania.manager.PlayerManager2;
import com.belrelix.trackmania.manager.RankingManager;
import com.belrelix.trackmania.manager.TMServerManager;
import com.belrelix.trackmania.nadeo.Config;
import com.belrelix.trackmania.scriptnyx.JavaNyx;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class NadeoApiTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set once in runScript and read by every test through eval.
     */
    private static JavaNyx nyx = null;

    @BeforeClass
    public static void runScript() throws Exception {
        Support.startServer(folder.getRoot());
        Support.attach();
        // as the module does, for getSystemInfos
        TMServerManager.getInstance().setConfig(new Config(new File(folder.getRoot(), "GameData/Config/dedicated_cfg.txt").getPath()));
        // This 2.0 is what helpScriptsAndSystemInfos expects back as TMNyxServerVersion.
        TMServerManager.getInstance().setModuleVersion("2.0");
        Support.server.inject("PlayerConnect bob Bobby");
        Support.server.inject("PlayerConnect alice Alice");
        // Without this wait, the script could query the players before both connect events have
        // been handled.
        Support.await(() -> Collections.list(PlayerManager2.getInstance().getPlayers()).size() == 2, "the players");
        nyx = Support.runScript(folder.getRoot(), "api.nyx", "var nadeo = new com.belrelix.trackmania.scriptnyx.api.NadeoApi(this);\n");
    }

    private static Object eval(String script) throws Exception {
        return Support.eval(nyx, script);
    }

    @Test
    public void playersChatAndRankings() throws Exception {
        // Sorting makes the login order independent of connection order. The expected values are
        // bob's id 1, not a spectator, and 2 players.
        assertEquals("alice,bob Bobby 1 false 2", eval("nadeo.getPlayerLogins().sort().join(',') + ' ' + nadeo.getNickname('bob') + ' '"
                + " + nadeo.getId('bob') + ' ' + nadeo.isSpectator('bob') + ' ' + nadeo.getNbPlayers()"));
        // chatSend with a login is expected to prefix the sender as $z[api$z] and send the message
        // only to that login.
        assertEquals(true, eval("nadeo.chatSend('Hi', 'api', 'bob')"));
        Support.await("ChatSendServerMessageToLogin [$z[api$z] Hi, bob]");

        eval("nadeo.setGameInfo('GameMode', 2)");
        // the rankings are read from the server at most every 2 s
        Thread.sleep(2100);
        Support.server.inject("PlayerFinish bob 45000");
        // Any exception from the lookup counts as not ready yet, so the wait simply retries.
        Support.await(() -> {
            try {
                return RankingManager.getInstance().getRanking(PlayerManager2.getInstance().getPlayer("bob")) != null;
            } catch (Exception e) {
                return false;
            }
        }, "bob's ranking");
        // Expected values: best 45000, rank 1, no checkpoints, score 0; getScore('blue') is
        // expected to give 0 as well.
        assertEquals("45000 1 0 0 0", eval("nadeo.getBestTime('bob') + ' ' + nadeo.getRank('bob') + ' ' + nadeo.getBestCheckPoints('bob').length"
                + " + ' ' + nadeo.getScore('bob') + ' ' + nadeo.getScore('blue')"));
        // Ranking in the player infos is expected as -1, although getRank above gives 1.
        assertEquals("Bobby 1 -1 Skins/Avatars/Default.dds", eval("var infos = nadeo.getPlayerInfos('bob');"
                + " infos['NickName'] + ' ' + infos['PlayerId'] + ' ' + infos['Ranking'] + ' ' + infos['Avatar']"));
    }

    @Test
    public void challengesGameInfosAndServerOptions() throws Exception {
        // getChallengeAt is zero-based, so index 1 is expected to give the second of the three
        // challenges, Track2.
        assertEquals("3 Challenges/Track2.Challenge.Gbx Track 2", eval("nadeo.getNbChallenges() + ' ' + nadeo.getChallengeAt(1) + ' '"
                + " + nadeo.getChallengeInfos('Challenges/Track2.Challenge.Gbx')['Name']"));
        // ChatTime is passed as the text '5000' but is expected back as the number 5000 and on the
        // server as ChatTime=5000.
        assertEquals(5000, eval("nadeo.setGameInfo('ChatTime', '5000'); nadeo.getGameInfos()['ChatTime']"));
        Support.await("ChatTime=5000");
        assertEquals("Cup night", eval("nadeo.setServerOption('Name', 'Cup night'); nadeo.getServerOptions()['Name']"));
        Support.await("Name=Cup night");
    }

    @Test
    public void uiServerCommandsArePerLogin() throws Exception {
        eval("nadeo.addUIServerCommand('vote', 'bob'); nadeo.addUIServerCommand('vote', 'alice'); nadeo.addUIServerCommand('skip', 'bob');");
        Support.await("Echo [system.nyx_Close, bob ui]");
        assertEquals("vote,skip vote", eval("nadeo.getUIServerCommands('bob').join(',') + ' ' + nadeo.getUIServerCommands('alice').join(',')"));
        // After bob's vote is removed, bob still has skip. Removing skip with an empty login is
        // expected to take it off bob too, so an empty login applies to every login, while alice
        // keeps vote.
        eval("nadeo.removeUIServerCommand('vote', 'bob'); nadeo.removeUIServerCommand('skip', '');");
        // Bob's list is now empty and joins to an empty string, so the expected text starts with a
        // space.
        assertEquals(" vote", eval("nadeo.getUIServerCommands('bob').join(',') + ' ' + nadeo.getUIServerCommands('alice').join(',')"));
    }

    @Test
    public void helpScriptsAndSystemInfos() throws Exception {
        assertEquals("Api Use /help", eval("nadeo.addHelpContent('Api', 'Use /help', ''); var help = nadeo.getHelpContents()[0];"
                + " help['Title'] + ' ' + help['Message']"));
        File other = new File(folder.getRoot(), "other.nyx");
        Files.writeString(other.toPath(), "var loaded = true;\n");
        // addScript takes a file URL, and getScripts is expected to list that same URL text.
        assertEquals(other.toURI().toURL().toString(), eval("nadeo.addScript('" + other.toURI().toURL() + "'); nadeo.getScripts()[0]"));
        assertEquals(0, eval("nadeo.removeScript('" + other.toURI().toURL() + "'); nadeo.getScripts().length"));
        // The expected password and port come from the test server's config and port, and the
        // version from setModuleVersion in setup.
        assertEquals("1.0 2.0 4 lobbypass " + Support.port(), eval("var infos = nadeo.getSystemInfos(); infos['OnyxVersion'] + ' '"
                + " + infos['TMNyxServerVersion'] + ' ' + infos['NadeoServerStatusCode'] + ' ' + infos['ServerPassword'] + ' ' + infos['XmlRpcPort']"));
    }

    @Test
    public void textHelpers() throws Exception {
        // 83456 ms is 1 min 23 s 456 ms. The expected 01:23:45 shows the format is
        // minutes:seconds:hundredths, truncating 456 ms to 45. A negative time gives all zeros.
        assertEquals("01:23:45 00:00:00", eval("nadeo.formatTime(83456) + ' ' + nadeo.formatTime(-1)"));
        // Link markup is expected to go together with its bracketed URL, leaving only the link
        // text.
        assertEquals("Link after", eval("nadeo.stripNadeoCode('$l[http://x.y]Link$l after')"));
        // $f00 (a three-digit colour) and $w are removed, and $$ becomes a literal $.
        assertEquals("Red $5 wide", eval("nadeo.stripNadeoCode('$f00Red $$5 $wwide')"));
    }

    @Test
    public void listsFilesAndForcedSettings() throws Exception {
        assertEquals("true bob", eval("nadeo.ignore('bob'); nadeo.isIgnored('bob') + ' ' + nadeo.getIgnoreList().join(',')"));
        assertEquals(true, eval("var mods = {}; mods['Stadium'] = 'http://mods.example/stadium.zip'; nadeo.setForcedMods(true, mods)"));
        // Only the start of the call is checked, showing the mods map is sent as an array of
        // structs.
        Support.await("SetForcedMods [true, [{");
        assertEquals(true, eval("nadeo.setRoundCustomPoints([10, 6, 4])"));
        Support.await("SetRoundCustomPoints [[10, 6, 4]]");
        assertEquals("2 bob", eval("var stats = nadeo.getNetworkStats(); stats['NbrConnection'] + ' ' + stats['PlayerNetInfos'][0]['Login']"));

        File source = folder.newFile("track.txt");
        Files.writeString(source.toPath(), "a track");
        assertEquals(true, eval("nadeo.downloadFile('" + source.toURI().toURL() + "', 'Tracks/track.txt')"));
        File downloaded = new File(folder.getRoot(), "GameData/Tracks/track.txt");
        assertEquals("a track", Files.readString(downloaded.toPath()));
        // Deleting Tracks is expected to remove the whole folder, not just the file inside it.
        assertEquals(true, eval("nadeo.deleteFile('Tracks')"));
        assertFalse(downloaded.getParentFile().exists());
    }
}

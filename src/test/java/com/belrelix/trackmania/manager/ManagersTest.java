/*
 * Checks the managers against a test server in a temporary directory once the connection manager
 * is attached. It covers the challenge cache, the current challenge and the game mode, then bob's
 * connect, finish and disconnect as seen by PlayerManager2 and RankingManager.
 */
package com.belrelix.trackmania.manager;

import com.belrelix.trackmania.Support;
import com.belrelix.trackmania.nadeo.Player;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

public class ManagersTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void managersFollowConnectFinishAndDisconnect() throws Exception {
        Support.startServer(folder.getRoot());
        Support.attach();
        // The test server offers three challenges, with Track1 current.
        assertEquals(3, ChallengeCache.getInstance().getNbChallenges());
        assertEquals("Challenges/Track1.Challenge.Gbx", TMServerManager.getInstance().getCurrentChallenge().getFileName());
        assertEquals(0, TMServerManager.getInstance().getGameInfos().getInfo("GameMode"));

        Support.server.inject("PlayerConnect bob Bobby");
        Support.await(() -> PlayerManager2.getInstance().getPlayers().hasMoreElements(), "bob to join");
        final Player bob = PlayerManager2.getInstance().getPlayer("bob");
        assertEquals("Bobby", bob.getNickname());

        // the rankings are read from the server at most every 2 s
        Thread.sleep(2100);
        Support.server.inject("PlayerFinish bob 45000");
        Support.await(() -> {
            try {
                // getRanking can throw before bob has a ranking, and that counts as not yet.
                return RankingManager.getInstance().getRanking(bob).getBestTime() == 45000;
            } catch (Exception e) {
                return false;
            }
        }, "bob's best time");

        Support.server.inject("PlayerDisconnect bob");
        Support.await(() -> !bob.isOnline(), "bob to leave");
        assertFalse(PlayerManager2.getInstance().getPlayers().hasMoreElements());
        // A player who has left is no longer enumerated, but getPlayer still returns the same
        // object.
        assertSame(bob, PlayerManager2.getInstance().getPlayer("bob"));
    }

    @Test
    public void aPlayerConnectingBeforeTheFirstCycleIsLeftToThatCycle() {
        // There is no server or attach here; the call only has to return without throwing.
        new ManagerListener().playerConnect(new Player("bob"));
    }
}

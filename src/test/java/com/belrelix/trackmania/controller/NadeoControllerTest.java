/*
 * Exercises a NadeoController made as a dynamic proxy over a NadeoInvocationHandler, which
 * connects to a fresh test server on a free port with the SuperAdmin password. One test covers a
 * plain call, an error answer, a multicall batch, and callbacks delivered through processCallbacks
 * to a PrintNadeoListener. The other calls the controller from the test thread while a second
 * thread polls callbacks and a third keeps injecting checkpoints.
 */
package com.belrelix.trackmania.controller;

import com.belrelix.trackmania.Support;

import java.lang.reflect.Proxy;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class NadeoControllerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private NadeoController controller() throws Exception {
        Support.startServer(folder.getRoot());
        // Every call on the proxy goes to the handler's invoke method.
        return (NadeoController) Proxy.newProxyInstance(NadeoController.class.getClassLoader(),
                new Class[]{NadeoController.class},
                new NadeoInvocationHandler("localhost", Support.port(), new String[]{"SuperAdmin", Support.PASSWORD}));
    }

    @Test
    public void callsFaultsMulticallsAndCallbacks() throws Exception {
        final NadeoController controller = controller();

        assertEquals(4, controller.getStatus().get("Code"));
        try {
            controller.getChallengeInfo("Missing.Challenge.Gbx");
            fail("a fault must become a NadeoCommException");
        } catch (NadeoCommException nce) {
            assertTrue(nce.getMessage().contains("Challenge not found."));
        }

        // addCall only queues a call and returns its index in the batch, 0 then 1. flushCalls
        // sends the batch as one system.multicall and returns the answers in that order, each
        // wrapped in a one-element Vector.
        assertEquals(0, controller.addCall("GetServerPackMask", new Vector()));
        assertEquals(1, controller.addCall("GetServerCoppers", new Vector()));
        Vector answers = controller.flushCalls();
        assertEquals("Stadium", ((Vector) answers.get(0)).get(0));
        assertEquals(0, ((Vector) answers.get(1)).get(0));
        assertTrue(Support.output().contains("system.multicall [[{"));

        controller.enableCallbacks(true);
        controller.addNadeoListener(new PrintNadeoListener());
        Support.server.inject("PlayerConnect bob");
        Support.server.inject("PlayerFinish bob 45000");
        // processCallbacks is called inside the poll, because callbacks reach the listener only
        // when it runs.
        Support.await(() -> {
            controller.processCallbacks(100);
            return Support.output().contains("playerFinish bob: 45000");
        }, "the callbacks to reach the listener");
        assertTrue(Support.output().contains("playerConnect bob"));

        // a player the managers never knew leaves: the rest of the batch still reaches the listener
        Support.server.inject("PlayerDisconnect relay");
        Support.server.inject("PlayerConnect alice");
        // Both injections get time to arrive, so that one processCallbacks call sees them as a
        // single batch.
        Thread.sleep(500);
        controller.processCallbacks(100);
        assertTrue(Support.output().contains("playerConnect alice"));
    }

    @Test
    public void aControllerCalledFromAnotherThreadWhileItsOwnThreadReadsCallbacks() throws Exception {
        final NadeoController controller = controller();
        controller.enableCallbacks(true);
        Support.server.inject("PlayerConnect bob");
        final AtomicBoolean done = new AtomicBoolean();
        // its own thread reads the callbacks as a ConnectionThread does, while bob drives on
        Thread own = new Thread(() -> {
            while (!done.get()) {
                try {
                    // Exceptions are swallowed so the loop keeps polling until done is set.
                    controller.processCallbacks(1000);
                } catch (Exception e) {
                }
            }
        });
        Thread driving = new Thread(() -> {
            try {
                while (!done.get()) {
                    Support.server.inject("PlayerCheckpoint bob 12000 0 1");
                    Thread.sleep(1);
                }
            } catch (Exception e) {
            }
        });
        own.start();
        driving.start();
        try {
            // Each getStatus answer must match its own call, even while callbacks for the same
            // controller keep arriving.
            for (int i = 0; i < 100; i++) {
                assertEquals(4, controller.getStatus().get("Code"));
            }
        } finally {
            // Both threads are stopped and joined even when an assertion fails, so neither
            // outlives the test.
            done.set(true);
            driving.join();
            own.join();
        }
    }
}

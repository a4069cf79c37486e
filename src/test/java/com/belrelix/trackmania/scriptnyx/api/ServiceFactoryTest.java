/*
 * Checks that a script can get the object bound as controller/nadeoController through
 * ServiceFactory.createService and call it: its status code is expected as 4, and a chat message
 * it sends is expected to reach the server as ChatSendServerMessage.
 */
package com.belrelix.trackmania.scriptnyx.api;

import com.belrelix.trackmania.Support;
import com.belrelix.trackmania.scriptnyx.JavaNyx;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

public class ServiceFactoryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theBoundControllerAnswersAScript() throws Exception {
        Support.startServer(folder.getRoot());
        JavaNyx nyx = Support.runScript(folder.getRoot(), "service.nyx", "var services = new com.belrelix.trackmania.scriptnyx.api.ServiceFactory(this);\n");

        assertEquals("4 true", Support.eval(nyx, "var controller = services.createService('controller/nadeoController');"
                + " controller.getStatus()['Code'] + ' ' + controller.chatSendServerMessage('from a service')"));
        Support.await("ChatSendServerMessage [from a service]");
    }
}

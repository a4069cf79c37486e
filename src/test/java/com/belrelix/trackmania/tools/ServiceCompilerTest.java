/*
 * Runs ServiceCompiler through Support.java on an interface source and checks three things: a jar
 * named after the file holds the class under com/vallezo/service, the user's own sources stay, and
 * no com/vallezo folder is left behind.
 */
package com.belrelix.trackmania.tools;

import com.belrelix.trackmania.Support;

import java.io.File;
import java.nio.file.Files;
import java.util.jar.JarFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class ServiceCompilerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void anInterfaceBecomesAServiceJar() throws Exception {
        // The source declares package any, yet the class is expected under com/vallezo/service in
        // the jar.
        Files.writeString(folder.newFile("Scores.java").toPath(), "package any;\npublic interface Scores {\n    int best(String login);\n}\n");
        // a source tree of the user's own beside it
        File own = new File(folder.newFolder("com", "mine"), "Keep.java");
        Files.writeString(own.toPath(), "package com.mine;\n");

        Support.java(folder.getRoot(), ServiceCompiler.class.getName(), "Scores.java");

        try (JarFile jar = new JarFile(new File(folder.getRoot(), "Scores.jar"))) {
            assertNotNull(jar.getEntry("com/vallezo/service/Scores.class"));
        }
        assertTrue(own.exists());
        // The work folder is expected to be removed down to com/vallezo only, since com/mine under
        // the same com folder must remain.
        assertFalse(new File(folder.getRoot(), "com/vallezo").exists());
    }
}

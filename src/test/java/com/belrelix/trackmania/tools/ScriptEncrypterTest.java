/*
 * Checks the ScriptEncrypter command: for a .nyx path it writes a .cyx beside it that starts with
 * the CNYX1.1 line and, when run, defines the same values as the source, while any other file is
 * left alone with nothing written.
 */
package com.belrelix.trackmania.tools;

import com.belrelix.trackmania.Support;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ScriptEncrypterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theCyxRunsAsTheNyxDoes() throws Exception {
        Support.startServer(folder.newFolder());
        File nyx = folder.newFile("greet.nyx");
        // The é and € check that non-ASCII text survives encryption and decryption unchanged.
        Files.writeString(nyx.toPath(), "var text = \"héllo €\";\n");

        ScriptEncrypter.main(new String[]{nyx.getPath()});

        File cyx = new File(folder.getRoot(), "greet.cyx");
        assertTrue(Files.readString(cyx.toPath()).startsWith("CNYX1.1\n"));
        assertEquals("héllo €", Support.runScript(cyx.toURI().toURL()).getScriptEngine().get("text"));
    }

    @Test
    public void onlyANyxFileIsEncrypted() throws Exception {
        folder.newFile("notes.txt");
        ScriptEncrypter.main(new String[]{new File(folder.getRoot(), "notes.txt").getPath()});
        // The folder is expected to hold only notes.txt, so no output was written for it.
        assertArrayEquals(new String[]{"notes.txt"}, folder.getRoot().list());
    }
}

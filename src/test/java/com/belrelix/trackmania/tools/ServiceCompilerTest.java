package com.belrelix.trackmania.tools;

import com.belrelix.trackmania.Support;

import java.io.File;
import java.nio.file.Files;
import java.util.jar.JarFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertNotNull;

public class ServiceCompilerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void anInterfaceBecomesAServiceJar() throws Exception {
        Files.writeString(folder.newFile("Scores.java").toPath(), "package any;\npublic interface Scores {\n    int best(String login);\n}\n");

        Support.java(folder.getRoot(), ServiceCompiler.class.getName(), "Scores.java");

        try (JarFile jar = new JarFile(new File(folder.getRoot(), "Scores.jar"))) {
            assertNotNull(jar.getEntry("com/vallezo/service/Scores.class"));
        }
    }
}

/*
 * A command-line tool that packs one Java source file into a single-class jar. It copies the file
 * into a fixed package directory under the working directory, replacing any package line with that
 * package. It compiles the copy with the JDK's javac entry point and writes the resulting class
 * into <name>.jar in the working directory. The finally block removes the generated directory tree
 * whether or not an earlier step failed.
 */
package com.belrelix.trackmania.tools;

import com.sun.tools.javac.Main;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

public class ServiceCompiler {

    public static void main(String[] args) {
        try {
            // With no argument this throws ArrayIndexOutOfBoundsException, which the catch prints;
            // the finally block still runs.
            File serviceFile = new File(args[0]);
            if (!serviceFile.exists()) {
                throw new FileNotFoundException(args[0]);
            }
            File serviceDir = new File("com/vallezo/service");
            serviceDir.mkdirs();

            // Copy the file to the generated dir and fix the package
            BufferedReader reader = new BufferedReader(new FileReader(serviceFile));
            FileWriter writer = new FileWriter(new File(serviceDir, serviceFile.getName()));
            // The fixed package is written first, and every line whose trimmed text starts with
            // "package " is dropped. This makes the declared package match the directory javac is
            // given.
            writer.write("package com.vallezo.service;\n");
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().startsWith("package ")) {
                    writer.write(line + "\n");
                }
            }
            writer.close();
            reader.close();

            // Compile the service source
            int errorCode = Main.compile(new String[]{"com/vallezo/service/" + serviceFile.getName()}, new PrintWriter(System.err));
            if (errorCode != 0) {
                throw new IOException("Cannot compile the interface");
            }

            byte buf[] = new byte[1024];
            // For "Lap.java" this gives serviceName "Lap", target "Lap.jar" and the entry
            // ".../Lap.class". Only that one class file is packed; any other class files javac
            // writes there are deleted with the directory.
            String serviceName = serviceFile.getName().substring(0, serviceFile.getName().lastIndexOf('.'));
            String target = serviceName + ".jar";
            // Create the jar file
            JarOutputStream out = new JarOutputStream(new FileOutputStream(target));
            // Open the compiled class
            FileInputStream in = new FileInputStream("com/vallezo/service/" + serviceName + ".class");
            // Add ZIP entry to output stream.
            out.putNextEntry(new ZipEntry("com/vallezo/service/" + serviceName + ".class"));
            // Transfer bytes from the file to the jar file
            int len;
            // read returns -1 at end of file, which stops the loop.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            // Complete the entry
            out.closeEntry();
            in.close();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Only the generated folder goes, and its parents when nothing else is left in them
            deleteDirectory(new File("com/vallezo/service"));
            new File("com/vallezo").delete();
            new File("com").delete();
        }
    }

    /**
     * Deletes depth-first: first the files and subdirectories inside, then the directory itself.
     * The return value only reports whether path itself was deleted, so it is false for a path
     * that does not exist.
     */
    public static boolean deleteDirectory(final File path) {
        if (path.exists()) {
            File[] files = path.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }
        return (path.delete());
    }
}

/*
 * A command-line tool that encrypts a script. It reads a .nyx file as text through UnicodeReader
 * and encrypts the whole content with DesEncrypter under a passphrase fixed in the code. It then
 * writes a "CNYX1.1" header line followed by the encrypted text to a .cyx file with the same base
 * name. With no arguments, or with /? or -?, it prints usage; a file without the .nyx extension is
 * rejected with a log message.
 */
package com.belrelix.trackmania.tools;

import com.belrelix.trackmania.utils.DesEncrypter;
import com.belrelix.trackmania.utils.UnicodeReader;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ScriptEncrypter {

    public static void main(String[] args) {
        if (args.length == 0 || args[0].equals("/?") || args[0].equals("-?")) {
            System.out.println("Encrypt your scriptnyx and will create a cyx file (version 1.1).");
            System.out.println("");
            System.out.println("ScriptEncrypter filename.nyx");
        } else {
            String filename = args[0];
            // The extension check ignores case. "Race.NYX" is accepted, and the base name keeps
            // its own case, giving "Race.cyx".
            if (filename.toLowerCase().endsWith(".nyx")) {
                // The passphrase is a constant, so every output file is encrypted with the same
                // key.
                DesEncrypter encrypter = new DesEncrypter("<DES_PASSPHRASE>");
                String scriptContent = "";
                UnicodeReader input;
                try {
                    input = new UnicodeReader(new FileInputStream(filename));
                    int c;
                    // The file is read one character at a time until read() returns -1 at end of
                    // stream.
                    while ((c = input.read()) != -1) {
                        scriptContent += (char) c;
                    }
                    input.close();
                } catch (IOException ioe) {
                    Logger.getLogger(ScriptEncrypter.class.getName()).log(Level.SEVERE, "Unable to read " + filename + "(" + ioe.getMessage() + ")");
                    // After a read failure nothing is written.
                    return;
                }

                // The header is plain text and is separated from the encrypted payload by a
                // newline.
                String encrypted = "CNYX1.1\n" + encrypter.encrypt(scriptContent);
                // lastIndexOf on the lower-cased name gives an index that is also valid in the
                // original name, since only case differs.
                String newFilename = filename.substring(0, filename.toLowerCase().lastIndexOf(".nyx")) + ".cyx";
                BufferedOutputStream output;

                try {
                    output = new BufferedOutputStream(new FileOutputStream(newFilename));
                    output.write(encrypted.getBytes(), 0, encrypted.length());
                    output.close();
                } catch (IOException ioe) {
                    Logger.getLogger(ScriptEncrypter.class.getName()).log(Level.SEVERE, "Unable to write " + newFilename + "(" + ioe.getMessage() + ")");
                }
            } else {
                Logger.getLogger(ScriptEncrypter.class.getName()).log(Level.SEVERE, "The input file is not a nyx file");
            }
        }
    }
}

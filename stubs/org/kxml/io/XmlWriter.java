// Stand-in for the kXML 1 XmlWriter, which no registry serves: a small writer of XML text with
// only the members this project calls (startTag, attribute, endTag, write, flush, close).
package org.kxml.io;

import java.io.IOException;
import java.io.Writer;
import java.util.Stack;

public class XmlWriter {

    private final Writer writer;
    private final Stack<String> open = new Stack<String>();
    /** True while the last start tag still takes attributes */
    private boolean pending = false;

    public XmlWriter(Writer writer) {
        this.writer = writer;
    }

    public void startTag(String name) throws IOException {
        closePending();
        writer.write("<" + name);
        open.push(name);
        pending = true;
    }

    public void attribute(String name, String value) throws IOException {
        writer.write(" " + name + "=\"" + escape(value) + "\"");
    }

    public void endTag() throws IOException {
        String name = open.pop();
        if (pending) {
            writer.write("/>");
            pending = false;
        } else {
            writer.write("</" + name + ">");
        }
    }

    /** Writes text content, escaped */
    public void write(String text) throws IOException {
        closePending();
        writer.write(escape(text));
    }

    public void flush() throws IOException {
        closePending();
        writer.flush();
    }

    public void close() throws IOException {
        flush();
        writer.close();
    }

    private void closePending() throws IOException {
        if (pending) {
            writer.write(">");
            pending = false;
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

// Stand-in for the kXML-RPC XmlRpcWriter, which no registry serves: writes an XML-RPC methodCall
// for String, Integer, Boolean, Double, Hashtable (struct), Vector (array) and byte[] (base64).
package org.kxmlrpc;

import java.io.IOException;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.kxml.io.XmlWriter;

public class XmlRpcWriter {

    private final XmlWriter writer;

    public XmlRpcWriter(XmlWriter writer) {
        this.writer = writer;
    }

    /** Each element of params becomes one param of the call */
    public void writeCall(String method, Vector params) throws IOException {
        writer.startTag("methodCall");
        writer.startTag("methodName");
        writer.write(method);
        writer.endTag();
        writer.startTag("params");
        for (int i = 0; params != null && i < params.size(); i++) {
            writer.startTag("param");
            writeValue(params.elementAt(i));
            writer.endTag();
        }
        writer.endTag();
        writer.endTag();
    }

    public void writeValue(Object value) throws IOException {
        writer.startTag("value");
        if (value instanceof Integer) {
            element("i4", value.toString());
        } else if (value instanceof Boolean) {
            element("boolean", ((Boolean) value) ? "1" : "0");
        } else if (value instanceof Double) {
            element("double", value.toString());
        } else if (value instanceof byte[]) {
            element("base64", Base64.getEncoder().encodeToString((byte[]) value));
        } else if (value instanceof Hashtable) {
            Hashtable struct = (Hashtable) value;
            writer.startTag("struct");
            for (Enumeration e = struct.keys(); e.hasMoreElements();) {
                Object key = e.nextElement();
                writer.startTag("member");
                element("name", key.toString());
                writeValue(struct.get(key));
                writer.endTag();
            }
            writer.endTag();
        } else if (value instanceof Vector) {
            writer.startTag("array");
            writer.startTag("data");
            for (Object item : (Vector) value) {
                writeValue(item);
            }
            writer.endTag();
            writer.endTag();
        } else {
            element("string", String.valueOf(value));
        }
        writer.endTag();
    }

    private void element(String name, String text) throws IOException {
        writer.startTag(name);
        writer.write(text);
        writer.endTag();
    }
}

// Stand-in for the XML-RPC parser over XmlPull, which no registry serves: reads a methodCall
// (parseCall, getMethodName, getParams) or a methodResponse (parseResponse; a fault comes back as
// its struct, holding faultCode and faultString).
package org.xmlpull.v1.xmlrpc;

import java.io.IOException;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlRpcParser {

    private final XmlPullParser parser;
    private String methodName = null;
    private Vector params = null;

    public XmlRpcParser(XmlPullParser parser) {
        this.parser = parser;
    }

    public void parseCall() throws XmlPullParserException, IOException {
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "methodCall");
        parser.nextTag();
        methodName = parser.nextText().trim();
        params = new Vector();
        if (parser.nextTag() == XmlPullParser.START_TAG) {
            // each <param> holds one <value>
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                parser.nextTag();
                params.addElement(parseValue());
                parser.nextTag();
            }
        }
    }

    public String getMethodName() {
        return methodName;
    }

    public Vector getParams() {
        return params;
    }

    public Object parseResponse() throws XmlPullParserException, IOException {
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "methodResponse");
        parser.nextTag();
        if (!"fault".equals(parser.getName())) {
            parser.nextTag();
        }
        parser.nextTag();
        return parseValue();
    }

    /** Reads from a value's start tag to its end tag */
    private Object parseValue() throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "value");
        int type = parser.next();
        String text = "";
        if (type == XmlPullParser.TEXT) {
            text = parser.getText();
            type = parser.next();
        }
        if (type == XmlPullParser.END_TAG) {
            // a value without a type element is a string
            return text;
        }
        String name = parser.getName();
        Object result;
        if (name.equals("struct")) {
            Hashtable struct = new Hashtable();
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                parser.nextTag();
                String key = parser.nextText().trim();
                parser.nextTag();
                struct.put(key, parseValue());
                parser.nextTag();
            }
            result = struct;
        } else if (name.equals("array")) {
            Vector array = new Vector();
            parser.nextTag();
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                array.addElement(parseValue());
            }
            parser.nextTag();
            result = array;
        } else {
            text = parser.nextText();
            if (name.equals("i4") || name.equals("int")) {
                result = Integer.valueOf(text.trim());
            } else if (name.equals("boolean")) {
                result = Boolean.valueOf(text.trim().equals("1") || text.trim().equalsIgnoreCase("true"));
            } else if (name.equals("double")) {
                result = Double.valueOf(text.trim());
            } else if (name.equals("base64")) {
                result = Base64.getMimeDecoder().decode(text.trim());
            } else {
                result = text;
            }
        }
        parser.nextTag();
        return result;
    }
}

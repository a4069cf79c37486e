/*
 * Gives scripts running in a JavaNyx engine a set of utilities: logging, reading and writing text
 * and property files, Base64, resource lookup, delayed statements, and asynchronous URL and
 * XML-RPC calls. Most methods hand a value back by putting it into the engine-scope bindings under
 * a name built from SCRIPT_VAR_NAME and the current time, or by evaluating a short generated
 * script, and then reading that name back. Background work runs on java.util.Timer threads, and
 * its results reach the script only through statements passed to JavaNyx.queueStatement. An
 * XML-RPC call goes through convertJS2Java, then callXmlRpcMethod, then CallUrlTimerTask.run, and
 * finally bindAnswer with convertJava2JS.
 */
package com.belrelix.trackmania.scriptnyx.api;

import com.belrelix.trackmania.scriptnyx.JavaNyx;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptException;

import org.kxml.io.XmlWriter;
import org.kxmlrpc.XmlRpcWriter;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.xmlrpc.XmlRpcParser;

import java.util.Base64;

/**
 * Script-facing API; javanyx, context, undefined, getScriptName and cleanJavaScriptString are not
 * declared in this class and so come from AbstractApi.
 */
public class UtilsApi extends AbstractApi {


    /**
     * Timer task that passes its statement to JavaNyx.queueStatement when it fires, instead of
     * evaluating it on the timer thread.
     */
    public static class SetTimeoutTimerTask extends TimerTask {
        protected JavaNyx nyx = null;
        protected String statement = null;

        public SetTimeoutTimerTask(JavaNyx nyx, String statement) {
            this.nyx = nyx;
            this.statement = statement;
        }

      
        @Override
        public void run() {
            nyx.queueStatement(statement);
        }
        
    }

    /**
     * Fetches a URL off the caller's thread, then queues the statement that binds the result in
     * engine scope, on the script's own thread, and an optional callback
     * "function(resultVar, \"userdata\")".
     */
    public static class CallUrlTimerTask extends TimerTask {
        protected JavaNyx nyx = null;
        protected ScriptContext context = null;
        protected Object userdata = null;
        protected URL url = null;
        /**
         * Used to decode the response and, for XML-RPC, to encode it again before parsing; it must
         * be a charset name that InputStreamReader accepts, or run fails and only logs.
         */
        protected String charset = null;
        /**
         * Name of the script callback; when null or empty, the answer is still bound but no call
         * is queued.
         */
        protected String function = null;
        /**
         * Request body; when non-empty, the connection is switched to output and the body is
         * written before the response is read.
         */
        protected String post = null;
        /**
         * When true, the response is parsed as an XML-RPC response in run and converted to script
         * values in bindAnswer.
         */
        protected boolean xmlRpc = false;
        /**
         * Basic authentication is added only when both username and password are non-null.
         */
        protected String username = null;
        protected String password = null;
        /**
         * One parser, built once when the class loads, is shared by every task, one at a time. If
         * creation fails it stays null, and XML-RPC responses then fail inside run and are only
         * logged.
         */
        protected static XmlPullParser xmlParser = null;
        static {
            try {
                // The factory is tied to the kxml2 parser class by name, and namespace processing
                // is turned on before the parser is built.
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance(org.kxml2.io.KXmlParser.class.getName(), null);
                factory.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES,true);
                xmlParser = factory.newPullParser();
            } catch(Exception exc) {}            
        }

        /** The tasks whose answer waits to be bound, by the name it is bound under */
        protected static Hashtable<String, CallUrlTimerTask> answers = new Hashtable<String, CallUrlTimerTask>();
        /** Numbers the answers, so two that arrive in the same millisecond keep a name each */
        protected static AtomicInteger answerCount = new AtomicInteger();
        /**
         * Set in run before the task is put into answers, and read once by bindAnswer.
         */
        protected Object answer = null;

        /**
         * Plain text request with credentials; xmlRpc is false.
         */
        public CallUrlTimerTask(JavaNyx nyx, ScriptContext context, Object userdata, URL url, String charset, String function, String post, String username, String password) {
            this(nyx,context,userdata,url,charset,function,post,false,username,password);
        }

        /**
         * Full constructor; the other two delegate to it.
         */
        public CallUrlTimerTask(JavaNyx nyx, ScriptContext context, Object userdata, URL url, String charset, String function, String post, boolean xmlRpc, String username, String password) {
            this.nyx = nyx;
            this.context = context;
            this.userdata = userdata;
            this.url = url;
            this.charset = charset;
            this.function = function;
            this.post = post;
            this.xmlRpc = xmlRpc;
            this.username = username;
            this.password = password;
        }

        /**
         * Plain text request with no credentials.
         */
        public CallUrlTimerTask(JavaNyx nyx, ScriptContext context, Object userdata, URL url, String charset, String function, String post) {
            this(nyx,context,userdata,url,charset,function,post,false,null,null);
        }

        @Override
        public void run() {
            // Any failure in connecting, reading, decoding or parsing lands in the catch below and
            // is only logged, so nothing is bound and the callback is never queued.
            try {
                URLConnection connection = url.openConnection();

                // Connect timeout 10000 ms and read timeout twice that, 20000 ms.
                int timeout = 10000;
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(2*timeout);
                if ((username != null) && (password != null)) {
                    String userpassword = username + ":" + password;
                    // The credentials are joined as "user:password" and encoded with the platform
                    // default charset before Base64.
                    String encodedAuthorization = Base64.getEncoder().encodeToString(userpassword.getBytes());
                    connection.setRequestProperty("Authorization", "Basic " + encodedAuthorization);
                }

                // With a null or empty body, no output is opened and the request is sent without a
                // body.
                if ((post != null) && (post.length() != 0)) {
                    connection.setDoOutput(true);
                    PrintWriter out = new PrintWriter(connection.getOutputStream());
                    out.println(post);
                    out.close();
                }

                // For an http URL, an error status makes getInputStream throw, so such a response
                // goes to the logged failure path.
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), charset));
                StringBuilder res = new StringBuilder();

                char[] buff = new char[1024];
                int read = 0;
                try {
                    // read returns -1 at end of stream, which ends the loop; each chunk of up to
                    // 1024 chars is appended.
                    while ((read = in.read(buff, 0, buff.length)) > 0) {
                        res.append(new String(buff, 0, read));
                    }
                } finally {
                    in.close();
                }
                // The response is bound under a name of its own, by a queued statement, so the
                // engine is used only on the script's own thread. The callback receives that name
                // rather than the text, so nothing from the response is written into script source.
                String arrayName = SCRIPT_VAR_NAME + System.currentTimeMillis() + "_Answer" + answerCount.incrementAndGet();

                // The name holds the connection-scope data for this answer only; an example is
                // SCRIPT_VAR_NAME, the time in ms, "_Answer", then a counter value such as 3.
                if(xmlRpc) {
                    // Every task shares the single static parser, so setInput and parseResponse
                    // are kept together under its lock.
                    synchronized(xmlParser) {
                        // The text is encoded again with the same charset it was decoded with, so
                        // the parser reads the same bytes.
                        xmlParser.setInput(new ByteArrayInputStream(res.toString().getBytes(charset)),charset);
                        XmlRpcParser rpcParser = new XmlRpcParser(xmlParser);
                        // The parsed result is stored unchanged; its conversion to script objects
                        // waits for bindAnswer, which runs on the script thread.
                        answer = rpcParser.parseResponse();
                    }
                } else {
                    answer = res.toString();
                }
                // Registered before the statement is queued, so bindAnswer finds the task when
                // that statement runs.
                answers.put(arrayName, this);
                // The queued statement loads this class through Java.type and calls bindAnswer
                // with the name, so the answer is declared as a script variable under that same
                // name.
                nyx.queueStatement("var " + arrayName + " = Java.type('" + CallUrlTimerTask.class.getName() + "').bindAnswer('" + arrayName + "');");
                if ((function != null) && (function.length() != 0)) {
                    // Queued after the binding statement, so the variable exists when the callback
                    // runs; the userdata reaches the callback as its toString text in a string
                    // literal, not as the object.
                    nyx.queueStatement(function + "(" + arrayName + ",\"" + cleanJavaScriptString(userdata.toString()) + "\");");
                }

            } catch (Exception ex) {
                // The log names the script by the tail of its URL from the last '/'; for example,
                // ".../scripts/run.js" gives "/run.js".
                Logger.getLogger(UtilsApi.class.getName()).log(Level.WARNING, "Error calling url ("+url+") in script " + nyx.getURL().toString().substring(nyx.getURL().toString().lastIndexOf('/')), ex);
            }
        }

        /**
         * Run by the statement that run() queues: the answer bound under name, as script objects.
         */
        public static Object bindAnswer(String name) throws Exception {
            // The entry is removed, so a name can be bound only once and answers do not pile up in
            // the table.
            CallUrlTimerTask task = answers.remove(name);
            // Only XML-RPC answers are converted; a plain response is returned as the Java string.
            return task.xmlRpc ? task.convertJava2JS(task.answer) : task.answer;
        }

        /**
         * Converts a parsed XML-RPC value recursively. A Vector becomes a script array, and a
         * Hashtable becomes a script array used as a keyed map; both are built by binding each
         * converted element under a temporary name and evaluating push or index assignments. A
         * String, and any other type through its toString, goes through the bindings. A Double or
         * Integer is returned as a Java number.
         */
        private Object convertJava2JS(Object javaParams) throws Exception {
            // A number from 0 to 999, added to generated names to separate names made in the same
            // millisecond; each nested call draws its own.
            int ran = (int)(1000*Math.random());
            if(javaParams instanceof Vector) {
                Vector vector = (Vector)javaParams;
                String arrayName = SCRIPT_VAR_NAME + System.currentTimeMillis() + "_Vector" + ran;
                String scriptEval = "var " + arrayName + " = new Array();";
                int count = 0;
                java.util.Iterator<Object> it = vector.iterator();
                while (it.hasNext()) {
                    Object value = it.next();
                    Object convertedValue = convertJava2JS(value);
                    // count++ inside the concatenation numbers the elements; for element 0 with
                    // ran 42, the suffix is "_" then "0" then "42", giving "_042".
                    String temp = SCRIPT_VAR_NAME +  System.currentTimeMillis() + "_"+count+++""+ran;
                    // The converted element travels through the bindings, not as script text, so
                    // nested arrays arrive as objects.
                    nyx.getScriptEngine().getBindings(ScriptContext.ENGINE_SCOPE).put(temp, convertedValue);
                    scriptEval += arrayName + ".push(" + temp + ");\n";
                }
                // Only the generated push statements are evaluated; the finished array is then
                // read back from the bindings.
                nyx.getScriptEngine().eval(scriptEval);
                return nyx.getScriptEngine().getBindings(ScriptContext.ENGINE_SCOPE).get(arrayName);
            } else if(javaParams instanceof Hashtable) {
                Hashtable hashtable = (Hashtable)javaParams;
                String arrayName = SCRIPT_VAR_NAME + System.currentTimeMillis() + "_Hashtable" + ran;
                String scriptEval = "var " + arrayName + " = new Array();";
                int count = 0;
                java.util.Iterator<Object> it = hashtable.keySet().iterator();
                while (it.hasNext()) {
                    String key = it.next().toString();
                    Object value = hashtable.get(key);
                    Object convertedValue = convertJava2JS(value);
                    // Key and value each get their own temporary binding, so keys are used as the
                    // array index without quoting.
                    String keyTemp = SCRIPT_VAR_NAME +  System.currentTimeMillis() + "_Key"+count+""+ran;
                    String temp = SCRIPT_VAR_NAME +  System.currentTimeMillis() + "_"+count+++""+ran;
                    nyx.getScriptEngine().getBindings(ScriptContext.ENGINE_SCOPE).put(keyTemp, key);
                    nyx.getScriptEngine().getBindings(ScriptContext.ENGINE_SCOPE).put(temp, convertedValue);
                    scriptEval +=arrayName + "[" + keyTemp + "]="+temp+";\n";
                }
                nyx.getScriptEngine().eval(scriptEval);
                return nyx.getScriptEngine().getBindings(ScriptContext.ENGINE_SCOPE).get(arrayName);
            } else if(javaParams instanceof String) {
                String string = javaParams.toString();
                String arrayName = SCRIPT_VAR_NAME + System.currentTimeMillis() + "_String" + ran;
                nyx.getScriptEngine().getBindings(ScriptContext.ENGINE_SCOPE).put(arrayName, string);
                return nyx.getScriptEngine().getBindings(ScriptContext.ENGINE_SCOPE).get(arrayName);
            } else if(javaParams instanceof Double) {
                // Double and Integer are returned as fresh boxed numbers parsed from their text.
                return Double.parseDouble(javaParams.toString());
            } else if(javaParams instanceof Integer) {
                return Integer.parseInt(javaParams.toString());
            } else {
                // Any other type, for example a Boolean, becomes its text; true becomes "true".
                String string = javaParams.toString();
                String arrayName = SCRIPT_VAR_NAME + System.currentTimeMillis() + "_Default" + ran;
                nyx.getScriptEngine().getBindings(ScriptContext.ENGINE_SCOPE).put(arrayName, string);
                return nyx.getScriptEngine().getBindings(ScriptContext.ENGINE_SCOPE).get(arrayName);
            }
        }

    }

    /**
     * The owner is passed unchanged to AbstractApi.
     */
    public UtilsApi(Object owner) throws ScriptException {
        super(owner);
    }

    /**
     * Logs at INFO to a logger named after this class plus the script name, with the message
     * prefixed by "scriptName>".
     */
    public void log(String message) {
        Logger.getLogger(UtilsApi.class.getName() + "." + getScriptName()).log(Level.INFO, getScriptName()+">"+message);
    }

    /**
     * Tries, in order: a classpath resource, the path as given, the path under the script
     * directory, the string as a URL, and a classpath URL. Failures in the middle steps are
     * swallowed, and an IOException is thrown only when every step finds nothing. The caller must
     * close the stream.
     */
    private InputStream getInputStream(String filepath) throws IOException {
        InputStream input = UtilsApi.class.getClassLoader().getResourceAsStream(filepath);
        if (input == null) {
            try {
                input = new FileInputStream(filepath);
            } catch (Exception ex) {
            }
        }
        if (input == null) {
            try {
                // getScriptPath gives the script directory without a trailing slash, so a script
                // at /a/b/s.js leads to "/a/b/" plus filepath.
                input = new FileInputStream(getScriptPath() + "/" + filepath);
            } catch (Exception ex) {
            }
        }
        if (input == null) {
            URL url = null;
            try {
                // A plain path is not a valid URL, and the MalformedURLException switches to the
                // classpath lookup.
                url = new URL(filepath);
            } catch (MalformedURLException mue) {
                url = UtilsApi.class.getClassLoader().getResource(filepath);
            }
            if(url != null)
                input = url.openStream();
        }
        if (input == null) {
            throw new IOException("Unable to locate the resource "+filepath);
        }
        return input;
    }

    /**
     * Loads a properties file into a script array keyed by property name. Keys and values are
     * passed through bindings named <array>_keyN and <array>_valueN, so no escaping is needed. On
     * any failure, it logs the generated script and returns undefined.
     */
    public Object openPropertyFile(String filename) {
        String scriptEval = null;
        try {
            InputStream input = getInputStream(filename);
            Properties properties = new Properties();
            // Properties.load reading an InputStream decodes it as ISO-8859-1.
            properties.load(input);
            input.close();
            String arrayName = SCRIPT_VAR_NAME + System.currentTimeMillis();
            scriptEval = "var " + arrayName + " = new Array();";
            Bindings bindings = javanyx.getScriptEngine().getBindings(ScriptContext.ENGINE_SCOPE);
            int count = 0;
            java.util.Iterator<Object> it = properties.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next().toString();
                String value = properties.getProperty(key);
                String keyName = arrayName + "_key" + count;
                String valueName = arrayName + "_value" + count;
                count++;
                bindings.put(keyName, key);
                bindings.put(valueName, value);
                // For count 0 this appends "<array>[<array>_key0]=<array>_value0;", which sets one
                // property on the array.
                scriptEval += arrayName + "[" + keyName + "]=" + valueName + ";";
            }
            javanyx.getScriptEngine().eval(scriptEval);
            return javanyx.getScriptEngine().getBindings(ScriptContext.ENGINE_SCOPE).get(arrayName);
        } catch (Exception ex) {
            Logger.getLogger(UtilsApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(openPropertyFile)\n" + scriptEval, ex);
        }
        return undefined;
    }

    /**
     * Writes a script object's enumerable properties to a properties file. A generated for-in loop
     * joins keys and values into two strings with the separator "|&^&|", and Java splits them back
     * into pairs. Returns true on success; on any exception it logs and returns false.
     */
    public boolean savePropertyFile(String filename, Object table) {

        try {
            Bindings bindings = javanyx.getScriptEngine().getBindings(ScriptContext.ENGINE_SCOPE);
            String tableName = "table" + System.currentTimeMillis();
            String keysName = "keys" + System.currentTimeMillis();
            String valuesName = "values" + System.currentTimeMillis();
            String tempName = "temp" + System.currentTimeMillis();

            bindings.put(tableName, table);
            // Values are turned into strings by concatenation, so 5 becomes "5" and an object
            // becomes its string form.
            javanyx.getScriptEngine().eval("var " + keysName + " = '';"
                    + "var " + valuesName + " = '';"
                    + "for(var " + tempName + " in " + tableName + ") { " + keysName + " += " + tempName + "+'|&^&|';" + valuesName + " += " + tableName + "[" + tempName + "]+'|&^&|';}");

            String keys = javanyx.getScriptEngine().getBindings(ScriptContext.ENGINE_SCOPE).get(keysName).toString();
            // Drops the single separator that the loop adds after the last entry, 5 characters
            // long; "a|&^&|b|&^&|" becomes "a|&^&|b".
            if (keys.endsWith("|&^&|")) {
                keys = keys.substring(0, keys.length() - 5);
            }
            String values = javanyx.getScriptEngine().getBindings(ScriptContext.ENGINE_SCOPE).get(valuesName).toString();
            if (values.endsWith("|&^&|")) {
                values = values.substring(0, values.length() - 5);
            }
            // keep trailing empty entries so keys and values stay aligned
            String[] keysArray = keys.split("\\|&\\^&\\|", -1);
            String[] valuesArray = values.split("\\|&\\^&\\|", -1);

            Properties properties = new Properties();
            // An empty table leaves both strings empty, which split into one empty entry, so one
            // property with an empty key and value is stored. A key or value that contains the
            // separator shifts the pairs, and if values then runs short, the index throws and
            // false is returned.
            for (int i = 0; i < keysArray.length; i++) {
                properties.setProperty(keysArray[i], valuesArray[i]);
            }

            // Overwrites the file at the path as given, relative to the working directory, and not
            // at the script directory used when reading; Properties.store also writes the comment
            // and a date line.
            try (FileOutputStream output = new FileOutputStream(filename)) {
                properties.store(output, "Created by UtilsApi Javanyx");
            }
            return true;
        } catch (Exception ex) {
            Logger.getLogger(UtilsApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(savePropertyFile)", ex);
        }
        return false;
    }

    /**
     * Returns true when the name opens as a classpath resource, as a plain file, or under the
     * script directory, in that order. The URL lookups of getInputStream are not tried. A missing
     * file in the last step throws, which is caught and gives false.
     */
    public boolean fileExists(String filename) {
        try {
            InputStream input = UtilsApi.class.getClassLoader().getResourceAsStream(filename);
            if (input == null) {
                input = new File(filename).exists() ? new FileInputStream(filename) : null;
            }
            if (input == null) {
                input = new FileInputStream(getScriptPath() + "/" + filename);
            }
            if (input == null) {
                throw new IOException("Unable to locate the resource "+filename);
            }
            input.close();
            return true;
        } catch (Exception ex) {
        }
        return false;
    }

    public boolean mkdirs(String dirname) {
        try {
            File dir = new File(dirname);
            // File.mkdirs returns false when the directory already exists, as well as when it
            // cannot be created.
            return dir.mkdirs();
        } catch (Exception ex) {
            Logger.getLogger(UtilsApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(mkdirs)", ex);
        }
        return false;
    }

    /**
     * Reads the whole resource, found through getInputStream, as UTF-8 text, and returns it
     * through the bindings; on failure it logs and returns undefined.
     */
    public Object readFile(String filename) {
        StringBuilder sb = new StringBuilder();
        String scriptEval = null;
        try {
            InputStream input = getInputStream(filename);
            
            BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF8"));
            int c;
            // Reads one char at a time until -1; characters outside the basic plane arrive as two
            // chars and are kept in order.
            while ((c = reader.read()) != -1) {
                sb.append((char) c);
            }
            input.close();
            reader.close();
            String varName = SCRIPT_VAR_NAME + System.currentTimeMillis();
            javanyx.getScriptEngine().getBindings(ScriptContext.ENGINE_SCOPE).put(varName, sb.toString());
            return javanyx.getScriptEngine().getBindings(ScriptContext.ENGINE_SCOPE).get(varName);
        } catch (Exception ioe) {
            Logger.getLogger(UtilsApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(readFile)\n" + scriptEval, ioe);
        }
        return undefined;
    }

    /**
     * Writes the text as UTF-8, replacing any existing file at the path as given; only IOException
     * is caught and turned into false.
     */
    public boolean writeFile(String filename, String data) {
        try {
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename), "UTF8"));
            writer.write(data);
            writer.close();
            return true;
        } catch (IOException ioe) {
            Logger.getLogger(UtilsApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(writeFile)", ioe);
        }
        return false;
    }

    /**
     * Decodes standard Base64, with '+' and '/' and '=' padding, into a UTF-8 string returned
     * through the bindings. A length that is not a multiple of 4, or any character outside the
     * alphabet, throws inside the try, so the method logs and returns undefined.
     */
    public Object decodeBase64(String encoded) {
        try {
            String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
            char[] alphabetChars = alphabet.toCharArray();
            // One entry per ASCII code 0 to 127, with -1 marking codes outside the alphabet.
            byte[] reverseMap = new byte[Byte.MAX_VALUE + 1];

            for (int i = 0; i < reverseMap.length; i++) {
                reverseMap[i] = -1;
            }
            for (int i = 0; i < 64; i++) {
                reverseMap[alphabetChars[i]] = (byte) i;
            }

            char[] chars = encoded.toCharArray();
            int inputLength = chars.length;
            if (inputLength % 4 != 0) {
                throw new IllegalArgumentException("Length of Base64 encoded input string is not a multiple of 4.");
            }

            // Trailing '=' chars are dropped; a block ending in one '=' leaves 3 chars, and 3*3/4
            // gives 2 output bytes.
            while (inputLength > 0 && chars[inputLength - 1] == '=') {
                inputLength--;
            }

            int outputLength = (inputLength * 3) / 4;
            byte[] out = new byte[outputLength];

            int inPos = 0;
            int outPos = 0;
            while (inPos < inputLength) {
                int code0 = chars[inPos++];
                int code1 = chars[inPos++];
                // A missing third or fourth char is filled with 'A', sextet 0, so the bit
                // arithmetic below still works; the bytes it would make are not stored because of
                // the outPos checks.
                int code2 = inPos < inputLength ? (int) chars[inPos++] : 'A';
                int code3 = inPos < inputLength ? (int) chars[inPos++] : 'A';


                // Codes above 127 would fall outside reverseMap, so they are rejected before the
                // lookup.
                if (code0 > Byte.MAX_VALUE || code1 > Byte.MAX_VALUE || code2 > Byte.MAX_VALUE || code3 > Byte.MAX_VALUE) {
                    throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
                }
                int sextet0 = reverseMap[code0];
                int sextet1 = reverseMap[code1];
                int sextet2 = reverseMap[code2];
                int sextet3 = reverseMap[code3];

                if (sextet0 < 0 || sextet1 < 0 || sextet2 < 0 || sextet3 < 0) {
                    throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
                }

                // Four 6-bit values make 24 bits: byte0 takes all of sextet0 and the top 2 bits of
                // sextet1, byte1 the low 4 of sextet1 and the top 4 of sextet2, and byte2 the low
                // 2 of sextet2 and all of sextet3.
                int byte0 = (sextet0 << 2) | (sextet1 >>> 4);
                int byte1 = ((sextet1 & 0xf) << 4) | (sextet2 >>> 2);
                int byte2 = ((sextet2 & 3) << 6) | sextet3;
                out[outPos++] = (byte) byte0;
                if (outPos < outputLength) {
                    out[outPos++] = (byte) byte1;
                }
                if (outPos < outputLength) {
                    out[outPos++] = (byte) byte2;
                }
            }
            String decoded = null;
            try {
                // Bytes that are not valid UTF-8 are replaced with replacement characters, not
                // rejected.
                decoded = new String(out, "UTF-8");
            } catch (Exception exc) {
                decoded = new String(out);
            }
            String varName = SCRIPT_VAR_NAME + System.currentTimeMillis();
            javanyx.getScriptEngine().getBindings(ScriptContext.ENGINE_SCOPE).put(varName, decoded);
            return javanyx.getScriptEngine().getBindings(ScriptContext.ENGINE_SCOPE).get(varName);
        } catch (Exception ex) {
            Logger.getLogger(UtilsApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(decodeBase64)", ex);
        }
        return undefined;
    }

    /**
     * Encodes the UTF-8 bytes of str as standard Base64 with '=' padding, and returns null when an
     * exception occurs. First each 3 bytes become four 6-bit values, then those values are mapped
     * onto the alphabet, and then the rest of the output is padded.
     */
    private String internalEncodeBase64(String str) {
        try {
            byte[] byteData = str.getBytes("UTF8");
            if (byteData == null) {
                return null;
            }

            // Four chars for each started group of 3 bytes; 4 bytes give (4+2)/3 = 2 groups, which
            // is 8 chars.
            byte[] byteDest = new byte[((byteData.length + 2) / 3) * 4];

            int i = 0, j = 0;
            // Covers only whole triples; for 4 bytes it runs once, with i=0, and leaves i=3 for
            // the tail.
            for (; i < byteData.length - 2; i += 3) {
                // Octal masks: 077 is 63, 017 is 15 and 003 is 3. Masking also removes the sign
                // bits that a negative byte carries after >>>.
                byteDest[j++] = (byte) ((byteData[i] >>> 2) & 077);
                byteDest[j++] = (byte) ((byteData[i + 1] >>> 4) & 017 | (byteData[i] << 4) & 077);
                byteDest[j++] = (byte) ((byteData[i + 2] >>> 6) & 003 | (byteData[i + 1] << 2) & 077);
                byteDest[j++] = (byte) (byteData[i + 2] & 077);
            }

            // One leftover byte gives 2 chars and two give 3; for 4 bytes, j ends at 6, and two
            // '=' fill the last 2 places.
            if (i < byteData.length) {
                byteDest[j++] = (byte) ((byteData[i] >>> 2) & 077);
                if (i < byteData.length - 1) {
                    byteDest[j++] = (byte) ((byteData[i + 1] >>> 4) & 017 | (byteData[i] << 4) & 077);
                    byteDest[j++] = (byte) ((byteData[i + 1] << 2) & 077);
                } else {
                    byteDest[j++] = (byte) ((byteData[i] << 4) & 077);
                }
            }

            // Values 0-25 map to 'A'-'Z', 26-51 to 'a'-'z', 52-61 to '0'-'9', 62 to '+' and 63 to
            // '/'.
            for (i = 0; i < j; i++) {
                if (byteDest[i] < 26) {
                    byteDest[i] = (byte) (byteDest[i] + 'A');
                } else if (byteDest[i] < 52) {
                    byteDest[i] = (byte) (byteDest[i] + 'a' - 26);
                } else if (byteDest[i] < 62) {
                    byteDest[i] = (byte) (byteDest[i] + '0' - 52);
                } else if (byteDest[i] < 63) {
                    byteDest[i] = (byte) '+';
                } else {
                    byteDest[i] = (byte) '/';
                }
            }

            for (; i < byteDest.length; i++) {
                byteDest[i] = (byte) '=';
            }
            return new String(byteDest);
        } catch (Exception ex) {
            Logger.getLogger(UtilsApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(internalEncodeBase64)", ex);
        }
        return null;
    }

    /**
     * Returns the Base64 text as a script string. The text goes through cleanJavaScriptString and
     * is evaluated as a string literal. A null argument makes internalEncodeBase64 return null, so
     * an exception is thrown, logged, and undefined is returned.
     */
    public Object encodeBase64(String str) {
        String scriptEval = null;
        try {
            String encoded = internalEncodeBase64(str);
            if (encoded == null) {
                throw new Exception("Could not encode in base64 the input");
            }
            String varName = SCRIPT_VAR_NAME + System.currentTimeMillis();
            scriptEval = "var " + varName + "=\"" + cleanJavaScriptString(encoded) + "\"";
            javanyx.getScriptEngine().eval(scriptEval);
            return javanyx.getScriptEngine().getBindings(ScriptContext.ENGINE_SCOPE).get(varName);
        } catch (Exception ex) {
            Logger.getLogger(UtilsApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(encodeBase64)\n" + scriptEval, ex);
        }
        return undefined;
    }

    /**
     * Returns a script array keyed by the names of JavaNyx.getArguments(). Each key and value is
     * passed through cleanJavaScriptString and written as a string literal into one generated
     * script; only ScriptException is caught and logged.
     */
    public Object getArguments() {
        String scriptEval = null;
        try {
            Map<String, String> arguments = javanyx.getArguments();
            String arrayName = SCRIPT_VAR_NAME + System.currentTimeMillis();
            scriptEval = "var " + arrayName + " = new Array();";
            java.util.Iterator<String> it = arguments.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                String value = arguments.get(key);
                scriptEval += arrayName + "[\"" + cleanJavaScriptString(key) + "\"]=\"" + cleanJavaScriptString(value) + "\";";
            }
            javanyx.getScriptEngine().eval(scriptEval);
            return javanyx.getScriptEngine().getBindings(ScriptContext.ENGINE_SCOPE).get(arrayName);
        } catch (ScriptException ex) {
            Logger.getLogger(UtilsApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(getArguments)\n" + scriptEval, ex);
        }
        return undefined;
    }

    /**
     * Each call makes its own Timer, and so its own background thread; a negative delay makes
     * schedule throw to the caller.
     */
    public void setTimeout(String statement, int milliseconds) {
        Timer timer = new Timer();
        TimerTask task = new SetTimeoutTimerTask(javanyx, statement);
        timer.schedule(task, milliseconds);
    }

    /**
     * Starts the fetch at once on a new Timer thread and returns without waiting; the result
     * reaches the script only through the bound answer and the optional callback. Only spaces are
     * escaped, as %20; a malformed URL is logged.
     */
    public void callURL(String strUrl, String charset, String function, Object userdata, String post, String username, String password) {
        try {
            URL url = new URL(strUrl.replaceAll(" ", "%20"));
            Timer timer = new Timer();
            TimerTask task = new CallUrlTimerTask(javanyx, context, userdata, url, charset, function, post,false, username, password);
            timer.schedule(task, 0);
        } catch (MalformedURLException ex) {
            Logger.getLogger(UtilsApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(callURL)", ex);
        }
    }

    /**
     * Same call with no credentials.
     */
    public void callURL(String strUrl, String charset, String function, Object userdata, String post) {
        callURL(strUrl, charset, function, userdata, post, null, null);
    }

    /**
     * Same call with no body and no credentials.
     */
    public void callURL(String strUrl, String charset, String function, Object userdata) {
        callURL(strUrl, charset, function, userdata, null);
    }

    /**
     * Evaluates another script, found through getInputStream, in this same engine, so its
     * definitions become visible to the caller. It reads with the platform default charset, unlike
     * the UTF-8 of readFile, and errors are logged, not rethrown.
     */
    public void include(String strUrl) {

        try {
            InputStream input = getInputStream(strUrl);
            BufferedReader reader = new BufferedReader(new InputStreamReader(input));
            try {
                javanyx.getScriptEngine().eval(reader);            
            } finally {
                input.close();            
                reader.close();
            }
        } catch (Exception ex) {
            Logger.getLogger(UtilsApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(include)", ex);
        }
    }

    /**
     * Directory part of the script URL path, without a trailing slash; "/a/b/s.js" gives "/a/b".
     * Only ScriptException is caught, so a path with no '/' makes substring throw to the caller.
     */
    public Object getScriptPath() {
        String scriptEval = null;
        try {
            URL url = javanyx.getURL();
            String file = url.getFile();
            file = file.substring(0, file.lastIndexOf('/'));
            String varName = SCRIPT_VAR_NAME + System.currentTimeMillis();
            scriptEval = "var " + varName + "=\"" + cleanJavaScriptString(file) + "\"";
            javanyx.getScriptEngine().eval(scriptEval);
            return javanyx.getScriptEngine().getBindings(ScriptContext.ENGINE_SCOPE).get(varName);
        } catch (ScriptException se) {
            Logger.getLogger(UtilsApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(getScriptPath)\n" + scriptEval, se);
        }
        return undefined;
    }

/**
 * Serializes the call with the kxmlrpc writer in the given charset. It sends the result as the
 * form field "xmlrpc=", with Base64 made URL-safe by turning '+' into '-' and '/' into '_'; '='
 * padding is kept. The task is scheduled with xmlRpc true and no credentials, and exceptions go to
 * the invokeXmlRpc callers, which log them.
 */
private void callXmlRpcMethod(String strUrl, String charset, String method, Vector parameters, String callbackFunction, Object userdata) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        XmlWriter xmlWriter = new XmlWriter(new OutputStreamWriter(bos,charset));
        XmlRpcWriter rpcWriter = new XmlRpcWriter(xmlWriter);
        rpcWriter.writeCall(method, parameters);
        // Flushing pushes the buffered writer output into bos; without it, toByteArray could miss
        // the end of the request.
        xmlWriter.flush();

        byte[] request = bos.toByteArray();
        String req = new String(request, charset);
        // internalEncodeBase64 encodes the string as UTF-8 whatever charset was used above.
        req = "xmlrpc=" + internalEncodeBase64(req).replace('+', '-').replace('/', '_');

        URL url = new URL(strUrl.replaceAll(" ", "%20"));
        Timer timer = new Timer();
        TimerTask task = new CallUrlTimerTask(javanyx, context, userdata, url, charset, callbackFunction, req, true, null, null);
        timer.schedule(task, 0);

    }

    /**
     * Sends two calls in one request through system.multicall, each as a struct holding methodName
     * and params.
     */
    public void invokeXmlRpc(String strUrl, String charset, String method1, Object params1, String method2, Object params2, String callbackFunction, Object userdata) {
        try {

            Vector requests = new Vector();
            Hashtable request1 = new Hashtable();
            request1.put("methodName", method1);
            Vector parameters1 = convertJS2Java(params1);
            request1.put("params", parameters1);

            Hashtable request2 = new Hashtable();
            request2.put("methodName", method2);
            Vector parameters2 = convertJS2Java(params2);
            request2.put("params", parameters2);

            requests.add(request1);
            requests.add(request2);
            
            // The list of calls is wrapped so the multicall receives it as one array parameter
            // rather than two separate parameters.
            Vector v = new Vector();
            v.add(requests);

            callXmlRpcMethod(strUrl, charset, "system.multicall", v, callbackFunction, userdata);
        } catch (Exception e) {
            Logger.getLogger(UtilsApi.class.getName()).log(Level.SEVERE, "Error in script " + getScriptName() + "(invokeXmlRpc)", e);
        }
    }

    /**
     * Turns a script array into a Vector of Java values for XML-RPC, two object levels deep. The
     * generated script writes each element as "type:value", ended by "|&0&|". An object's members
     * are written as "key:type:value" ended by "|&1&|", and their own members are ended by
     * "|&2&|". Java then splits the text back, turning numbers without '.' into Integer, booleans
     * into Boolean, and other values into text.
     */
    private Vector convertJS2Java(Object jsParams) throws Exception {
        Bindings bindings = javanyx.getScriptEngine().getBindings(ScriptContext.ENGINE_SCOPE);
        String arrayName = "array" + System.currentTimeMillis();
        String valuesName = "values" + System.currentTimeMillis();
        String tempName1 = "temp1" + System.currentTimeMillis();
        String tempName2 = "temp2" + System.currentTimeMillis();
        

        bindings.put(arrayName, jsParams);
        String scriptEval = "var " + valuesName + " = '';\n"+
                "for(var i=0;i<"+arrayName+".length;i++) { \n"+

                valuesName + " += (typeof " + arrayName + "[i])+':';\n"+
                "if((typeof " + arrayName + "[i])==\"object\"){\n"+
                valuesName + " +=''\n"+
                "for(var " + tempName1 + " in " + arrayName + "[i]) {\n"+
                "if((typeof " + arrayName + "[i][" + tempName1 + "])=='object'){\n"+
                valuesName + " +=" + tempName1 + "+':'+ (typeof " + arrayName + "[i][" + tempName1 + "])+':'\n"+
                "for(var " + tempName2 + " in " + arrayName + "[i][" + tempName1 + "]) {\n"+
                valuesName + " +=" + tempName2 + "+':'+ (typeof " + arrayName + "[i][" + tempName1 + "][" + tempName2 + "])+':'+" + arrayName + "[i][" + tempName1 + "][" + tempName2 + "]+'|&2&|';\n"+
                "}\n"+
                valuesName + " +='|&1&|'\n"+
                "}else{\n"+
                valuesName + " +=" + tempName1 + "+':'+ (typeof " + arrayName + "[i][" + tempName1 + "])+':'+" + arrayName + "[i][" + tempName1 + "]+'|&1&|';\n"+
                "}\n"+
                "}\n"+
                valuesName + " +='|&0&|'\n"+
                "}else{\n"+
                valuesName + " += " + arrayName + "[i]+'|&0&|';\n"+
                "}\n"+
                "}\n";

        
        // For [5, "a:b", {x:1}], the text built is
        // "number:5|&0&|string:a:b|&0&|object:x:number:1|&1&||&0&|".
        javanyx.getScriptEngine().eval(scriptEval);
        String values = javanyx.getScriptEngine().getBindings(ScriptContext.ENGINE_SCOPE).get(valuesName).toString();
        // An empty array gives no parameters; so does a value without length, because i <
        // undefined is false.
        String[] valuesArray = values.length()==0?new String[0]:values.split("\\|&0&\\|");
        Vector parameters = new Vector();
        for(int i=0;i<valuesArray.length;i++) {
            String param = valuesArray[i];
            String[] vals = param.split(":");
            if(vals.length<2)vals = new String[]{vals[0],""};
            // Colons inside a value were split apart, so they are joined back; "string:a:b" gives
            // vals[1] = "a:b".
            for(int n=2;n<vals.length;n++) {
                vals[1] += ":"+vals[n];
            }
            if(vals[0].equals("object")) {
                String object = vals[1];
                String[] objectArray = object.length()==0?new String[0]:object.split("\\|&1&\\|");
                // When every key parses as an int, as with array members "0", "1" and so on, the
                // values become a Vector in enumeration order; any other key makes a Hashtable.
                boolean numberOnly = true;
                Vector keysObject = new Vector();
                Vector valuesObject = new Vector();
                for(String obj:objectArray) {
                    String[] entry = obj.split(":");
                    if(entry.length>=3){
                        String objectValue = "";
                        for(int j=2;j<entry.length;j++) {
                            if(objectValue.length()!=0)objectValue+=":";
                            objectValue+=entry[j];
                        }
                        keysObject.add(entry[0]);
                        try{
                            Integer.parseInt(entry[0]);
                        }catch(Exception exc){
                            numberOnly = false;
                        }
                        Object val = null;
                        if(entry[1].equals("number")){
                            double dVal = Double.parseDouble(objectValue);
                            // Only the first colon-separated piece of the value is checked for
                            // '.'; "1" gives Integer 1 and "2.5" gives Double 2.5.
                            if(entry[2].indexOf('.')==-1) val = (int)dVal;
                            else val = dVal;
                        }else if(entry[1].equals("boolean")){
                            boolean bVal = Boolean.parseBoolean(objectValue);
                            val = bVal;
                        }else if(entry[1].equals("object")) {
                            // The member text still holds "|&2&|" separators from the inner loop,
                            // and the same split-and-rebuild is applied to them one level deeper.
                            String[] objectArray2 = objectValue.length()==0?new String[0]:objectValue.split("\\|&2&\\|");
                            
                            boolean numberOnly2 = true;
                            Vector keysObject2 = new Vector();
                            Vector valuesObject2 = new Vector();
                            for(String obj2:objectArray2) {
                                String[] entry2 = obj2.split(":");
                                if(entry2.length>=3){
                                    String objectValue2 = "";
                                    for(int j=2;j<entry2.length;j++) {
                                        if(objectValue2.length()!=0)objectValue2+=":";
                                        objectValue2+=entry2[j];
                                    }
                                    keysObject2.add(entry2[0]);
                                    try{
                                        Integer.parseInt(entry2[0]);
                                    }catch(Exception exc2){
                                        numberOnly2 = false;
                                    }
                                    Object val2 = null;
                                    if(entry2[1].equals("number")){
                                        double dVal2 = Double.parseDouble(objectValue2);
                                        if(entry2[2].indexOf('.')==-1) val2 = (int)dVal2;
                                        else val2 = dVal2;
                                    }else if(entry2[1].equals("boolean")){
                                        boolean bVal2 = Boolean.parseBoolean(objectValue2);
                                        val2 = bVal2;
                                    }else if(entry[1].equals("object")) {
                                        val2 = objectValue2;
                                    }else{
                                        val2 = objectValue2;
                                    }
                                    valuesObject2.add(val2);
                                }
                            }
                            Object parameter2 = null;
                            if(numberOnly2) {
                                parameter2 = valuesObject2;
                            } else {
                                parameter2 = new Hashtable();
                                for(int j=0;j<keysObject2.size();j++) {
                                    ((Hashtable)parameter2).put(keysObject2.get(j), valuesObject2.get(j));
                                }
                            }
                            val = parameter2;
                        }else{
                            val = objectValue;
                        }
                        valuesObject.add(val);
                    }
                }
                Object parameter = null;
                if(numberOnly) {
                    parameter = valuesObject;
                } else {
                    parameter = new Hashtable();
                    for(int j=0;j<keysObject.size();j++) {
                        ((Hashtable)parameter).put(keysObject.get(j), valuesObject.get(j));
                    }
                }
                parameters.add(parameter);
                
            }else if(vals[0].equals("number")){
                double dParam = Double.parseDouble(vals[1]);
                // The whole entry is checked for '.', so "number:3" gives Integer 3 and
                // "number:2.5" gives Double 2.5.
                if(valuesArray[i].indexOf('.')==-1)parameters.add((int)dParam);
                else parameters.add(dParam);
            }else if(vals[0].equals("boolean")){
                boolean bParam = Boolean.parseBoolean(vals[1]);
                parameters.add(bParam);
            }else{
                // Strings and other types are added as their text, with any colons put back.
                parameters.add(vals[1]);
            }
        }
        return parameters;
    }

    /**
     * Single XML-RPC call; conversion or request errors are logged at SEVERE.
     */
    public void invokeXmlRpc(String strUrl, String charset, String method, Object params, String callbackFunction, Object userdata) {
        try {
            Vector parameters = convertJS2Java(params);
            callXmlRpcMethod(strUrl, charset, method, parameters, callbackFunction, userdata);
        } catch (Exception e) {
            Logger.getLogger(UtilsApi.class.getName()).log(Level.SEVERE, "Error in script " + getScriptName() + "(invokeXmlRpc)", e);
        }
    }
     
    /**
     * Prefix for every generated binding and variable name here; it is static so that
     * CallUrlTimerTask can use it too.
     */
    private static final String SCRIPT_VAR_NAME = "varDnDApi";
    

}

/*
 * Tests UtilsApi from a script loaded by URL with a query string, against a local HTTP server
 * started once for the class. The script defines keep, which stores each asynchronous result in
 * answers under its userdata key and prints "answer <key>". The answer helper waits for that text
 * and only then reads the stored result, so timeouts, URL calls and XML-RPC calls are checked
 * without polling the script. The HTTP handler echoes the method, Authorization header and body;
 * for a body starting with xmlrpc= it decodes the call and returns its method name and params as a
 * struct.
 */
package com.belrelix.trackmania.scriptnyx.api;

import com.belrelix.trackmania.Support;
import com.belrelix.trackmania.scriptnyx.JavaNyx;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Hashtable;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.kxml.io.XmlWriter;
import org.kxml2.io.KXmlParser;
import org.kxmlrpc.XmlRpcWriter;
import org.xmlpull.v1.xmlrpc.XmlRpcParser;

import static org.junit.Assert.assertEquals;

public class UtilsApiTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static JavaNyx nyx = null;
    private static HttpServer http = null;

    @BeforeClass
    public static void runScript() throws Exception {
        Support.startServer(folder.newFolder());
        // lib.js and utils.nyx sit in the same folder, so the script's relative paths and include
        // resolve against it.
        File dir = folder.newFolder("scripts");
        Files.writeString(new File(dir, "lib.js").toPath(), "function twice(text) { return text + text; }\n");
        Files.writeString(new File(dir, "utils.nyx").toPath(), "var utils = new com.belrelix.trackmania.scriptnyx.api.UtilsApi(this);\n"
                + "function keep(result, userdata) { answers[userdata] = result; java.lang.System.out.println('answer ' + userdata); }\n"
                + "var answers = {};\n");
        // The query string carries the arguments that textArgumentsAndTimeouts expects from
        // getArguments, with %20 decoded to a space.
        nyx = Support.runScript(new URL(new File(dir, "utils.nyx").toURI().toURL() + "?mode=cup&name=x%20y"));

        // answers "<method> <authorization> <body>", or for an XML-RPC call the call itself as a struct
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            String answer = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Authorization") + " " + body;
            // substring(7) drops the seven characters of the xmlrpc= prefix, and the rest is read
            // as URL-safe Base64.
            if (body.startsWith("xmlrpc=")) {
                try {
                    KXmlParser xml = new KXmlParser();
                    xml.setInput(new java.io.ByteArrayInputStream(Base64.getUrlDecoder().decode(body.substring(7))), "UTF-8");
                    XmlRpcParser call = new XmlRpcParser(xml);
                    call.parseCall();
                    Hashtable struct = new Hashtable();
                    struct.put("method", call.getMethodName());
                    struct.put("params", call.getParams());
                    StringWriter response = new StringWriter();
                    XmlWriter writer = new XmlWriter(response);
                    // The response is methodResponse, params, param, value. The three endTag calls
                    // close param, params and methodResponse in that order, because the writer
                    // pops its tag stack.
                    writer.startTag("methodResponse");
                    writer.startTag("params");
                    writer.startTag("param");
                    new XmlRpcWriter(writer).writeValue(struct);
                    writer.endTag();
                    writer.endTag();
                    writer.endTag();
                    writer.flush();
                    answer = response.toString();
                } catch (Exception e) {
                    // HttpHandler.handle may throw only IOException, so parse errors are wrapped.
                    throw new java.io.IOException(e);
                }
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            // The declared length is the UTF-8 byte count, which differs from the character count
            // for non-ASCII text.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        // several answers at once
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    @AfterClass
    public static void stopHttp() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        http.stop(0);
    }

    private static Object eval(String script) throws Exception {
        return Support.eval(nyx, script);
    }

    private static Object answer(String key) throws Exception {
        // The wait must come first; without it, answers[key] could still be undefined when read.
        Support.await("answer " + key);
        return eval("answers['" + key + "']");
    }

    @Test
    public void filesBesideTheScript() throws Exception {
        // fileExists and readFile take a path relative to the script, while writeFile gets an
        // absolute one built from getScriptPath. The test expects both to name the same file:
        // false before the write, true after.
        assertEquals("false true héllo", eval("var before = utils.fileExists('data.txt'); utils.writeFile(utils.getScriptPath() + '/data.txt', 'héllo');"
                + " before + ' ' + utils.fileExists('data.txt') + ' ' + utils.readFile('data.txt')"));
        String properties = new File(folder.getRoot(), "race.properties").getPath();
        // The colon in 'a:b' checks that values with a separator character survive the save and
        // reload.
        assertEquals("60 a:b", eval("var p = {}; p['laps'] = '60'; p['note'] = 'a:b'; utils.savePropertyFile('" + properties + "', p);"
                + " var q = utils.openPropertyFile('" + properties + "'); q['laps'] + ' ' + q['note']"));
        // include is expected to run lib.js from the script's folder in the script's scope, so
        // twice becomes callable.
        assertEquals("abab", eval("utils.include('lib.js'); twice('ab')"));
    }

    @Test
    public void textArgumentsAndTimeouts() throws Exception {
        // The decode of the encode is expected to give back héllo, é included.
        assertEquals("aMOpbGxv héllo", eval("utils.encodeBase64('héllo') + ' ' + utils.decodeBase64(utils.encodeBase64('héllo'))"));
        assertEquals("cup x y", eval("utils.getArguments()['mode'] + ' ' + utils.getArguments()['name']"));
        eval("utils.setTimeout(\"keep('ran', 'timeout')\", 100); true");
        assertEquals("ran", answer("timeout"));
    }

    @Test
    public void anAnswerIsBoundWhenTheScriptIsNotRunning() throws Exception {
        String url = "http://localhost:" + http.getAddress().getPort() + "/service";
        // The eval busy-waits 2 s, so the script is still running when the answer arrives. An
        // unchanged count of global names shows nothing was bound during the wait; the answer is
        // expected to be delivered afterwards.
        assertEquals(true, eval("var before = Object.keys(this).length; utils.callURL('" + url + "', 'UTF-8', 'keep', 'busy');"
                + " var start = Date.now(); while (Date.now() - start < 2000) {} Object.keys(this).length == before"));
        // A GET with no Authorization header echoes null from getFirst, and the empty body leaves
        // a trailing space.
        assertEquals("GET null ", answer("busy"));
    }

    @Test
    public void urlsAndXmlRpc() throws Exception {
        String url = "http://localhost:" + http.getAddress().getPort() + "/service";
        eval("utils.callURL('" + url + "', 'UTF-8', 'keep', 'get'); true");
        assertEquals("GET null ", answer("get"));
        eval("utils.callURL('" + url + "', 'UTF-8', 'keep', 'post', 'score=1', 'bob', 'pw'); true");
        // With a body, user and password, callURL is expected to POST with Basic authorization of
        // bob:pw.
        assertEquals("POST Basic " + Base64.getEncoder().encodeToString("bob:pw".getBytes()) + " score=1", answer("post"));

        eval("utils.invokeXmlRpc('" + url + "', 'UTF-8', 'rank', ['bob', 3, {'laps': 2}], 'keep', 'one'); true");
        answer("one");
        assertEquals("rank bob 3 2", eval("var one = answers['one']; one['method'] + ' ' + one['params'][0] + ' ' + one['params'][1]"
                + " + ' ' + one['params'][2]['laps']"));
        // Two method and params pairs are expected to go out as one system.multicall whose single
        // param lists both calls.
        eval("utils.invokeXmlRpc('" + url + "', 'UTF-8', 'rank', ['bob'], 'best', [2], 'keep', 'two'); true");
        answer("two");
        // answers arriving together are each read whole
        eval("var long = new Array(20000).join('x'); for (var n = 0; n < 50; n++) { utils.invokeXmlRpc('" + url + "', 'UTF-8', 'rank', [n, long], 'keep', n + ' of many'); } true");
        for (int n = 0; n < 50; n++) {
            Support.await("answer " + n + " of many");
        }
        // Each answer's first param must equal its own n, showing that no answer was stored under
        // another call's key.
        assertEquals(IntStream.range(0, 50).mapToObj(String::valueOf).collect(Collectors.joining(" ")), eval("var got = [];"
                + " for (var n = 0; n < 50; n++) { got.push(answers[n + ' of many']['params'][0]); } got.join(' ')"));
        assertEquals("system.multicall rank best 2", eval("var calls = answers['two']['params'][0]; answers['two']['method'] + ' '"
                + " + calls[0]['methodName'] + ' ' + calls[1]['methodName'] + ' ' + calls[1]['params'][0]"));
    }
}

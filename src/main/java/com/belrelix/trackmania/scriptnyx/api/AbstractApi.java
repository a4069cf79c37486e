/*
 * Base class for the API objects that scripts use. Its constructor reads the JavaNyx instance from
 * a bindings object under the key "JavaNyx" and caches that instance's script context, its
 * controller and the script name. The first instance built in the JVM also captures the engine's
 * own undefined value in a static field, and subclasses return that value when a call fails. The
 * class also escapes text so it can be placed inside a quoted literal in generated script source.
 */
package com.belrelix.trackmania.scriptnyx.api;

import com.belrelix.trackmania.controller.NadeoController;
import com.belrelix.trackmania.scriptnyx.JavaNyx;

import java.lang.reflect.Method;
import java.net.URL;

import javax.script.ScriptContext;
import javax.script.ScriptException;

public class AbstractApi {
    protected JavaNyx javanyx = null;
    protected ScriptContext context = null;
    protected NadeoController controller = null;
    protected String scriptname = null;

    public static Object undefined;

    public AbstractApi(Object bindings) throws ScriptException {
        try {
            //////////////////////////////////////////////////////
            // The get method of the bindings is not accessible,
            // so it is called through reflection
            //////////////////////////////////////////////////////
            Method mGet = bindings.getClass().getDeclaredMethod("get", new Class[]{Object.class});
            mGet.setAccessible(true);
            this.javanyx = (JavaNyx) mGet.invoke(bindings, new Object[]{"JavaNyx"});
            this.context = this.javanyx.getScriptEngine().getContext();

            //////////////////////////////////////////////////////
            // Just a cleaning - shortcuts
            if (this.javanyx != null) {
                this.controller = this.javanyx.getNadeoController();
            }
            
            //////////////////////////////////////////////////////
            // Extract script name
            URL url = this.javanyx.getURL();
            // The result keeps the leading slash, so "file:/srv/scripts/race.nyx" gives
            // "/race.nyx".
            this.scriptname = url.toString().substring(url.toString().lastIndexOf('/'));

            // The field is static, so only the first successful construction runs this eval, and
            // every later instance and subclass shares the value it captured.
            if (undefined == null) {
                this.javanyx.getScriptEngine().eval("var abstractApiUndefined = undefined;");
                undefined = this.javanyx.getScriptEngine().getBindings(ScriptContext.ENGINE_SCOPE).get("abstractApiUndefined");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new ScriptException("Could not create Api instance " + e.getMessage());
        }
    }
    
    //////////////////////////////////////////////////////
    public final String getScriptName() {
        return this.scriptname;
    }

    //////////////////////////////////////////////////////
    public static final String cleanJavaScriptString(String input) {
        // Backslashes are doubled first so that the backslashes added before quotes are not
        // doubled again. For example, a\b"c' with a newline becomes a\\b\"c\' followed by the two
        // characters \n. Each pattern is a regex, so the Java literals are doubly escaped. A null
        // input throws NullPointerException.
        input = input.replaceAll("\\\\", "\\\\\\\\").replaceAll("\\\"", "\\\\\\\"").replaceAll("\\'", "\\\\\\'").replaceAll("\n", "\\\\n").replaceAll("\r", "\\\\r");
        return input;
    }    
}

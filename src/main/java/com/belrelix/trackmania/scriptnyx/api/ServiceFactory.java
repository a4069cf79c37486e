/*
 * Lets scripts obtain service objects through JNDI. Each instance fixes a root provider URL and a
 * pair of credentials. They come either from jndi.properties in the working directory, with a
 * default port of 9901 and admin/admin, or from the caller. createService splits a slash-separated
 * name into a sub-context and a final name. It appends the sub-context to the root URL, builds a
 * new InitialContext with a fixed context factory class, and looks up the final name. On any
 * failure it logs the error and returns the shared undefined value.
 */
package com.belrelix.trackmania.scriptnyx.api;

import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.script.ScriptException;

public class ServiceFactory extends AbstractApi {

    private static final String JNDI_PROPERTY_FILENAME = "jndi.properties";
    private String rootUrl = null;
    private String[] credentials = null;

    public ServiceFactory(Object bindings) throws ScriptException {
        super(bindings);

        // Load the information used for building the rootUrl and connection
        Properties prop = new Properties();
        // The path is relative to the working directory. A missing or unreadable file is only
        // logged, and the defaults below then apply.
        try (FileInputStream input = new FileInputStream(new File(JNDI_PROPERTY_FILENAME))) {
            prop.load(input);
        } catch (Exception e) {
            Logger.getLogger(ServiceFactory.class.getName()).log(Level.WARNING, "Could not open the jndi property file", e);
        }
        // A non-numeric port throws NumberFormatException outside the try, so construction fails.
        int port = Integer.parseInt(prop.getProperty("service.jmx.port", "9901"));
        String username = prop.getProperty("service.username", "admin");
        String password = prop.getProperty("service.password", "admin");

        this.rootUrl = "jmx://localhost:" + port;
        this.credentials = new String[]{username, password};
    }

    public ServiceFactory(Object bindings, String url, String username, String password) throws ScriptException {
        super(bindings);
        this.rootUrl = url;
        this.credentials = new String[]{username, password};
    }

    public Object createService(String objectName) {
        try {
            String subContext = "";

            int index;
            if ((index = objectName.lastIndexOf('/')) != -1) {
                subContext = "/" + objectName.substring(0, index);
                objectName = objectName.substring(index + 1);
            }

            // A new environment and context are built on every call, so each lookup uses the
            // current rootUrl and credentials.
            Hashtable env = new Hashtable();
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.vallezo.jndi2.ServiceInitialContextFactory");
            env.put(Context.PROVIDER_URL, this.rootUrl + subContext);
            env.put(Context.SECURITY_PRINCIPAL, credentials[0]);
            env.put(Context.SECURITY_CREDENTIALS, credentials[1]);
            Context ctx = new InitialContext(env);
            return ctx.lookup(objectName);
        } catch (Exception ex) {
            Logger.getLogger(ServiceFactory.class.getName()).log(Level.SEVERE, "Could not create the service", ex);
            return this.undefined;
        }
    }
}

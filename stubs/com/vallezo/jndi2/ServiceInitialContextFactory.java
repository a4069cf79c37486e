// Stand-in for the service naming provider, which no registry serves: an in-process naming tree.
// Its root holds the "controller" folder; the path of a provider URL picks the folder a context
// starts in. Only lookup, bind and unbind are served.
package com.vallezo.jndi2;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

public class ServiceInitialContextFactory implements InitialContextFactory {

    private static final Hashtable<String, Object> root = new Hashtable<String, Object>();

    static {
        root.put("controller", new Hashtable<String, Object>());
    }

    public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
        Object folder = root;
        Object url = environment.get(Context.PROVIDER_URL);
        if (url != null) {
            for (String name : URI.create(url.toString()).getPath().split("/")) {
                if (name.length() != 0) {
                    folder = lookup((Hashtable) folder, name);
                }
            }
        }
        return context((Hashtable) folder);
    }

    private static Object lookup(Hashtable folder, String name) throws NamingException {
        Object found = folder.get(name);
        if (found == null) {
            throw new NameNotFoundException(name);
        }
        return found;
    }

    private static Context context(final Hashtable folder) {
        return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class[]{Context.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws NamingException {
                String name = args == null ? "" : args[0].toString();
                // An empty name is looked up here as an ordinary key and throws
                // NameNotFoundException, whereas the javax.naming.Context contract returns a new
                // instance of this context for an empty name.
                if (method.getName().equals("lookup")) {
                    Object found = lookup(folder, name);
                    return found instanceof Hashtable ? context((Hashtable) found) : found;
                } else if (method.getName().equals("bind")) {
                    if (folder.containsKey(name)) {
                        throw new NameAlreadyBoundException(name);
                    }
                    folder.put(name, args[1]);
                    return null;
                } else if (method.getName().equals("unbind")) {
                    folder.remove(name);
                    return null;
                }
                throw new OperationNotSupportedException(method.getName());
            }
        });
    }
}

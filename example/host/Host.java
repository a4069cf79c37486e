// Example host for the TMNyxServer module, doing the host's part and no more: it loads the module
// through a URLClassLoader over the build (made the thread's context class loader while it calls
// in), loads module.xml and then script.xml, and unloads both when Enter is pressed.
// Run from the project root, after the build:
//   java --add-opens java.base/java.net=ALL-UNNAMED example/host/Host.java
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Host {

    public static void main(String[] args) throws Exception {
        List<URL> urls = new ArrayList<URL>();
        urls.add(new File("target/classes/").toURI().toURL());
        for (File jar : new File("target/lib").listFiles()) {
            urls.add(jar.toURI().toURL());
        }
        URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
        Thread.currentThread().setContextClassLoader(loader);
        Object module = loader.loadClass("com.belrelix.trackmania.TMNyxServer").getDeclaredConstructor().newInstance();
        Method load = module.getClass().getMethod("load", Properties.class);
        Method unload = module.getClass().getMethod("unload", Properties.class);
        Properties moduleDescriptor = descriptor("example/host/module.xml");
        Properties scriptDescriptor = descriptor("example/host/script.xml");

        load.invoke(module, moduleDescriptor);
        load.invoke(module, scriptDescriptor);
        System.out.println("Module and script loaded, press Enter to unload them");
        System.in.read();
        unload.invoke(module, scriptDescriptor);
        unload.invoke(module, moduleDescriptor);
    }

    private static Properties descriptor(String path) throws Exception {
        Properties descriptor = new Properties();
        descriptor.loadFromXML(new FileInputStream(path));
        return descriptor;
    }
}

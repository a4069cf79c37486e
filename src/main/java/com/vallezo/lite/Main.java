/*
 * Launches a script against a dedicated server from the command line. It reads a port, a
 * super-admin password and an XML properties descriptor, then resolves the descriptor's
 * entry-point as a URL or a file path. It sends all logging to a file named after that entry
 * point, gives the credentials to the connection manager for localhost, and turns every descriptor
 * entry into a query parameter. It then starts a JavaNyx script on a controller connection thread.
 * Each stage relies on the one before it, and each failure logs and exits with its own status from
 * 1 to 7, so the exit code shows which stage stopped.
 */
package com.vallezo.lite;

import com.belrelix.trackmania.manager.ConnectionManager;
import com.belrelix.trackmania.manager.ConnectionThread;
import com.belrelix.trackmania.scriptnyx.JavaNyx;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class Main {

    public static void showUsage() {
        System.out.println("OnyxLite  port superAdminPwd xmlFile\n" +
                           "OnyxLite is a tool to run script attached to the dedicated server\n\n" +
                           "Options:\n" +
                           "    port:    represents the xmlrpc port of the dedicated server\n" +
                           "    superAdminPwd: represents the superAdmin level password\n" +
                           "    xmlFile: represents the descriptor file\n");
    }
    
    public static void main(String[] args) {

        int port = 0;
        String superAdminPassword = null;
        Properties descriptor = new Properties();
        Logger.getLogger(Main.class.getName()).log(Level.INFO, "Parsing arguments");

        // With fewer than three arguments the usage is printed but the run continues, so reading
        // the missing argument throws, usage prints again and the process exits with 1.
        if(args.length < 3)
        {
            showUsage();
        }
        try
        {
            // get port
            port = Integer.parseInt(args[0]);
            
            // get password
            superAdminPassword = args[1];

            // get descriptor
            descriptor.loadFromXML(new FileInputStream(args[2]));
        }
        catch(Exception e)
        {
            // Reached for a non-numeric port, a missing argument, or a descriptor file that cannot
            // be opened or is not valid properties XML.
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, "Could not parse the arguments", e);
            showUsage();
            System.exit(1);
        }
        Logger.getLogger(Main.class.getName()).log(Level.INFO, "Arguments parsed");

        URL entryPoint = null;
        Logger.getLogger(Main.class.getName()).log(Level.INFO, "Getting the entry point");
        try
        {
           // A value with a scheme such as http: is used as is, and anything else raises
           // MalformedURLException and is read as a file path from the working directory. If
           // entry-point is absent, getProperty returns null and new File(null) throws
           // NullPointerException, which the outer catch turns into exit 1.
           try 
           {
                //get the entry
                entryPoint = new URL(descriptor.getProperty("entry-point"));
           }
           catch (MalformedURLException mue)
           {
                    entryPoint = new File(descriptor.getProperty("entry-point")).toURI().toURL();
           }
        }
        catch(Exception e)
        {
             Logger.getLogger(Main.class.getName()).log(Level.SEVERE, "Could not get  the entry point", e);
             System.exit(1);
        }
        Logger.getLogger(Main.class.getName()).log(Level.INFO, "Entry point: " +  entryPoint);

        try {

            // configure the file logger
            Logger.getLogger(Main.class.getName()).log(Level.INFO, "Configuring the file logger");
            {
                // The name is the last path segment plus .log, so /s/run.nyx gives run.nyx.log,
                // created in the working directory.
                String logFile = entryPoint.getPath().substring(entryPoint.getPath().lastIndexOf('/') + 1) + ".log";

                Logger.getLogger(Main.class.getName()).log(Level.INFO, "Creating log file: " + logFile);


                LogManager logManager = LogManager.getLogManager();
                // The handler is opened before reset, so if the file cannot be created the console
                // handler is still in place to report exit 2.
                FileHandler handler =  new FileHandler(logFile);
                 // An optional fourth argument is parsed by Level.parse, so "FINE" or "500" both
                 // work. An unknown name throws and ends with exit 2, still on the console.
                 Level level = (args.length == 4 ? Level.parse(args[3]) : Level.INFO);
                // Reset removes the default console handler, so from here on messages go only to
                // the file at the chosen level.
                logManager.reset();
                logManager.getLogger("").setLevel(level);
                handler.setFormatter(new SimpleFormatter());
                logManager.getLogger("").addHandler(handler);
            }
        }
        catch(Exception  e) {
           Logger.getLogger(Main.class.getName()).log(Level.SEVERE, "Could configure the file logger", e);
           System.exit(2);
        }


        ConnectionManager manager = ConnectionManager.getInstance();
        Logger.getLogger(Main.class.getName()).log(Level.INFO, "Connection attempt to the Nadeo dedicated server");
        try {
            Logger.getLogger(Main.class.getName()).log(Level.INFO, "Attaching dedicated config to the connection manager");
            // The host is fixed to localhost, and the password is passed as the SuperAdmin login
            // pair.
            manager.attachProperties("localhost", port, new String[] {"SuperAdmin", superAdminPassword});
        }
        catch(Exception e)
        {
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, "Could not be attached to the dedicated server", e);
            System.exit(3);
        }
        Logger.getLogger(Main.class.getName()).log(Level.INFO, "Creating javanyx url");
        URL urlWithParams = null;
        try
        {
            // Keeps any existing query and then appends every descriptor entry, entry-point
            // included, as key=value& with the value URL-encoded. For example, /s/run.nyx?a=1 plus
            // x=2 gives /s/run.nyx?a=1&x=2&...; the entry order follows the Properties hash, not the
            // file.
            String filePart = entryPoint.getPath() + "?" + (entryPoint.getQuery() == null ? "" : entryPoint.getQuery() + "&");

            for(Object key : descriptor.keySet())
            {
                Object value = descriptor.get(key);
                filePart = filePart + key.toString() + "=" + URLEncoder.encode(value.toString(), "UTF-8") + "&";
            }
            // The URL is rebuilt from the original protocol, host and port with the new path and
            // query. Any fragment of the entry point is dropped, and a file URL keeps its empty
            // host and port -1.
            urlWithParams = new URL(entryPoint.getProtocol(),  entryPoint.getHost(), entryPoint.getPort(), filePart);
        }
        catch (MalformedURLException | UnsupportedEncodingException mue)
        {
            Logger.getLogger(Main.class.getName()).log(Level.INFO, "Could not create the url from file " + mue.getMessage());
            System.exit(4);
        }

        Logger.getLogger(Main.class.getName()).log(Level.INFO, "Creating the Javanyx script");
        JavaNyx nyx = null;
        try
        {
            // ConnectException is a subclass of IOException, so it must be caught first to keep
            // exit 5 for connection failures apart from exit 6 for failures to open the script
            // URL.
            ConnectionThread thread = manager.startNadeoControllerThread();
            nyx = new JavaNyx(urlWithParams, thread);
        }
        catch(ConnectException ex)
        {
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, "Could not connect the nadeo dedicated server for " + urlWithParams, ex);
             System.exit(5);
        }
        catch(IOException ioe)
        {
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, "Could not open the url " + urlWithParams, ioe);
             System.exit(6);
        }
        Logger.getLogger(Main.class.getName()).log(Level.INFO, "Starting the Javanyx script");
        try {
            // At this point nyx is always non-null, because every failure while creating it has
            // already exited.
            nyx.start();
        } catch(Exception ex) {
            Logger.getLogger(Main.class.getName())
                    .log(Level.SEVERE, "Could not start the javanyx " + urlWithParams.getFile() +  " (" + ex.getMessage() + ")", ex);
            System.exit(7);
        }
    }

}

/*
 * Launches or attaches to a local dedicated game server, then registers scripts with the script
 * manager. start() first tries to attach connection properties read from the server config. If
 * that throws, it runs the bundled start script and retries until an attempt succeeds, recording
 * whether the server was already running so that stop() only kills a process this object launched.
 * load() and unload() dispatch on a descriptor: one whose entry-point is this class's name starts
 * or stops the module, while NYX/CYX descriptors add jars and a script once the connection pool is
 * non-empty.
 */
package com.belrelix.trackmania;

import com.belrelix.trackmania.manager.ConnectionManager;
import com.belrelix.trackmania.manager.TMServerManager;
import com.belrelix.trackmania.nadeo.Config;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This main class is taking charge of starting the dedicated server and
 * running the Jsys as a Trackmania Module to provide maintenance.
 */
public class TMNyxServer{

    /**
     * Assigned by load() for this module's own descriptor, and left empty by main(); start() reads
     * "version" from it.
     */
    protected Properties prop = null;
    /**
     * Process launched by startNadeoDedicatedServer; stays null when the first connection attempt
     * succeeds, and stop() only destroys it when start() launched it.
     */
    protected Process dedicatedServer = null;
    /**
     * Set by start() from the first connection attempt; stop() passes its negation to
     * stopConnectionManager and skips killing a server this object did not start.
     */
    protected boolean dedicatedServerAlreadyLaunched = false;

            
    /**
     * try to handshake the nadeo server
     * @param conf
     * @throws Exception
     */
    public void connectionAttempt(Config conf) throws Exception{
        
        // Reads the SuperAdmin level password and the xmlrpc_port system value; start() counts any
        // exception thrown here, including a NumberFormatException from a non-numeric port, as a
        // failed attempt.
        Logger.getLogger(TMNyxServer.class.getName()).log(Level.INFO, "Connection attempt to the Nadeo dedicated server");
        ConnectionManager manager = ConnectionManager.getInstance();
        String password = conf.getLevelPassword("SuperAdmin");
        int port = Integer.parseInt(conf.getSystemConfig("xmlrpc_port"));
        
        Logger.getLogger(TMNyxServer.class.getName()).log(Level.INFO, "Attaching dedicated config to the connection manager");
        // The host is fixed to localhost, so the dedicated server must run on the same machine as
        // this module.
        manager.attachProperties("localhost", port, new String[] {"SuperAdmin", password} );        
    }
    
    /**
     * start the Nadeo dedicated server
     */
    public void startNadeoDedicatedServer() throws IOException{

        Logger.getLogger(TMNyxServer.class.getName()).log(Level.INFO, "Starting the Trackmania dedicated server");
        // The script is chosen from os.name: a name containing WINDOWS once upper-cased, e.g.
        // "Windows 10", selects start.bat, and every other name selects start.sh.
        String dedicated = "dedicated/start.sh";
        Logger.getLogger(TMNyxServer.class.getName()).log(Level.INFO, "Detected Operating System Name: "+System.getProperty("os.name"));
        if(System.getProperty("os.name").toUpperCase().indexOf("WINDOWS")!=-1){
            dedicated = "dedicated/start.bat";
        }else{
            dedicated = "dedicated/start.sh";
        }
                        
        Logger.getLogger(TMNyxServer.class.getName()).log(Level.INFO, "Using "+dedicated);        
        
        // The script is run through its file path, so the resource has to sit in a directory on
        // the class path rather than inside a jar.
        URL url = TMNyxServer.class.getClassLoader().getResource(dedicated);
        File file = new File(url.getFile());
        if(System.getProperty("os.name").toUpperCase().indexOf("WINDOWS")==-1){
            try{
                Logger.getLogger(TMNyxServer.class.getName()).log(Level.INFO, "Giving execution rights to "+file.getCanonicalPath());
                // Both the start script and the TrackmaniaServer binary get execute rights, and only
                // their owner may write them. waitFor() makes each chmod finish before the process
                // is launched.
                Process proc = Runtime.getRuntime().exec(new String[] {"/bin/chmod", "755", file.getCanonicalPath()});
                proc.waitFor();
                URL serverUrl = TMNyxServer.class.getClassLoader().getResource("dedicated/TrackmaniaServer");
                File serverFile = new File(serverUrl.getFile());
                Logger.getLogger(TMNyxServer.class.getName()).log(Level.INFO, "Giving execution rights to "+serverFile.getCanonicalPath());
                proc = Runtime.getRuntime().exec(new String[] {"/bin/chmod", "755", serverFile.getCanonicalPath()});
                proc.waitFor();
            }catch(InterruptedException ie){
            }
        }
        
        ProcessBuilder pb = new ProcessBuilder(file.getPath());
        // The script's own folder becomes the working directory, so relative paths used by the
        // script resolve against dedicated/.
        pb.directory(file.getParentFile());
        
        Logger.getLogger(TMNyxServer.class.getName()).log(Level.INFO, "Starting the process in "+file.getParentFile());
        // Kept in the field so stopNadeoDedicatedServer can destroy this same process later.
        dedicatedServer = pb.start();
        Logger.getLogger(TMNyxServer.class.getName()).log(Level.INFO, "Process started");
        Logger.getLogger(TMNyxServer.class.getName()).log(Level.INFO, "Trackmania dedicated server started");
        // A fixed 10-second pause gives the server time to open its port before start() begins its
        // retries; an interrupt just ends the pause early.
        try{Thread.sleep(10000);}catch(InterruptedException ie){}
    }
    
    /**
     * stop the Nadeo dedicated server
     */
    public void stopNadeoDedicatedServer() throws Exception{
        
        Logger.getLogger(TMNyxServer.class.getName()).log(Level.INFO, "Killing the Trackmania dedicated server");
        // Relies on startNadeoDedicatedServer having run on this object; stop() only calls it when
        // start() launched the server itself.
        dedicatedServer.destroy();
    }
    
    /**
     * start the server and the load the Jsys Module
     * @return 
     */
    public boolean start(){
        try {
            Logger.getLogger(TMNyxServer.class.getName()).log(Level.INFO, "Loading the Nadeo dedicated server configuration");
            // Going through URI.getPath() decodes percent escapes such as %20 in the resource URL,
            // so Config receives a plain file-system path.
            URL url = TMNyxServer.class.getClassLoader().getResource("./dedicated/GameData/Config/dedicated_cfg.txt");
            URI uri = new URI(url.toString());
            Config conf = new Config(uri.getPath());
            
            // One attempt before any launch decides whether a server is already listening; that
            // result is what stop() later relies on.
            boolean connected = false;
            try{
                connectionAttempt(conf);
                connected = true;
            }catch(Exception ce){
            }
            dedicatedServerAlreadyLaunched = connected;
            if(!connected){
                startNadeoDedicatedServer();
                // No bound on retries: each round makes up to two attempts, each after 3 s, then
                // waits 60 s if both fail. Example: a server reachable 20 s after launch fails at
                // 13 s and 16 s, then succeeds at 79 s. An interrupt during a 3-second pause
                // reaches the outer catch and start() returns false.
                while(!connected){
                    
                    int tries = 2;
                    for (int i = 0; i < tries; i++) {
                        Thread.sleep(3000);
                        try{
                            connectionAttempt(conf);
                            connected = true;
                            break;
                        }catch(Exception ce){
                            Logger.getLogger(ConnectionManager.class.getName()).log(Level.WARNING,ce.getMessage());
                        }
                    }
                    if(!connected){
                        Logger.getLogger(TMNyxServer.class.getName()).log(Level.INFO, "Next Connection attempt in 1 min...");
                        try{Thread.sleep(60000);}catch(InterruptedException ie){}
                    }
                }
            }
            
            Logger.getLogger(TMNyxServer.class.getName()).log(Level.INFO, "Starting the system javanyx");
            TMServerManager tmsManager = TMServerManager.getInstance();
            // start() relies on prop being assigned first, as load() and main() both do.
            tmsManager.setModuleVersion(prop.getProperty("version"));
            tmsManager.setConfig(conf);
            // stop() removes the script using the same resource lookup, so load and removal both
            // refer to the same system.nyx URL.
            tmsManager.addScript(TMNyxServer.class.getClassLoader().getResource("system.nyx"));
            Logger.getLogger(TMNyxServer.class.getName()).log(Level.INFO, "Trackmania Module ready to serve");
            return true;
        } catch (ConnectException ex) {
            // Both catches only log; true is returned only when every step before it completed.
            Logger.getLogger(TMNyxServer.class.getName()).log(Level.SEVERE, null, ex);
        } catch (Exception ex) {
            Logger.getLogger(TMNyxServer.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    /**
     * stop the server and the Jsys Module
     * @return
     */
    public boolean stop(){
        // A failure removing the system script is logged and does not prevent the connection
        // manager and server shutdown that follow.
        try {
            Logger.getLogger(TMNyxServer.class.getName()).log(Level.INFO, "Stopping the system javanyx");
            TMServerManager tmsManager = TMServerManager.getInstance();
            tmsManager.removeScript(TMNyxServer.class.getClassLoader().getResource("system.nyx"));
        } catch (Exception ex) {
            Logger.getLogger(TMNyxServer.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        try{
            ConnectionManager cManager = ConnectionManager.getInstance();
            // The flag is true only when start() launched the server; in that case the process is
            // destroyed after the connection manager has stopped. stop() returns true even when a
            // step failed.
            cManager.stopConnectionManager(!dedicatedServerAlreadyLaunched);
            if(!dedicatedServerAlreadyLaunched){
                stopNadeoDedicatedServer();
            }
        } catch (Exception ex) {
            Logger.getLogger(TMNyxServer.class.getName()).log(Level.SEVERE, null, ex);
        }
        return true;
    }

    /**
     * Finds the script a descriptor names, for load() to serve and unload() to remove.
     * @return the script's URL, or null when there is none
     */
    private URL findEntryPoint(Properties prop){
        URL entryPoint = null;
        try{
            entryPoint = new URL(prop.getProperty("entry-point"));
        }catch(MalformedURLException mue){
            File nyx = new File(prop.getProperty("entry-point"));
            if(!nyx.exists()){
                nyx = new File(prop.getProperty("directory") + "/" + prop.getProperty("entry-point"));
            }
            if(!nyx.exists()){
                nyx = new File(prop.getProperty("directory") + "/" + prop.getProperty("id") + ".nyx");
            }
            if(!nyx.exists()){
                nyx = new File(prop.getProperty("directory") + "/" + prop.getProperty("id") + ".cyx");
            }
            if(nyx.exists()){
                try{entryPoint = nyx.toURI().toURL();}catch(Exception e){}
            }
        }
        return entryPoint;
    }

    /**
     * install a script or a module
     * @param prop
     */
    public void load(Properties prop){
     
        // The descriptor naming this class is the module's own: it is kept in this.prop and
        // start() runs on the calling thread, blocking until a connection succeeds. The
        // entry-point key must be present or the equals call fails.
        if (prop.get("entry-point").equals(this.getClass().getName())){
            
            Logger.getLogger(TMNyxServer.class.getName()).log(Level.INFO, "Loading the Trackmania Module for Onyx");
            this.prop = prop;
            start();
        
        } else if (prop.getProperty("type").equalsIgnoreCase("NYX")
                || prop.getProperty("type").equalsIgnoreCase("CYX")){
            
            //let's get all jars
            URLClassLoader classloader = (URLClassLoader)getClass().getClassLoader();
            // Every .jar in the descriptor's directory is added to this class's loader through the
            // protected addURL, opened by reflection, so script code can reach its classes. The
            // cast requires a URLClassLoader, and a failing jar is logged without stopping the
            // others.
            FilenameFilter ff = new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.toLowerCase().endsWith(".jar");
                }
            };
            File listFile[] = new File(prop.getProperty("directory")).listFiles(ff);
            for (File jarFile : listFile) {
                try{
                    //add to module classpath
                    Method addURLMethod = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
                    addURLMethod.setAccessible(true);
                    addURLMethod.invoke(classloader, jarFile.toURI().toURL());
                }catch(Exception e){
                    Logger.getLogger(TMNyxServer.class.getName()).log(Level.WARNING, "Could not add jar file to the module classpath", e);
                }
            }
            
            ConnectionManager cManager = ConnectionManager.getInstance();
            TMServerManager tmsManager = TMServerManager.getInstance();
        
            //let's try to serve the script
            while(cManager.getPool().size() == 0){
                // Polls once a minute until ConnectionManager's pool holds at least one entry; the
                // script is looked up only after that.
                Logger.getLogger(TMNyxServer.class.getName()).log(Level.WARNING, prop.getProperty("id") + 
                        " cannot be loaded, the TMNyxServer is not connected to the Nadeo dedicated server");
                Logger.getLogger(TMNyxServer.class.getName()).log(Level.INFO, "Next Connection attempt in 1 min...");
                try{Thread.sleep(60000);}catch(InterruptedException ie){}
            }
            Logger.getLogger(TMNyxServer.class.getName()).log(Level.INFO, "Looking for a script to load");
            URL entryPoint = findEntryPoint(prop);
            if(entryPoint == null){
                Logger.getLogger(TMNyxServer.class.getName()).log(Level.INFO, "Cannot find any entry-point script to load");
                return;
            }
            Logger.getLogger(TMNyxServer.class.getName()).log(Level.INFO, "Adding "+entryPoint.getFile()+" to the Javanyx engine");
            try {
                //add properties params
                String file = entryPoint.getPath() + "?" + (entryPoint.getQuery()==null?"":entryPoint.getQuery() + "&");
                Iterator it = prop.keySet().iterator();
                Object key = null;
                Object val = null;
                while(it.hasNext()){
                    key = it.next();
                    val = prop.get(key);
                    file = file+ key.toString() +"="+ URLEncoder.encode(val.toString(), "UTF-8") +"&";
                }
                // The rebuilt URL keeps the entry point's protocol, host and port; addScript is
                // then called again and again, with no pause, until it returns true.
                URL urlWithParams = new URL(entryPoint.getProtocol(), entryPoint.getHost(), entryPoint.getPort(), file);
                while(!tmsManager.addScript(urlWithParams)){};
            } catch (MalformedURLException | UnsupportedEncodingException mue) {
                Logger.getLogger(TMNyxServer.class.getName()).log(Level.INFO, "Could not create the url from file "+mue.getMessage());
            }
        } else {
            Logger.getLogger(TMNyxServer.class.getName()).log(Level.INFO, "Unknown type ("+prop.getProperty("type")+"), unable to load");            
        }
    }

    /**
     * remove a script or an module
     * @param prop
     */
    public void unload(Properties prop){

        // Unloading the module's own descriptor only runs stop(); this.prop keeps the descriptor
        // it was loaded with.
        if (prop.get("entry-point").equals(this.getClass().getName())){

            Logger.getLogger(TMNyxServer.class.getName()).log(Level.INFO, "Unloading the Trackmania Module for Onyx");
            stop();
            
        } else if (prop.getProperty("type").equalsIgnoreCase("NYX") || prop.getProperty("type").equalsIgnoreCase("CYX")){
            
            // Unlike load(), removal does not wait for a connection: with an empty pool it only
            // logs a warning and returns.
            ConnectionManager cManager = ConnectionManager.getInstance();
            TMServerManager tmsManager = TMServerManager.getInstance();
        
            //only unload while connected to the dedicated server
            if(cManager.getPool().size() != 0){
                Logger.getLogger(TMNyxServer.class.getName()).log(Level.INFO, "Looking for a script to unload");
                // The lookup is the same as in load().
                URL url = findEntryPoint(prop);
                    if(url == null){
                        Logger.getLogger(TMNyxServer.class.getName()).log(Level.INFO, "Cannot find any entry-point script to unload");
                        return;
                    }
                Logger.getLogger(TMNyxServer.class.getName()).log(Level.INFO, "Removing "+url.getFile()+" from the Javanyx engine");
                tmsManager.removeScript(url);
            } else {
                Logger.getLogger(TMNyxServer.class.getName()).log(Level.WARNING, prop.getProperty("id") + 
                        " cannot be unloaded, the TMNyxServer is not connected to the Nadeo dedicated server");
            }            
        } else {
            Logger.getLogger(TMNyxServer.class.getName()).log(Level.INFO, "Unknown type ("+prop.getProperty("type")+"), unable to unload");
        }
    }

    /**
     * Main class for test
     * @param args
     */
    public static void main(String[] args){
        // Runs the module with an empty descriptor, so the module version passed on is null;
        // start() blocks until connected, then stop() kills the server only if start() launched
        // it.
        TMNyxServer main = new TMNyxServer();
        main.prop = new Properties();
        main.start();
        main.stop();
    }
}

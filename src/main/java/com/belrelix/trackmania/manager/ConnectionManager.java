package com.belrelix.trackmania.manager;

import com.belrelix.trackmania.controller.NadeoController;
import com.belrelix.trackmania.controller.NadeoInvocationHandler;
import com.belrelix.trackmania.controller.NadeoListener;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Singleton class managing the connection threads :
 *  - a pool of threads each one having a NadeoController instance
 *  - a watchdog to detect some deadlocks
 */
public class ConnectionManager {
    
    /** Number max of threads to create */
    protected final static int POOL_SIZE = 20;
    
    /**
     * Inner class for managing the watchdog thread
     */
    public class WatchDogThread extends Thread {
        
        /** Is the thread enabled */
        private volatile boolean toStop = false;
        /** Reference to the connection manager */
        protected ConnectionManager manager = null;
        
        /**
         * Constructor
         * @param manager A reference to the manager which created the thread
         */
        public WatchDogThread(ConnectionManager manager){
            this.manager = manager;
        }
        
        /**
         * Main method of the thread :
         * <ul>
         *  <li>Wait 10s</li>
         *  <li>Iterate on the pool of thread to find those which haven't been polled for a long time</li>
         * </ul>
         */
        public void run() {
            Logger.getLogger(ConnectionManager.class.getName()).log(Level.INFO,"WatchDogThread running");
            while(!toStop) {
                
                // Sleep system
                try {
                    // Interruption is ignored on purpose: stopConnectionManager interrupts this
                    // thread to wake it from the sleep so it rechecks toStop.
                    Thread.sleep(10000);
                }catch(Exception e) {
                    
                }
                // Iterates on the threads pool using a copy in order to limit the dead lock on the pool itself
                List<ConnectionThread> pool = manager.getPool();
                // Vector.addAll takes the vector's lock while copying, so the scan below never
                // iterates the shared pool directly.
                List<ConnectionThread> poolCpy = new Vector<ConnectionThread>();
                poolCpy.addAll(pool);
                
                for(ConnectionThread ct : poolCpy) {
                    // If a thread has not been polled for 30 seconds we assume a dead lock on it
                    if(ct.lastPolledTime() != -1 && (System.currentTimeMillis() - ct.lastPolledTime()) > 30000) {
                        Logger.getLogger(ConnectionManager.class.getName()).log(Level.INFO,"Deadlock detected, stopping a NadeoController thread: "+ct.getName()+" "+ct.getDescription());
                    }
                }
            }
        }
        
        /**
         * Stop the thread safely by changing the flag
         */
        public void stopWatchDogThread() {
            toStop = true;
        }
    }
    
    /** Instance of the Singleton */
    protected static ConnectionManager instance = new ConnectionManager();
    
    /** Attributes of the connection to the Nadeo dedicated server */
    protected String host = null;
    protected int port = 0;
    protected String[] credentials = null;
    /** Singleton of the watchdog thread */
    protected WatchDogThread watchdog = null;
    
    /** Pool of connection threads */
    protected List<ConnectionThread> pool = null;
    
    /** Context the NadeoController is bound to */
    protected Context ctx = null;
    /** Name the NadeoController is bound under */
    protected String serviceName = "nadeoController";
    
    /**
     * Constructor : Creates and starts the watchdog thread
     */
    protected ConnectionManager() {
        // Defaults stay in use until attachProperties replaces them.
        pool = new Vector<ConnectionThread>();
        host = "localhost";
        port = 5000;
        credentials = new String[]{"SuperAdmin", "SuperAdmin"};
        watchdog = new WatchDogThread(this);
        // The singleton is created eagerly, so the watchdog starts as soon as this class is
        // loaded.
        watchdog.start();
    }
    
    /**
     * Accessor to the Instance
     */
    public static ConnectionManager getInstance() {
        return instance;
    }
    
    /**
     * Initialisation of the connection properties
     */
    public void attachProperties(String newhost, int newport, String[] newcredentials) 
        throws ConnectException {
        
        // Written to the singleton whatever the receiver is. Threads already in the pool keep the
        // values they were built with; only threads created later use these.
        instance.host = newhost;
        instance.port = newport;
        instance.credentials = newcredentials;
        
        try {
            // The first allocation carries a ManagerListener, so the server, challenge and ranking
            // caches are filled by the time it returns.
            startNadeoControllerThread(new NadeoListener[]{new ManagerListener()});
            
            // A separate controller, not one from the pool, is published through the naming
            // context.
            NadeoInvocationHandler handler = new NadeoInvocationHandler(newhost, newport, newcredentials);
            
            NadeoController nadeoController = null;

            try{
                // If the proxy cannot be built it stays null and binding is skipped without error.
                nadeoController = (NadeoController) Proxy.newProxyInstance(
                    NadeoController.class.getClassLoader(),
                    new Class[] { NadeoController.class },
                    handler);
            }catch(Exception e) {

            }
            
            if(nadeoController!=null) {
                // Binding the nadeo controller to a Web Service context
                Logger.getLogger(ConnectionManager.class.getName()).log(Level.INFO, "Binding a NadeoController to the Web Service Context");
                Hashtable<String, Object> env = new Hashtable<String, Object>();
                env.put(Context.INITIAL_CONTEXT_FACTORY,
                    "com.vallezo.jndi2.ServiceInitialContextFactory");
                
                try{
                    Context context = new InitialContext(env);
                    ctx = (Context) context.lookup("controller");
                    
                    // Ten names are tried in turn: nadeoController, then nadeoController1 through
                    // nadeoController9, each after a NamingException.
                    int count = 0;
                    serviceName = "nadeoController";
                    while(count<10) {
                        try {
                            ctx.bind(serviceName, nadeoController);
                            Logger.getLogger(ConnectionManager.class.getName()).log(Level.INFO, serviceName + " bound to the context");
                            break;
                        }catch(NamingException ne) {
                            serviceName = "nadeoController"+(++count);
                        }
                    }
                    
                    // count reaches 10 only when every attempt failed; a successful bind breaks
                    // out with count at 9 or less.
                    if(count==10) {
                        throw new NamingException("Failed to bind the service "+serviceName);
                    }
                } catch(Exception e) {
                    // Binding failures are only logged, so attachProperties still succeeds without
                    // a published controller.
                    Logger.getLogger(ConnectionManager.class.getName()).log(Level.WARNING, "Could not bind the nadeoController to the Context", e);
                }
            }
        } catch(Exception e) {
            // Only the stack trace is copied; the original exception is not chained as the cause.
            ConnectException ce = new ConnectException("An error occurred when using the properties ("+e.getMessage()+")");
            ce.setStackTrace(e.getStackTrace());
            throw ce;
        }        
    }
    
    /**
     * Accessor to nadeo controller thread pool
     */
    public List<ConnectionThread> getPool() {
        return pool;
    }
    
    /**
     * Allocation of a connection thread with default listener
     * Delegates to startNadeoControllerThread(NadeoListener[])
     */
    public ConnectionThread startNadeoControllerThread() throws ConnectException {
        // With null, a new thread starts without priority listeners and nothing is pushed to a
        // reused one.
        return startNadeoControllerThread(null);
    }
    
    /**
     * Allocation of a connection thread with some priority listeners
     * <ul>
     *   <li>If one or more thread are unused the first one is returned</li>
     *   <li>Else if the pool size is under the maximum a new thread is started and returned</li>
     *   <li>Else the thread which has the less listeners is returned</li>
     * </ul>
     * @param listeners Priority listeners pushed to the returned thread
     * @return An instance of ConnectionThread. If the pool size is equal the maximum the thread which has the less listeners is returned otherwise a new thread is created and returned
     * @throws ConnectException 
     */
    public synchronized ConnectionThread startNadeoControllerThread(NadeoListener[] listeners) 
        throws ConnectException {
        
        try {
            ConnectionThread thread = null;
            
            // If one ore more connection thread is unused, use it
            for(ConnectionThread ct : pool)
            {
                // Load is the number of listeners, so 0 means an idle thread.
                if(ct.getLoad()==0) {
                    thread = ct;
                    break;
                }
            }
            
            // Create a new thread if the pool has a free place
            if(thread==null && pool.size()<POOL_SIZE) {
                // Listeners given to a new thread are registered inside its run(), so they are not
                // pushed again below.
                thread = new ConnectionThread(host, port, credentials, listeners);
                // Pool indexes are used in names; the pool only shrinks by clear(), after which
                // numbering restarts at 0.
                thread.setName("NadeoConnectionThread-"+pool.size());
                // Blocks until the thread has built its controller or failed; a failed thread is
                // never added to the pool.
                if(thread.startConnectionThread()) {
                    pool.add(thread);
                }else {
                    throw new IOException("Cannot connect the nadeo dedicated server");
                }
            
                // Use the thread whose load is the lowest
            }else {
                for(ConnectionThread ct : pool) {
                    // Starting from null takes the first thread, then only one with strictly fewer
                    // listeners. An idle thread found above stays chosen, since no load is below
                    // 0.
                    if(thread==null || ct.getLoad()<thread.getLoad()) {
                        thread = ct;
                    }
                }
                // However the priority listeners are always pushed
                if(listeners!=null && thread!=null) {
                    for(NadeoListener listener : listeners) {
                        thread.pushNadeoListener(listener);
                    }
                }
            }
            return thread;
        }catch(Exception e) {
            ConnectException ce = new ConnectException("An error occurred when connecting the Nadeo dedicated server");
            ce.setStackTrace(e.getStackTrace());
            throw ce;
        }
    }
    
    /**
     * Stop all the threads :
     *  <ul>
     *    <li>Stop the nadeo server if the flag is enabled</li>
     *    <li>Stop the watchdog thread</li>
     *    <li>Stop each threads</li>
     *    <li>Clear the pool</li>
     *  </ul>
     */
    public synchronized void stopConnectionManager(boolean stopdedicatedServer) 
        throws ConnectException {
        
        // ctx is set once attachProperties has looked up the controller context, even if no bind
        // succeeded.
        if(ctx!=null) {
            // Unbinding the dedicated server to the context
            try {
                Logger.getLogger(ConnectionManager.class.getName()).log(Level.INFO, "Unbinding the nadeo controller from the Web Service context");
                ctx.unbind(serviceName);
            } catch(NamingException ne) {
                Logger.getLogger(ConnectionManager.class.getName()).log(Level.WARNING, "Could not unbind the nadeoController to the Context", ne);
            }
        }
        
        if(stopdedicatedServer) {
            Logger.getLogger(ConnectionManager.class.getName()).log(Level.INFO, "Stopping the Nadeo Dedicated Server");
            if(pool.size()>0) {
                // The stop command goes through the first pooled controller; with an empty pool
                // nothing is sent.
                pool.get(0).killNadeoServer();
            }
            // Wait some time
            try {
                // Gives the server time to stop before the connections are closed.
                Thread.sleep(2000);
            }catch(InterruptedException ie) {
                
            }
        }
        
        Logger.getLogger(ConnectionManager.class.getName()).log(Level.INFO, "Stopping the watchdog thread");
        
        // Only sets the flag; the watchdog may be inside its 10000 ms sleep, so it is interrupted
        // below if still alive.
        watchdog.stopWatchDogThread();

        Logger.getLogger(ConnectionManager.class.getName()).log(Level.INFO, "Stopping the connection threads");
        
        for(ConnectionThread ct : pool)
        {
            // Each call waits up to 5000 ms, so a full pool of 20 can take up to 100 s here.
            ct.stopConnectionThread();
        }
        
        // Wait some time
        try {
            Thread.sleep(1000);
        }catch(InterruptedException ie) {
                
        }
        
        if(watchdog.isAlive()) {
            watchdog.interrupt();
        }
        
        for(ConnectionThread ct : pool)
        {
            if(ct.isAlive()) {
                // Interrupts threads that did not leave their loop within the waits above.
                ct.interrupt();
            }
        }
        Logger.getLogger(ConnectionManager.class.getName()).log(Level.INFO, "Emptying the pool");
        pool.clear();
    }
}

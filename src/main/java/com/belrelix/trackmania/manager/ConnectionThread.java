package com.belrelix.trackmania.manager;

import com.belrelix.trackmania.controller.NadeoCommException;
import com.belrelix.trackmania.controller.NadeoController;
import com.belrelix.trackmania.controller.NadeoInvocationHandler;
import com.belrelix.trackmania.controller.NadeoListener;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Connection thread loading a <code>NadeoController</code> instance.
 * A connection thread can load many listeners
 */
public class ConnectionThread extends Thread {
    
    /** Monitor notified when the controller is created and when the thread ends */
    private Object lock = null;
    
    /**
     * Set by stopConnectionThread; the main loop checks it once per cycle.
     */
    private volatile boolean toStop = false;
    
    /** Time of the last polled cycle for the thread */
    private volatile long lastPolledTime = -1;
    
    /** The <code>NadeoController</code> of the thread */
    protected NadeoController nadeoController = null;
    
    /** Parameters of the Nadeo server */
    protected String host = null, 
                     credentials[] = null;
    protected int port = 0;
    
    /** Priority listener the thread was constructed with */
    protected NadeoListener[] priorityListeners = null;
    
    /**
     * Create a new connection thread by the <code>ConnectionManager</code>
     */
    public ConnectionThread(String host, int port, String[] credentials) {
        this(host,port,credentials,null);
    }
    
    /**
     * Create a new connection thread by the <code>ConnectionManager</code>
     * Push some default listeners to the thread before starting it
     */
    public ConnectionThread(String host, int port, String[] credentials, NadeoListener[] newlisteners) {
        this.host = host;
        this.port = port;
        this.credentials = credentials;
        // Created before start() so startConnectionThread can wait on it.
        lock = new Object();
        priorityListeners = newlisteners;
    }
    
    /**
     * Main method of the connection.
     */
    public void run() {
        
        Logger.getLogger(ConnectionThread.class.getName()).log(Level.INFO, "Creating the nadeo controller");
        NadeoInvocationHandler handler = new NadeoInvocationHandler(host, port, credentials);
            
        try{
            // Any failure from here through the priority listeners' first cycle counts as a
            // connection failure: the controller is reset to null and the thread ends.
            nadeoController = (NadeoController) Proxy.newProxyInstance(
                NadeoController.class.getClassLoader(),
                new Class[] { NadeoController.class },
                handler);
            
            // Activate callback support
            nadeoController.enableCallbacks(true);
            Logger.getLogger(ConnectionThread.class.getName()).log(Level.INFO, "Nadeo controller created");
            
            // Register the priority listeners and start a cycle on them if defined
            if(priorityListeners!=null) {
                for(NadeoListener listener : priorityListeners){
                    nadeoController.addNadeoListener(listener);
                    // Priority listeners get a first cycle before the starter is released;
                    // ManagerListener may poll the server status here, so startConnectionThread
                    // can block until the server is running.
                    listener.startOfCycle(nadeoController);
                }
            }
            
        } catch(Exception e) {
            nadeoController = null;
            Logger.getLogger(ConnectionThread.class.getName()).log(Level.SEVERE, "Nadeo controller cannot be attached to the dedicated server"+getName(), e);
            return;
        }finally {
            synchronized(lock) {
                // Runs on success and on failure, so startConnectionThread is always released.
                lock.notify();
            }
        }
        
        // Thread main loop
        Logger.getLogger(ConnectionThread.class.getName()).log(Level.INFO, "Nadeo controller successfully created for the thread "+ getName());
        Logger.getLogger(ConnectionThread.class.getName()).log(Level.INFO, "Starting nadeo controller thread:"+getName());
        while(!toStop) {
            try {
                // Send start a cycle event to the listeners
                ArrayList<NadeoListener> listeners = new ArrayList<NadeoListener>();
                // Copied under the controller lock so pushNadeoListener from other threads cannot
                // change the list during the loop below.
                synchronized(nadeoController) {
                    listeners.addAll(nadeoController.getNadeoListeners());
                }
                for(NadeoListener listener : listeners){
                    listener.startOfCycle(nadeoController);
                }
                // Process callbacks
                nadeoController.processCallbacks(1000);
                // Updated only after a cycle without exception; repeated errors age it until the
                // watchdog reports the thread after 30000 ms.
                lastPolledTime = System.currentTimeMillis();
            }catch(NadeoCommException nce) {
                // Errors raised while shutting down are not logged.
                if(!toStop) {
                    Logger.getLogger(ConnectionThread.class.getName()).log(Level.WARNING, getName()+": Nadeo Communication Error caused by:", nce.getCause());
                }
            } catch(Exception e) {
                if(!toStop) {
                    Logger.getLogger(ConnectionThread.class.getName()).log(Level.SEVERE, getName()+": Severe Error caused by:", e);
                }
            } 
        }
        synchronized(lock) {
            // End notification for stopConnectionThread.
            lock.notify();
        }
    }
    
    /**
     * Launches the thread and waits until it has created its nadeoController or failed to.
     * @return true if the <code>NadeoController</code> was allocated to the thread
     */
    public boolean startConnectionThread() {
        try {
            synchronized(lock) {
                // Started while holding the lock so the notification cannot be missed
                start();
                lock.wait();
            }
        }catch(InterruptedException ie) {
            Logger.getLogger(ConnectionThread.class.getName()).log(Level.SEVERE, getName()+": Severe Error caused by:", ie);
        }
        // False when the controller could not be built, or when the wait was interrupted before it
        // existed.
        return nadeoController!=null;
    }
    
    public boolean stopConnectionThread() {
        toStop = true;
        try {
            synchronized(lock) {
                // Waits at most 5000 ms; if the loop ended before this wait began, the
                // notification is missed and the full timeout elapses. Returns true while the
                // thread is still running.
                lock.wait(5000);
            }
        }catch(InterruptedException ie) {
            Logger.getLogger(ConnectionThread.class.getName()).log(Level.SEVERE, getName()+": Severe Error caused by:", ie);
        }
        return isAlive();
    }
    
    /**
     * Push a nadeo listener in the according <code>NadeoController</code>
     * @param listener The listener to push
     */
    public void pushNadeoListener(NadeoListener listener) {
        try {
            // Before the controller exists, synchronizing on it throws; that is caught and logged.
            synchronized(nadeoController) {
                nadeoController.addNadeoListener(listener);
            }
        } catch(Exception e) {
            Logger.getLogger(ConnectionThread.class.getName()).log(Level.WARNING, getName()+": Could not push a new NadeoListener", e);
        }        
    }
    
    /**
     * Gets the time of the last polled cycle for the thread
     */
    public long lastPolledTime() {
        return lastPolledTime;
    }
    
    public int getLoad() {
        // Any failure reports 0, so a thread without a controller looks idle to ConnectionManager.
        int returnVal = 0;
        try {
            synchronized(nadeoController) {
                returnVal = nadeoController.getNadeoListeners().size();
            }
        } catch(Exception e) {
            Logger.getLogger(ConnectionThread.class.getName()).log(Level.WARNING, getName()+": Could not get the load of the connection thread", e);
        }
        return returnVal;
    }
    
    public String getDescription() {
        String returnVal = "";
        try {
            // Unsynchronized read, used only for the watchdog's log message.
            returnVal = nadeoController.getNadeoListeners().toString();
        } catch(Exception e) {
            Logger.getLogger(ConnectionThread.class.getName()).log(Level.WARNING, getName()+": Could not the description of the connection thread", e);
        }
        return returnVal;
    }
    
    /**
     * Kill the nadeo server by sending a stop command through the nadeo controller 
     */
    public void killNadeoServer() {
        // Send the stop command to the server
        synchronized(nadeoController) {
            try {
                // Failures are ignored so the stop command is still sent.
                nadeoController.sendHideManialinkPage();
            } catch (NadeoCommException ex) {
                
            }
            try {
                // The 3000 ms sleep holds the controller lock, so other code locking this
                // controller waits with it.
                nadeoController.stopServer();
                // Sleep in order to leave a chance the Nadeo server to properly stop
                sleep(3000);
            } catch (Exception ex) {
                Logger.getLogger(ConnectionManager.class.getName()).log(Level.SEVERE, null, ex);
            }
            // Quit the game
            try {
                nadeoController.quitGame();
            } catch(NadeoCommException nce) {
                
            }
        }
    }
    
}

/*
 * Holds the shared state of one dedicated server session: configuration, current challenge, game
 * infos, server options and a running flag, along with the loaded JavaNyx scripts keyed by URL
 * path. Scripts are added and removed by URL, each getting its own controller thread from
 * ConnectionManager. setStatus starts or stops all scripts when the running flag changes, and
 * invokeFunction forwards a named callback with its arguments to every loaded script.
 */
package com.belrelix.trackmania.manager;

import com.belrelix.trackmania.controller.NadeoCommException;
import com.belrelix.trackmania.nadeo.Challenge;
import com.belrelix.trackmania.nadeo.Config;
import com.belrelix.trackmania.nadeo.GameInfos;
import com.belrelix.trackmania.nadeo.ServerOptions;
import com.belrelix.trackmania.scriptnyx.JavaNyx;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TMServerManager {
	
	protected static TMServerManager instance = new TMServerManager();
	protected Map<String, JavaNyx> scripts = null;
	protected String version = null;
	protected Config config = null;
	protected Challenge currentChallenge = null;
	protected GameInfos gameInfos = null;
	protected ServerOptions serverOptions = null;
	private boolean started = false;
	
	protected TMServerManager(){
		this.gameInfos = new GameInfos();
		this.serverOptions = new ServerOptions();
		this.scripts = new Hashtable<String, JavaNyx>();		
	}
	
	public static TMServerManager getInstance() {
		return instance;
	}
	
	public String getModuleVersion() {
		return this.version;
	}
	
	public void setModuleVersion(String version) {
		this.version = version;
	}
	
	/**
	 * Package-private, like setOptions and setCurrentChallenge, so only code in this package
	 * writes this state; the infos go into the existing GameInfos object rather than replacing it.
	 */
	void setInfos(Hashtable infos) {
		this.gameInfos.setInfos(infos);
	}
	
	void setOptions(Hashtable options) {
		this.serverOptions.setOptions(options);
	}
	
	public void setConfig(Config config) {
		this.config = config;
	}
	
	public Config getConfig() {
		return this.config;
	}
	
	void setCurrentChallenge(Challenge challenge) {
		this.currentChallenge = challenge;
	}
	
	public Challenge getCurrentChallenge() {
		return this.currentChallenge;
	}
	
	public GameInfos getGameInfos() {
		return this.gameInfos;
	}
	
	public ServerOptions getServerOptions() {
		return this.serverOptions;
	}
	
	/**
	 * Acts only on a change: going from stopped to started starts each script, and the reverse
	 * stops each. A script that throws is logged and the others still run; the flag is set
	 * afterwards either way.
	 */
	public void setStatus(boolean started) {
		if(this.started != started) {
			for(Iterator<JavaNyx> it = scriptIterator(); it.hasNext(); ) {
				JavaNyx nyx = it.next();
				try {
					if(this.started)
						nyx.stop();					
					else
						nyx.start();
				} catch (Exception ex) {
					Logger.getLogger(TMServerManager.class.getName()).log(Level.SEVERE, null, ex);
				}				
			}
		}
		this.started = started;
	}
	
	public boolean isStarted() {
		return this.started;
	}
	
	/**
	 * Any failure is logged and reported as false.
	 */
	public boolean addScript(URL url) {
		try {
			ConnectionManager cManager = ConnectionManager.getInstance();
			ConnectionThread thread = cManager.startNadeoControllerThread();
			JavaNyx nyx = new JavaNyx(url, thread);
			// Keyed by path only, so URLs that differ in host or query share an entry, and a later
			// one replaces the earlier one, which is stopped first. The script is registered before
			// it starts, so a failed start leaves it registered and returns false.
			JavaNyx replaced = this.scripts.put(url.getPath(), nyx);
			if(replaced != null)
				replaced.stop();
			nyx.start();
			return true;
		} catch (ConnectException ex) {
			Logger.getLogger(TMServerManager.class.getName()).log(Level.SEVERE, "Could not connect the nadeo dedicated server for "+url , ex);
		} catch (Exception ex) {
			Logger.getLogger(TMServerManager.class.getName()).log(Level.SEVERE, "Could not start the javanyx "+url.getFile()+" ("+ex.getMessage()+")" , ex);
		}
		return false;
	}
	
	/**
	 * Stops before removing, so a script whose stop throws stays registered and false is returned;
	 * an unknown path is logged the same way as a failed stop.
	 */
	public boolean removeScript(URL url){
		try {
			JavaNyx nyx = this.scripts.get(url.getPath());
			if(nyx == null)
				throw new IOException("No javanyx attached to this url "+url);
			nyx.stop();
			this.scripts.remove(url.getPath());
			return true;
		} catch (NadeoCommException ex) {
			Logger.getLogger(TMServerManager.class.getName()).log(Level.SEVERE, "Error during communication with the nadeo dedicated server for "+url , ex);
		} catch (Exception ex) {
			Logger.getLogger(TMServerManager.class.getName()).log(Level.SEVERE, "Error when stopping the javanyx "+url.getFile()+" ("+ex.getMessage()+")" , ex);
		}
		return false;
	}
	
	/**
	 * Iterates the live values of the table; a change to the table during the walk may make the
	 * iterator throw ConcurrentModificationException.
	 */
	public Iterator<JavaNyx> scriptIterator() {
		return this.scripts.values().iterator();
	}
	
	/**
	 * Calls each loaded script in turn, in an order Hashtable does not define.
	 */
	public void invokeFunction(String callback, Object... args) {
		for(Iterator<JavaNyx> it = scriptIterator(); it.hasNext(); ) {
			it.next().invokeCallback(callback, args);
		}
	}

}

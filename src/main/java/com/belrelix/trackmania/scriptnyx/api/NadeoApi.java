package com.belrelix.trackmania.scriptnyx.api;

import com.belrelix.trackmania.controller.NadeoCommException;
import com.belrelix.trackmania.manager.ChallengeCache;
import com.belrelix.trackmania.manager.ManialinkManager2;
import com.belrelix.trackmania.manager.PlayerManager2;
import com.belrelix.trackmania.manager.RankingManager;
import com.belrelix.trackmania.manager.TMServerManager;
import com.belrelix.trackmania.nadeo.Config;
import com.belrelix.trackmania.nadeo.GameInfos;
import com.belrelix.trackmania.nadeo.Player;
import com.belrelix.trackmania.nadeo.Ranking;
import com.belrelix.trackmania.nadeo.ServerOptions;
import com.belrelix.trackmania.scriptnyx.JavaNyx;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptException;

/**
 * API exposing the server controller and related helpers to scripts.
 * Most of the methods defined in this class wrap the corresponding controller calls, logging errors and returning a default value on failure.
 * Some methods provide additional helpers and convert the results into script values.
 */
public class NadeoApi extends AbstractApi {
    
    /**
     * Prefix of the temporary script variables created to return values to the script
     */
    private static final String SCRIPT_VAR_NAME = "varNadeoApi";
    
    /**
     * 1  A player has just connected. 
     */ 
    public static final String CALLBACK_PLAYERCONNECT = "PlayerConnect";
    /**
     * 2 A player has disconnected.
     */ 
    public static final String CALLBACK_PLAYERDISCONNECT = "PlayerDisconnect";
    /**
     * 3 A player has written some text.
     */ 
    public static final String CALLBACK_PLAYERCHAT = "PlayerChat";
    /**
     * 4 Callback sent when players press a button inside an outgame Manialink
     */
    public static final String CALLBACK_PLAYERMANIALINKPAGEANSWER = "PlayerManialinkPageAnswer";
    /**
     * 5 Callback associated with Echo
     */
    public static final String CALLBACK_ECHO = "Echo";
    /**
     * 6 The server has started the game service
     */
    public static final String CALLBACK_SERVERSTART = "ServerStart";
    /**
     * 7 The server is about to stop the game service
     */
    public static final String CALLBACK_SERVERSTOP = "ServerStop";
    /**
     * 8 A race is beginning
     */
    public static final String CALLBACK_BEGINRACE = "BeginRace";
    /**
     * 9 The race has just ended
     */
    public static final String CALLBACK_ENDRACE = "EndRace";
    /**
     * 10 The server is beginning a new round.
     */
    public static final String CALLBACK_BEGINROUND = "BeginRound";
    /**
     * 11 The server has just finished a round.
     */
    public static final String CALLBACK_ENDROUND = "EndRound";
    /**
     * 12 The server has changed its status.
     */
    public static final String CALLBACK_STATUSCHANGED = "StatusChanged";
    /**
     * 13 A player has reached a checkpoint.
     */
    public static final String CALLBACK_PLAYERCHECKPOINT = "PlayerCheckpoint";
    /**
     * 14 A player has finished the map.
     */
    public static final String CALLBACK_PLAYERFINISH = "PlayerFinish";
    /**
     * 15 A player has had an incoherence.
     */
    public static final String CALLBACK_PLAYERINCOHERENCE = "PlayerIncoherence";
    /**
     * 16 The state of a Bill has changed.
     */
    public static final String CALLBACK_BILLUPDATED = "BillUpdated";
    /**
     * 17 Generic event callback
     */
    public static final String CALLBACK_EVENT = "Event";
    /**
     * 18 A server command was issued
     */
    public static final String CALLBACK_SERVERCOMMAND = "ServerCommand";
    /**
     * 19 Callback sent when players press a button inside a manialink
     */
    public static final String CALLBACK_MANIALINKPAGEANSWER = "ManialinkPageAnswer";
    /**
     * 20 Callback signaling some modification in current challenge list
     */
    public static final String CALLBACK_CHALLENGELISTMODIFIED = "ChallengeListModified";
    /**
     * 21 Callback sent when a player sent some data through tunnel
     */
    public static final String CALLBACK_TUNNELDATARECEIVED = "TunnelDataReceived";
    /**
     * 22 Callback sent when manual flow control transition is ready
     */
    public static final String CALLBACK_MANUALFLOWCONTROLTRANSITION = "ManualFlowControlTransition";
    /**
     * 23 Callback sent when player infos have changed
     */
    public static final String CALLBACK_PLAYERINFOCHANGED = "PlayerInfoChanged";
    /**
     * 24 Script is loaded
     */
    public static final String CALLBACK_LOAD = "Load";
    /**
     * 25 Script is unloaded
     */
    public static final String CALLBACK_UNLOAD = "UnLoad";

    /**
     * List of the documented callbacks
     */
    public static final String[] CALLBACKS = {
        CALLBACK_PLAYERCONNECT,
        CALLBACK_PLAYERDISCONNECT,
        CALLBACK_PLAYERCHAT,
        CALLBACK_PLAYERMANIALINKPAGEANSWER,
        CALLBACK_ECHO,
        CALLBACK_SERVERSTART,
        CALLBACK_SERVERSTOP,
        CALLBACK_BEGINRACE,
        CALLBACK_ENDRACE,
        CALLBACK_BEGINROUND,
        CALLBACK_ENDROUND,
        CALLBACK_STATUSCHANGED,
        CALLBACK_PLAYERCHECKPOINT,
        CALLBACK_PLAYERFINISH,
        CALLBACK_PLAYERINCOHERENCE,
        CALLBACK_BILLUPDATED,
        CALLBACK_EVENT,
        CALLBACK_SERVERCOMMAND,
        CALLBACK_MANIALINKPAGEANSWER,
        CALLBACK_CHALLENGELISTMODIFIED,
        CALLBACK_TUNNELDATARECEIVED,
        CALLBACK_MANUALFLOWCONTROLTRANSITION,
        CALLBACK_PLAYERINFOCHANGED,
        CALLBACK_LOAD,
        CALLBACK_UNLOAD
    };
    /**
     * Collection of scripted User Interface server commands
     * Key is the command followed by '_' and the script URL, value is a list of player logins allowed to call it ("" for everyone).
     */
    public static Map<String, Vector<String>> uiServerCommands = Collections.synchronizedMap(new LinkedHashMap<String, Vector<String>>());
    /**
     * Content for the script Menu. Key: Script URL, Value: list of Title, message and optional Manialink id. 
     */
    protected static Hashtable<String, Vector<String>> helpContents = new Hashtable<String, Vector<String>>();

    /**
     * Constructor
     * @throws ScriptException
     */
    public NadeoApi(Object javanyx) throws ScriptException {
        super(javanyx);
    }

    /**
     * Registers a callback
     * @param name name of the callback
     * @param function script function handling the callback. It will have to accept the parameters corresponding to the callback.
     */
    public void registerCallback(String name, String function) {
        if (javanyx != null) {
            javanyx.registerCallback(name, function);
        }
    }

    /**
     * Adds to the server a challenge, specified by its relative filename.
     * @param filename Relative filename of the challenge (ex: MyChallenge.Challenge.Gbx)
     * @return true if the operation was succesful
     */
    public boolean addChallenge(String filename) {
        try {
            if (controller == null) {
                return false;
            }
            return controller.addChallenge(filename);
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(addChallenge)", ex);
            return false;
        }
    }

    /**
     * Adds specified player to (the whitelist)
     * @param login Login of the player
     * @return true if the operation is a succes
     */
    public boolean addGuest(String login) {
        try {
            if (controller == null) {
                return false;
            }
            return controller.addGuest(login);
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(addGuest)", ex);
            return false;
        }
    }

    /**
     * Bans specified player
     * @param login Login of the player
     * @return true if the operation is a succes
     */
    public boolean ban(String login) {
        try {
            if (controller == null) {
                return false;
            }
            return controller.ban(login);
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(ban)", ex);
            return false;
        }
    }

    /**
     * Cancels the current vote
     * @return true if the operation is a success
     */
    public boolean cancelVote() {
        try {
            if (controller == null) {
                return false;
            }
            return controller.cancelVote();
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(cancelVote)", ex);
            return false;
        }
    }

    /**
     * Gets information on 1 challenge
     * @param filename Relative filename of the challenge (ex: MyChallenge.Challenge.Gbx)
     * @return a JavaScript associative array containing information on the challenge
     */
    public Object getChallengeInfos(String filename) {
        String eval = null;
        try {
            if (controller == null) return undefined;

            String varName = SCRIPT_VAR_NAME + System.currentTimeMillis();
            Hashtable challengeInfos = controller.getChallengeInfo(filename);
            eval = "var " + varName + " = new Array();";
            Iterator it = challengeInfos.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next().toString();
                String val = challengeInfos.get(key).toString();
                eval += varName + "[\"" + cleanJavaScriptString(key) + "\"]=\"" + cleanJavaScriptString(val) + "\";";
            }
            javanyx.getScriptEngine().eval(eval);
            return javanyx.getScriptEngine().getBindings(ScriptContext.ENGINE_SCOPE).get(varName);
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(getChallengeInfos)\n" + eval, ex);
            return undefined;
        }
    }

    /**
     * Gets a challenge at a given position in the current challenge list 
     * @param index Position in the challenge list (0 corresponds to the first challenge)
     * @return the filename of the challenge, or undefined if no such challenge exists
     */
    public Object getChallengeAt(int index) {
        String eval = null;
        try {
            Hashtable chal = ChallengeCache.getInstance().getChallengeAt(index);
            if (chal == null) {
                return undefined;
            }
            String filename = (String) chal.get("FileName");
            filename = filename.replace('\\', '/');
            String varName = SCRIPT_VAR_NAME + System.currentTimeMillis();
            eval = "var " + varName + "=\"" + cleanJavaScriptString(filename) + "\"";
            javanyx.getScriptEngine().eval(eval);
            return javanyx.getScriptEngine().getBindings(ScriptContext.ENGINE_SCOPE).get(varName);
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script "
                    + getScriptName()
                    + "(getChallengeAt)\n"
                    + eval, ex);

            return undefined;
        }
    }

    /**
     * Get the number of challenges in the server's cache
     * @return number of challenges in the server's cache or -1 on error
     */
    public int getNbChallenges() {
        try {
            ChallengeCache cc = ChallengeCache.getInstance();
            return cc.getNbChallenges();
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(getNbChallenge)", ex);
            return -1;
        }
    }

    /**
     * Get a player ID from its login
     * @param login Login of the player
     * @return player ID, or -1 if the login was not found
     */
    public int getId(String login) {
        PlayerManager2 pm = PlayerManager2.getInstance();
        Enumeration<Player> e = pm.getPlayers();
        while (e.hasMoreElements()) {
            Player p = e.nextElement();
            if (p.getLogin().equals(login)) {
                return p.getID();
            }
        }
        return -1;
    }

    /**
     * Get Login from Player ID 
     * @param id Player ID
     * @return player login, or undefined if the ID does not correspond to any player
     */
    public Object getLogin(int id) {
        PlayerManager2 pm = PlayerManager2.getInstance();
        Enumeration<Player> e = pm.getPlayers();
        while (e.hasMoreElements()) {
            Player p = e.nextElement();
            if (p.getID() == id) {
                String eval = null;
                try {
                    String varName = SCRIPT_VAR_NAME + System.currentTimeMillis();
                    eval = "var " + varName + "=\"" + cleanJavaScriptString(p.getLogin()) + "\"";
                    javanyx.getScriptEngine().eval(eval);
                    return javanyx.getScriptEngine().getBindings(ScriptContext.ENGINE_SCOPE).get(varName);
                } catch (Exception ex) {
                    Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(getLogin)\n" + eval, ex);
                }
            }
        }
        return undefined;
    }

    /**
     * Gets a player's nickname (i.e display name), from its login
     * @param login Login of the player
     * @return player's nickname
     */
    public Object getNickname(String login) {
        String eval = null;
        try {
            PlayerManager2 pm = PlayerManager2.getInstance();
            Player player = pm.getPlayer(login);
            String nickname = player.getNickname();
            String varName = SCRIPT_VAR_NAME + System.currentTimeMillis();
            eval = "var " + varName + "=\"" + cleanJavaScriptString(nickname) + "\"";
            javanyx.getScriptEngine().eval(eval);
            return javanyx.getScriptEngine().getBindings(ScriptContext.ENGINE_SCOPE).get(varName);
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(getNickname)\n" + eval, ex);
            return undefined;
        }
    }

    /**
     * Tells if a player login corresponds to a spectator
     * @param login Login of the player
     * @return true if the player is a spectator
     */
    public boolean isSpectator(String login) {
        try {
            PlayerManager2 pm = PlayerManager2.getInstance();
            Player p = pm.getPlayer(login);
            return p.isSpectator();
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(isSpectator)", ex);
            return false;
        }
    }

    /**
     * Get a player's best time
     * @param login Login of the player
     * @return Best Time (ms)
     */
    public int getBestTime(String login) {
        try {
            PlayerManager2 pm = PlayerManager2.getInstance();
            Player p = pm.getPlayer(login);
            RankingManager rm = RankingManager.getInstance();
            Ranking r = rm.getRanking(p);
            return r.getBestTime();
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(isSpectator)", ex);
            return 0;
        }
    }

    /**
     * Get a player's best CheckPoints times
     * @param login Login of the player
     * @return List of CheckPoints times (ms)
     */
    public Object getBestCheckPoints(String login) {
        String eval = null;
        try {
            PlayerManager2 pm = PlayerManager2.getInstance();
            Player p = pm.getPlayer(login);
            RankingManager rm = RankingManager.getInstance();
            Ranking r = rm.getRanking(p);
            int[] bestCP = r.getBestCheckPoints();
            String varName = SCRIPT_VAR_NAME + System.currentTimeMillis();
            eval = "var " + varName + " = new Array();";
            for (int i = 0; i < bestCP.length; i++) {
                eval += varName + ".push(" + bestCP[i] + ");";
            }
            javanyx.getScriptEngine().eval(eval);
            return javanyx.getScriptEngine().getBindings(ScriptContext.ENGINE_SCOPE).get(varName);
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(getBestCheckPoints)\n" + eval, ex);
            return undefined;
        }
    }

    /**
     * Get a player's or a team's score
     * @param login Login of the player, or 'blue' or 'red' for a team
     * @return Player/Team score, or -1 on error
     */
    public int getScore(String login) {
        try {
            Player p = null;
            if (login.toLowerCase().equals("blue")) {
                p = RankingManager.blue;
            } else if (login.toLowerCase().equals("red")) {
                p = RankingManager.red;
            } else {
                PlayerManager2 pm = PlayerManager2.getInstance();
                p = pm.getPlayer(login);
            }
            RankingManager rm = RankingManager.getInstance();
            Ranking r = rm.getRanking(p);
            return r.getScore();
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(getScore)", ex);
            return -1;
        }
    }

    /**
     * Get a player's rank on the current challenge
     * @param login Login of the player
     * @return Player rank or -1 on error
     */
    public int getRank(String login) {
        try {
            PlayerManager2 pm = PlayerManager2.getInstance();
            Player p = pm.getPlayer(login);
            RankingManager rm = RankingManager.getInstance();
            Ranking r = rm.getRanking(p);
            return r.getRank();
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(getRank)", ex);
            return -1;
        }
    }

    /**
     * Get logins of all players in the server
     * @return a JavaScript list of logins of players in the server
     */
    public Object getPlayerLogins() throws Exception {
        String eval = null;
        try {
            String varName = SCRIPT_VAR_NAME + System.currentTimeMillis();
            eval = "var " + varName + " = new Array();";
            int i = 0;
            PlayerManager2 pm = PlayerManager2.getInstance();
            Enumeration<Player> e = pm.getPlayers();
            while (e.hasMoreElements()) {
                Player p = e.nextElement();
                eval += varName + "[\"" + i + "\"]=\"" + cleanJavaScriptString(p.getLogin()) + "\";";
                i++;
            }
            javanyx.getScriptEngine().eval(eval);
            return javanyx.getScriptEngine().getBindings(ScriptContext.ENGINE_SCOPE).get(varName);
        } catch (ScriptException ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(getLogins)\n" + eval, ex);
            return undefined;
        }
    }

    /**
     * Get number of players in the server from the player manager.
     * @return number of players in the server
     */
    public int getNbPlayers() throws Exception {
        int i = 0;
        PlayerManager2 pm = PlayerManager2.getInstance();
        Enumeration e = pm.getPlayers();
        while (e.hasMoreElements()) {
            i++;
            e.nextElement();
        }
        return i;
    }

    /**
     * Sends a chat message to the given player, or all players if no login is given
     * @param message Message to send
     * @param from Title to use
     * @param to login of the target player
     * @return true if the message is sent
     */
    public boolean chatSend(String message, String from, String to) {
        try {
            if (message == null || message.length() == 0) {
                return false;
            }
            String messages[] = message.replaceAll("\\\\n", "\n").split("\\n");
            if (from.length() != 0) {
                from = "$z[" + from + "$z] ";
            }
            if (to == null || to.length() == 0) {
                for (String msg : messages) {
                    controller.chatSendServerMessage(from + msg);
                }
            } else {
                for (String msg : messages) {
                    controller.chatSendServerMessageToLogin(from + msg, to);
                }
            }
            return true;
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(chatSend)", ex);
            return false;
        }
    }

    /**
     * Creates a new ManiaLink Window
     * @param id An ID used to identify the ManiaLink being displayed
     * @param xml The ManiaLink string to display
     * @param login Players to display the manialink to
     * @return returns true if the ML was created
     */
    public boolean addManialinkPage(String id, String xml, String login) {
        try {
            ManialinkManager2 m = ManialinkManager2.getInstance();
            return m.addManialinkPage(controller, id, javanyx.getURL().toString(), xml, login);
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(addManialinkPage [" + id + "," + login + "])", ex);
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, xml);
            return false;
        }
    }

    /**
     * Closes an opened ManiaLink Window (from addManialinkPage)
     * @param mid The ManiaLink-ID to close
     * @param login The login of the player to close the manialink
     * @return true if the ML was closed
     */
    public boolean closeManialinkPage(String mid, String login) {
        try {
            ManialinkManager2 m = ManialinkManager2.getInstance();
            return m.closeManialinkPage(controller, mid, login);
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(closeManialinkPage [" + mid + "," + login + "])", ex);
            return false;
        }
    }

    /**
     * Get current game infos
     * @return a JavaScript dictionnary describing the game infos
     */
    public Object getGameInfos() {
        String eval = null;
        try {
            GameInfos gi = TMServerManager.getInstance().getGameInfos();
            Hashtable h = gi.getTable();            
            String varName = SCRIPT_VAR_NAME + System.currentTimeMillis();
            eval = "var " + varName + " = new Array();";
            Enumeration e = h.keys();
            while (e.hasMoreElements()) {
                Object key = e.nextElement();
                Object value = h.get(key);
                eval += varName + "[\"" + cleanJavaScriptString(key.toString()) + "\"]=" + cleanJavaScriptString(value.toString()) + ";";
            }
            javanyx.getScriptEngine().eval(eval);
            return javanyx.getScriptEngine().getBindings(ScriptContext.ENGINE_SCOPE).get(varName);
        } catch (ScriptException ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(getGameInfos)\n" + eval, ex);
            return undefined;
        }
    }

    /**
     * Sets game infos
     * @param info Info to change (key)
     * @param value New value
     * @return Returns true if the game infos were set
     */
    public boolean setGameInfo(String info, Object value) {
        try {
            GameInfos g = TMServerManager.getInstance().getGameInfos();
            Hashtable h = g.getTable();
            if (h.get(info) instanceof Boolean) {
                value = new Boolean(value.toString());
            } else {
                String v = "0";
                if (value.toString().length() > 0) {
                    v = value.toString();
                }
                value = new Double(v).intValue();
            }
            h.put(info, value);
            return controller.setGameInfos(h);
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(setGameInfo)", ex);
            return false;
        }
    }

    /**
     * Get Server options
     * @return a JavaScript dictionnary describing the server options
     */
    public Object getServerOptions() {
        String eval = null;
        try {
            ServerOptions so = TMServerManager.getInstance().getServerOptions();
            Hashtable h = so.getTable();            
            String varName = SCRIPT_VAR_NAME + System.currentTimeMillis();
            eval = "var " + varName + " = new Array();";
            Enumeration e = h.keys();
            while (e.hasMoreElements()) {
                Object key = e.nextElement();
                Object value = h.get(key);
                if (value instanceof String) {
                    eval += varName + "[\"" + cleanJavaScriptString(key.toString()) + "\"]=\"" + cleanJavaScriptString(value.toString()) + "\";";
                } else {
                    eval += varName + "[\"" + cleanJavaScriptString(key.toString()) + "\"]=" + cleanJavaScriptString(value.toString()) + ";";
                }
            }
            javanyx.getScriptEngine().eval(eval);
            return javanyx.getScriptEngine().getBindings(ScriptContext.ENGINE_SCOPE).get(varName);
        } catch (ScriptException ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(getServerOptions)\n" + eval, ex);
            return undefined;
        }
    }

    /**
     * Sets server options
     * @param option Option to change (key)
     * @param value New value
     * @return Returns true if the server options were set
     */
    public boolean setServerOption(String option, Object value) {
        try {
            ServerOptions so = TMServerManager.getInstance().getServerOptions();
            Hashtable h = so.getTable();
            if (h.get(option) instanceof String) {
                value = value.toString();
            }
            if (h.get(option) instanceof Integer) {
                value = new Integer(value.toString());
            }
            if (h.get(option) instanceof Boolean) {
                value = new Boolean(value.toString());
            }
            if (h.get(option) instanceof Double) {
                value = new Double(value.toString());
            }
            h.put(option, value);
            return controller.setServerOptions(h);
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(setServerOption)", ex);
            return false;
        }
    }

    /**
     * Forces players scores. 
     * @param scores a JavaScript list containing a login followed by the corresponding score.
     * @return Returns True if successfully forced specified scores
     */
    public boolean forceScores(Object[] scores) {
        try {
            PlayerManager2 pm = PlayerManager2.getInstance();
            Vector pl = new Vector();
            Hashtable h = null;
            for (int i = 0; i < scores.length; i += 2) {
                h = new Hashtable();
                Player p = pm.getPlayer(scores[i].toString());
                h.put("PlayerId", p.getID());
                h.put("Score", Integer.parseInt(scores[i + 1].toString()));
                pl.addElement(h);
            }
            return controller.forceScores(pl);
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(forceScores)", ex);
            return false;
        }
    }

    /**
     * Gets the list of active scripted 'User Interface Server Commands' available to a player
     * @return Returns a list of commands
     */
    public Object getUIServerCommands(String login) {
        String eval = null;
        try {
            String varName = SCRIPT_VAR_NAME + System.currentTimeMillis();
            eval = "var " + varName + " = new Array();";
            // the map's own lock keeps other scripts from changing it while it is read
            synchronized (uiServerCommands) {
                Iterator<String> it = uiServerCommands.keySet().iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    String cmd = key.substring(0, key.indexOf('_'));
                    Vector vl = uiServerCommands.get(key);
                    if (vl.contains("") || vl.contains(login)) {
                        eval += varName + ".push('" + cmd + "');\n";
                    }                
                }
            }
            javanyx.getScriptEngine().eval(eval);
            return javanyx.getScriptEngine().getBindings(ScriptContext.ENGINE_SCOPE).get(varName);
        } catch (ScriptException ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(getUIServerCommands)\n" + eval, ex);
            return undefined;
        }
    }

    /**
     * Adds a scripted UI command the server will respond to
     * @param uiCmd Command to add
     * @param login Login, or an empty string for all players
     * @return Returns True
     */
    public boolean addUIServerCommand(String uiCmd, String login) {
        String script = javanyx.getURL().toString();
        if (uiServerCommands.get(uiCmd + "_" + script) == null) {
            uiServerCommands.put(uiCmd + "_" + script, new Vector());
        }
        Vector v = uiServerCommands.get(uiCmd + "_" + script);
        v.addElement(login);

        PlayerManager2 pm = PlayerManager2.getInstance();
        Enumeration<Player> e = pm.getPlayers();
        while (e.hasMoreElements()) {
            Player p = e.nextElement();
            if (login.length() != 0 && !p.getLogin().equals(login)) {
                continue;
            }
            echo("system.nyx_Close", "" + login + " ui");
        }
        return true;
    }

    /**
     * Removes a scripted UI command added with addUIServerCommand()
     * @param uiCmd Command to remove
     * @param login Login, or an empty string
     * @return Returns True
     */
    public boolean removeUIServerCommand(String uiCmd, String login) {
        String script = javanyx.getURL().toString();
        if (uiServerCommands.get(uiCmd + "_" + script) == null) {
            return true;
        } else {
            if (login.length() != 0) {
                Vector v = uiServerCommands.get(uiCmd + "_" + script);
                v.removeElement(login);
            } else {
                uiServerCommands.remove(uiCmd + "_" + script);
            }
        }
        PlayerManager2 pm = PlayerManager2.getInstance();
        Enumeration<Player> e = pm.getPlayers();
        while (e.hasMoreElements()) {
            Player p = e.nextElement();
            if (login.length() != 0 && !p.getLogin().equals(login)) {
                continue;
            }
            echo("system.nyx_Close", "" + login + " ui");
        }
        return true;
    }

    /**
     * Sets a challenge as next challenge
     * @param filename Relative filename (GameData/Challenges/*)
     * @return Returns true if the challenge was added correctly
     */
    public boolean chooseNextChallenge(String filename) {
        try {
            if (controller == null) {
                return false;
            }
            return controller.chooseNextChallenge(filename);
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(chooseNextChallenge)", ex);
            return false;
        }
    }

    /**
     * Sends an 'echo' to nadeo server. This event is reflected back by the nadeo server as an Echo callback.
     * @param sInternal 1st Argument
     * @param sPublic 2nd Argument
     * @return Returns true if successful
     */
    public boolean echo(String sInternal, String sPublic) {
        try {
            if (controller == null) {
                return false;
            }
            return controller.echo(sInternal, sPublic);
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(echo)", ex);
            return false;
        }
    }

    /**
     * Forces a player's team.
     * @param login Login of the player
     * @param team Team id
     * @return Returns true if the player team was changed
     */
    public boolean forcePlayerTeam(String login, int team) {
        try {
            if (controller == null) {
                return false;
            }
            return controller.forcePlayerTeam(login, team);
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(forcePlayerTeam)", ex);
            return false;
        }
    }

    /**
     * Forces a player's spectator status.
     * @param login Login of the player
     * @param status spectator status
     * @return Returns true if the player status was changed
     */
    public boolean forceSpectator(String login, int status) {
        try {
            if (controller == null) {
                return false;
            }
            return controller.forceSpectator(login, status);
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(forceSpectator)", ex);
            return false;
        }
    }

    /**
     * Gets a bill state
     * @param billID ID of the bill
     * @return Returns the state name of the selected bill depending on billID
     */
    public Object getBillState(int billID) {
        String eval = null;
        try {
            if (controller == null) {
                return undefined;
            }
            Hashtable h = controller.getBillState(billID);
            String value = h.get("StateName").toString();
            String varName = SCRIPT_VAR_NAME + System.currentTimeMillis();
            eval = "var " + varName + "=\"" + cleanJavaScriptString(value) + "\"";
            javanyx.getScriptEngine().eval(eval);
            return javanyx.getScriptEngine().getBindings(ScriptContext.ENGINE_SCOPE).get(varName);
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(getBillState)\n" + eval, ex);
            return undefined;
        }
    }

    /**
     * Get current challenge index
     * @return Current challenge index
     */
    public int getCurrentChallengeIndex() {
        try {
            if (controller == null) {
                return -1;
            }
            return controller.getCurrentChallengeIndex();
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(getCurrentIndex)", ex);
            return -1;
        }
    }

    /**
     * Get amount of Coppers the server owns
     * @return Server Coppers
     */
    public int getServerCoppers() {
        try {
            if (controller == null) {
                return -1;
            }
            return controller.getServerCoppers();
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(getServerCoppers)", ex);
            return -1;
        }
    }

    /**
     * Adds specified player to the Ignore list.
     * @param login Login of the player
     * @return Returns true if successful
     */
    public boolean ignore(String login) {
        try {
            if (controller == null) {
                return false;
            }
            return controller.ignore(login);
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(ignore)", ex);
            return false;
        }
    }

    /**
     * Returns the list of all ignored players, or undefined if the list cannot be picked up properly
     * @return a JavaScript list of logins (ignore list)
     */
    public Object getIgnoreList() {
        String eval = null;
        try {
            String varName = SCRIPT_VAR_NAME + System.currentTimeMillis();
            eval = "var " + varName + " = new Array();";
            int i = 0;
            Vector v = new Vector();
            try {
                for (;;) {
                    Vector vl = null;
                    int retry = 0;
                    // The list is fetched by pages of 50 entries
                    while (vl == null || vl.size() == 50) {
                        try {
                            vl = controller.getIgnoreList(50, v.size());
                            v.addAll(vl);
                        } catch (Exception x) {
                            if (retry++ > 3) {
                                throw (x);
                            }
                            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(getIgnoreList)\nCannot pick up ignore list", x);
                            if (x.getCause() != null) {
                                Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Caused by", x.getCause());
                            }
                            Thread.sleep(50);
                        }
                    }
                    break;
                }
            } catch (Exception e) {
                Logger.getLogger(NadeoApi.class.getName()).log(Level.SEVERE, "Error in script " + getScriptName() + "(getIgnoreList)\nCannot pick up ignore list", e);
                if (e.getCause() != null) {
                    Logger.getLogger(NadeoApi.class.getName()).log(Level.SEVERE, "Caused by", e.getCause());
                }
                return undefined;
            }
            Iterator it = v.iterator();
            while (it.hasNext()) {
                Hashtable h = (Hashtable) it.next();
                eval += varName + "[\"" + (i) + "\"]=\"" + cleanJavaScriptString(String.valueOf(h.get("Login"))) + "\";";
                i++;
            }
            javanyx.getScriptEngine().eval(eval);
            return javanyx.getScriptEngine().getBindings(ScriptContext.ENGINE_SCOPE).get(varName);
        } catch (ScriptException ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(getIgnoreList)\n" + eval, ex);
            return undefined;
        }
    }

    /**
     * Tells if a player is in the Ignore list
     * @param login Login of the player
     * @return True if player is currently in the Ignore list
     */
    public boolean isIgnored(String login) {
        Vector v = new Vector();
        try {
            for (;;) {
                Vector vl = null;
                int retry = 0;
                while (vl == null || vl.size() == 50) {
                    try {
                        vl = controller.getIgnoreList(50, v.size());
                        v.addAll(vl);
                    } catch (Exception x) {
                        if (retry++ > 3) {
                            throw (x);
                        }
                        Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(isIgnored)\nCannot pick up ignore list", x);
                        if (x.getCause() != null) {
                            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Caused by", x.getCause());
                        }
                        Thread.sleep(50);
                    }
                }
                break;
            }
        } catch (Exception e) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.SEVERE, "Error in script " + getScriptName() + "(isIgnored)\nCannot pick up ignore list", e);
            if (e.getCause() != null) {
                Logger.getLogger(NadeoApi.class.getName()).log(Level.SEVERE, "Caused by", e.getCause());
            }
            return false;
        }
        Iterator it = v.iterator();
        while (it.hasNext()) {
            Hashtable h = (Hashtable) it.next();
            if (login.equals("" + h.get("Login"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Inserts a challenge next in the challenge list (after current challenge)
     * @param filename relative filename of the challenge (e.g. Nations/CarSport/Downhill/raplage.gbx)
     * @return true if the challenge was added correctly
     */
    public boolean insertChallenge(String filename) {
        try {
            if (controller == null) {
                return false;
            }
            return controller.insertChallenge(filename);
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(insertChallenge)", ex);
            return false;
        }
    }

    /**
     * Kicks the specified player
     * @param login Login of the player
     * @return true if the operation was successful
     */
    public boolean kick(String login) {
        try {
            if (controller == null) {
                return false;
            }
            return controller.kick(login);
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(kick)", ex);
            return false;
        }
    }

    /**
     * Triggers to the next challenge
     * @return true if the operation was succesful
     */
    public boolean nextChallenge() {
        try {
            if (controller == null) {
                return false;
            }
            return controller.nextChallenge();
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(nextChallenge)", ex);
            return false;
        }
    }

    /**
     * Pays from server account to specified login
     * @param login Destination login
     * @param amount Amount of Coppers to pay
     * @param reason Pay message
     * @return the BillId, or -1 on error
     */
    public int pay(String login, int amount, String reason) {
        try {
            if (controller == null) {
                return -1;
            }
            return controller.pay(login, amount, reason);
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(pay)", ex);
            return -1;
        }
    }

    /**
     * Removes a challenge from the challenge list
     * @param filename relative filename of the challenge (e.g. Nations/CarSport/Downhill/raplage.gbx)
     * @return true if the challenge was removed correctly
     */
    public boolean removeChallenge(String filename) {
        try {
            if (controller == null) {
                return false;
            }
            return controller.removeChallenge(filename);
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(removeChallenge)", ex);
            return false;
        }
    }

    /**
     * Removes specified player from the Guest list (Whitelist)
     * @param login Login of the player
     * @return Returns true if the operation was successful
     */
    public boolean removeGuest(String login) {
        try {
            if (controller == null) {
                return false;
            }
            return controller.removeGuest(login);
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(removeGuest)", ex);
            return false;
        }
    }

    /**
     * Restarts the current challenge
     * @return true if the operation was succesful
     */
    public boolean restartChallenge() {
        try {
            if (controller == null) {
                return false;
            }
            return controller.challengeRestart();
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(restartChallenge)", ex);
            return false;
        }
    }

    /**
     * Emits a bill from specified loginFrom to specified loginTo
     * @param loginFrom Emitter login
     * @param amount Amount of Coppers to pay
     * @param message Pay message
     * @param loginTo Target login
     * @return the BillId, or -1 on error
     */
    public int sendBill(String loginFrom, int amount, String message, String loginTo) {
        try {
            if (controller == null) {
                return -1;
            }
            return controller.sendBill(loginFrom, amount, message, loginTo);
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(sendBill)", ex);
            return -1;
        }
    }

    /**
     * Sends a notice to all players, or a specific player if a login is given
     * @param message Message to send
     * @param from Sender of the notice
     * @param to Login of the player to send the notice to (or null)
     * @return true if the operation was succesful
     */
    public boolean sendNotice(String message, String from, String to) {
        try {
            if (controller == null) {
                return false;
            }

            if (to == null || to.length() == 0) {
                return controller.sendNotice(message, from);
            } else {
                return controller.sendNoticeToLogin(to, message, from);
            }
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(sendNotice)", ex);
            return false;
        }
    }

    /**
     * Starts a Server, on LAN if login or password is empty
     * @param login Login to connect on Nadeo's master
     * @param password Password to connect on Master Server
     * @return true if the server was successfully launched
     */
    public boolean startServer(String login, String password) {
        try {
            Hashtable h = new Hashtable();
            h.put("Login", login);
            h.put("Password", password);
            if (login.length() == 0 || password.length() == 0) {
                return controller.startServerLan();
            } else {
                return controller.startServerInternet(h);
            }
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(startServer)", ex);
            return false;
        }
    }

    /**
     * Shutdown the server
     * @return true if the operation was succesful
     */
    public boolean stopServer() {
        try {
            if (controller == null) {
                return false;
            }
            return controller.stopServer();
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(stopServer)", ex);
            return false;
        }
    }

    /**
     * Removes specified player from the ignore list
     * @param login Login of the player
     * @return Returns true if successful
     */
    public boolean unIgnore(String login) {
        try {
            if (controller == null) {
                return false;
            }
            return controller.unIgnore(login);
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(unIgnore)", ex);
            return false;
        }
    }

    /**
     * Add content to the menu's help tab
     * Note that the script will be uniquely identified by its URL, this means that several scripts can have the same name while being added to the help tab
     * @param title the title of your help entry
     * @param message the message to display
     * @param manialink the ID for a manialink opened within the help tab, to display more information
     * @throws java.lang.Exception
     * @return always true
     */
    public boolean addHelpContent(String title, String message, String manialink) throws Exception {
        return addContent(javanyx.getURL().toString(), title, message, manialink);
    }

    private static boolean addContent(String script, String title, String message, String manialink) {
        Vector buffer = new Vector();
        buffer.addElement(title);
        buffer.addElement(message);
        buffer.addElement(manialink);
        helpContents.put(script, buffer);
        return true;
    }

    /**
     * Removes a script from the help tab. Will also remove the scripted UI server commands of the script and refresh the menu.
     * @param script the script URL
     */
    public static void removeContent(String script) {
        helpContents.remove(script);
        // the map's own lock keeps other scripts from changing it while it is read
        synchronized (uiServerCommands) {
            Iterator<String> it = uiServerCommands.keySet().iterator();
            while (it.hasNext()) {
                String k = it.next();
                String s = k.substring(k.indexOf('_') + 1);
                if (s.equals(script)) {
                    it.remove();
                }
            }
        }
        TMServerManager tmsm = TMServerManager.getInstance();
        tmsm.invokeFunction("ManialinkPageAnswer", "", "onyx_menu", 1000);
    }

    /**
     * Get Help Contents
     * @return Returns a list of Contents
     */
    public Object getHelpContents() {
        String eval = null;
        try {
            synchronized (helpContents) {
                String varName = SCRIPT_VAR_NAME + System.currentTimeMillis();
                eval = "var " + varName + " = new Array();\n";
                eval += "var " + varName + "_tmp;\n";
                Enumeration<String> e = helpContents.keys();
                while (e.hasMoreElements()) {
                    String key = e.nextElement();
                    // Value contains a Vector containing Title, Message and Manialink        
                    Vector value = helpContents.get(key);
                    eval += varName + "_tmp = new Array();\n";
                    eval += varName + "_tmp['Title']='" + cleanJavaScriptString(value.elementAt(0).toString()) + "';\n";
                    eval += varName + "_tmp['Message']='" + cleanJavaScriptString(value.elementAt(1).toString()) + "';\n";
                    eval += varName + "_tmp['Manialink']='" + (value.elementAt(2).toString().length() > 0 ? value.elementAt(2) : "") + "';\n";
                    eval += varName + ".push(" + varName + "_tmp);";
                }
                javanyx.getScriptEngine().eval(eval);
                return javanyx.getScriptEngine().getBindings(ScriptContext.ENGINE_SCOPE).get(varName);
            }
        } catch (ScriptException ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(getUIServerCommands)\n" + eval, ex);
            return undefined;
        }
    }

    /**
     * Get Player Infos
     * @param login login of the player
     * @return a JavaScript dictionnary of data, or undefined on error
     */
    public Object getPlayerInfos(String login) {
        String eval = null;
        try {
            String varName = SCRIPT_VAR_NAME + System.currentTimeMillis();
            eval = "var " + varName + " = new Array();";
            eval += varName + "[\"Login\"]=\"" + cleanJavaScriptString(String.valueOf(login)) + "\";";


            try {                
                PlayerManager2 pm = PlayerManager2.getInstance();
                Player pl = pm.getPlayer(login);

                eval += varName + "[\"NickName\"]=\"" + cleanJavaScriptString(pl.getNickname()) + "\";";
                eval += varName + "[\"PlayerId\"]=" + pl.getID() + ";";
                eval += varName + "[\"TeamId\"]=" + pl.getTeamID() + ";";
                eval += varName + "[\"IsSpectator\"]=" + pl.isSpectator() + ";";

            } catch (Exception e) {
                Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(getPlayerInfos)\n" + eval, e);
            }

            try {
                Hashtable h = controller.getPlayerInfo(login, 1);
                eval += varName + "[\"SpectatorStatus\"]=" + h.get("SpectatorStatus") + ";";
                eval += varName + "[\"Flags\"]=" + h.get("Flags") + ";";
            } catch (NadeoCommException nce) {
                Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(getPlayerInfos0)\n" + eval, nce);
            }

            try {
                Hashtable h = controller.getDetailedPlayerInfo(login);

                // Ladder
                Hashtable h_LadderStats = (Hashtable) h.get("LadderStats");
                Vector v_PlayerRankings = (Vector) h_LadderStats.get("PlayerRankings");
                Hashtable h_PlayerRankings = (Hashtable) v_PlayerRankings.elementAt(0);
                eval += varName + "[\"LadderRanking\"]=" + h_PlayerRankings.get("Ranking") + ";";
                eval += varName + "[\"Ranking\"]=" + h_PlayerRankings.get("Ranking") + ";";

                h.remove("LadderStats");

                // Avatar
                Hashtable h_Avatar = (Hashtable) h.get("Avatar");
                h.remove("Avatar");

                // Skins
                h.remove("Skins");

                // Remaining detailed infos
                Enumeration e = h.keys();
                while (e.hasMoreElements()) {
                    Object key = e.nextElement();
                    Object value = h.get(key);
                    if (value instanceof Integer || value instanceof Long || value instanceof Boolean || value instanceof Double || value instanceof Byte) {
                        eval += varName + "[\"" + cleanJavaScriptString(key.toString()) + "\"]=" + cleanJavaScriptString(value.toString()) + ";";
                    } else {
                        eval += varName + "[\"" + cleanJavaScriptString(key.toString()) + "\"]=\"" + cleanJavaScriptString(value.toString()) + "\";";
                    }
                }

                // Ladder stats
                e = h_LadderStats.keys();
                while (e.hasMoreElements()) {
                    Object key = e.nextElement();
                    Object value = h_LadderStats.get(key);
                    if (value == null) {
                        continue;
                    }
                    if (value instanceof Integer || value instanceof Long || value instanceof Boolean || value instanceof Double || value instanceof Byte) {
                        eval += varName + "[\"" + cleanJavaScriptString(key.toString()) + "\"]=" + cleanJavaScriptString(value.toString()) + ";";
                    } else {
                        eval += varName + "[\"" + cleanJavaScriptString(key.toString()) + "\"]=\"" + cleanJavaScriptString(value.toString()) + "\";";
                    }
                }

                eval += varName + "[\"Avatar\"]=\"" + cleanJavaScriptString(String.valueOf(h_Avatar.get("FileName"))) + "\";";

                javanyx.getScriptEngine().eval(eval);
                return javanyx.getScriptEngine().getBindings(ScriptContext.ENGINE_SCOPE).get(varName);
            } catch (NadeoCommException nce) {
                Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(getPlayerInfos1)\n" + eval, nce);
            }
        } catch (ScriptException ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(getPlayerInfos2)\n" + eval, ex);
        } catch (Throwable t) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(getPlayerInfosThrow)", t);
        }
        return undefined;
    }

    /**
     * Downloads a file to the GameData directory
     * @param strUrl File to download
     * @param filename relative target file path
     * @return true for a sucess
     */
    public boolean downloadFile(String strUrl, String filename) {
        boolean res = false;
        BufferedInputStream input = null;
        FileOutputStream output = null;
        try {
            URL url = new URL(strUrl);
            input = new BufferedInputStream(url.openStream());
            String basepath = controller.gameDataDirectory() + "/";
            File result = new File(basepath + File.separator + filename);
            File dirResult = result.getParentFile();
            dirResult.mkdirs();
            output = new FileOutputStream(result);
            int c;
            while ((c = input.read()) != -1) {
                output.write(c);
            }
            res = true;
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(downloadFile)", ex);
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (Exception e) {
            }
            try {
                if (output != null) {
                    output.close();
                }
            } catch (Exception e) {
            }
        }
        return res;
    }

    private boolean deleteDirectory(File path) {
        if (path.exists()) {
            File[] files = path.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }
        return (path.delete());
    }

    /**
     * Deletes a file (or directory) from the GameData directory
     * @param filename relative target file (or directory) path
     * @return true for a sucess
     */
    public boolean deleteFile(String filename) {
        try {
            String basepath = controller.gameDataDirectory() + "/";
            File result = new File(basepath + File.separator + filename);
            if (result.isDirectory()) {
                return deleteDirectory(result);
            }
            return result.delete();
        } catch (NadeoCommException ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(deleteFile)", ex);
            return false;
        }
    }

    /**
     * Converts a time value in milliseconds to a string
     * @param value time in milliseconds. Values falling in the years 1969 or 1970 are formatted as a race time (mm:ss:SS), -1 gives "00:00:00", other values as a date (dd/MM/yyyy HH:mm:ss)
     * @return a string with the formatted date/time value
     */
    public Object formatTime(Object value) {
        String evalstr = null;
        try {
            long time = new Double(value.toString()).longValue();
            SimpleDateFormat dateFmt = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            Date date = new Date(time);
            String result = null;
            if (date.getYear() == 70 || date.getYear() == 69) {
                if (time == -1) {
                    return "00:00:00";
                }
                dateFmt = new SimpleDateFormat("mm:ss:SSS");
                // A race time is a duration: read in UTC, a zone off the whole hour shifts no minutes
                dateFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
                String res = dateFmt.format(date);
                // Milliseconds have a decimal too much, so we will truncate it 
                result = res.substring(0, res.length() - 1);
            } else {
                result = dateFmt.format(date);
            }
            String varName = SCRIPT_VAR_NAME + System.currentTimeMillis();
            evalstr = "var " + varName + "=\"" + cleanJavaScriptString(result) + "\"";
            javanyx.getScriptEngine().eval(evalstr);
            return javanyx.getScriptEngine().getBindings(ScriptContext.ENGINE_SCOPE).get(varName);
        } catch (ScriptException ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(formatTime)\n" + evalstr, ex);
            return undefined;
        }
    }

    /**
     * Adds a script to the server
     * @param strUrl a URL to a filename (e.g. http://domain/directory/file.js)
     * @return return true if the script was added, false if the URL is malformed
     */
    public boolean addScript(String strUrl) {
        try {
            TMServerManager tmsm = TMServerManager.getInstance();

            URL url = new URL(strUrl);
            tmsm.addScript(url);
            return true;
        } catch (MalformedURLException ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(addScript)", ex);
            return false;
        }
    }

    /**
     * Removes a script from the server
     * @param strUrl a URL to a filename (e.g. http://domain/directory/file.js)
     * @return return true if the script was removed, false if the URL is malformed
     */
    public boolean removeScript(String strUrl) {
        try {
            TMServerManager tmsm = TMServerManager.getInstance();

            URL url = new URL(strUrl);
            tmsm.removeScript(url);
            return true;
        } catch (MalformedURLException ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(removeScript)", ex);
            return false;
        }
    }

    /**
     * Get list of scripts which are loaded in the server
     * @return Returns a list of loaded script, in order
     */
    public Object getScripts() {
        String eval = null;
        try {
            String varName = SCRIPT_VAR_NAME + System.currentTimeMillis();
            TMServerManager tmsm = TMServerManager.getInstance();

            eval = "var " + varName + " = new Array();";
            int i = 0;
            Iterator<JavaNyx> it = tmsm.scriptIterator();
            while (it.hasNext()) {
                JavaNyx jn = it.next();
                eval += varName + "[\"" + (i) + "\"]=\"" + cleanJavaScriptString(jn.getURL().toString()) + "\";";
                i++;
            }
            javanyx.getScriptEngine().eval(eval);
            return javanyx.getScriptEngine().getBindings(ScriptContext.ENGINE_SCOPE).get(varName);
        } catch (ScriptException ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(getScripts)\n" + eval, ex);
            return undefined;
        }
    }

    /**
     * Forces the end of the current round (not available in game mode 1)
     * @return Returns true if successful
     */
    public boolean forceEndRound() {
        GameInfos gi = TMServerManager.getInstance().getGameInfos();
        int gameMode = -1;
        try {
            gameMode = Integer.parseInt("" + gi.getInfo("GameMode"));
        } catch (Exception e) {
        }
        try {
            if (gameMode == 1 || controller == null) {
                return false;
            }
            return controller.forceEndRound();
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(forceEndRound)", ex);
            return false;
        }
    }

    /**
     * Load a match settings list
     * @param filename filename of the match settings
     * @return Number of maps in the playlist (or 0 on error)
     */
    public int loadMatchSettings(String filename) {
        try {
            if (controller == null) {
                return 0;
            }
            return controller.loadMatchSettings(filename);
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(loadMatchSettings)", ex);
            return 0;
        }
    }

    /**
     * Append (at the end of the current map list) a match settings list
     * @param filename filename of the match settings
     * @return the number of maps appended, 0 on error
     */
    public int appendPlaylistFromMatchSettings(String filename) {
        try {
            if (controller == null) {
                return 0;
            }
            return controller.appendPlaylistFromMatchSettings(filename);
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(appendPlaylistFromMatchSettings)", ex);
            return 0;
        }
    }

    /**
     * Save the current maplist as a Matchsettings file
     * @param filename filename of the match settings
     * @return numbers of maps in the challenge list (or 0 on error)
     */
    public int saveMatchSettings(String filename) {
        try {
            if (controller == null) {
                return 0;
            }
            return controller.saveMatchSettings(filename);
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(saveMatchSettings)", ex);
            return 0;
        }
    }

    /**
     * Insert (after the current map) a match settings list
     * @param filename filename of the match settings
     * @return numbers of maps inserted (0 on error)
     */
    public int insertPlaylistFromMatchSettings(String filename) {
        try {
            if (controller == null) {
                return 0;
            }
            return controller.insertPlaylistFromMatchSettings(filename);
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(insertPlaylistFromMatchSettings)", ex);
            return 0;
        }
    }

    /**
     *  Get Server Info. This method combines the system info, the version and the status of the server, plus configuration and version infos
     * @return a JavaScript dictionnary containing server infos
     */
    public Object getSystemInfos() {
        Hashtable h = null;
        try {
            if (controller != null) {
                h = controller.getSystemInfo();
            }
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(getSystemInfos)", ex);
        }
        if (h == null) {
            h = new Hashtable();
        }
        TMServerManager tmsm = TMServerManager.getInstance();
        Config config = tmsm.getConfig();

        // Add the server password
        String p[] = config.getMasterServerInfos();
        h.put("ServerPassword", p[1]);
        h.put("XmlRpcPort", config.getSystemConfig("xmlrpc_port"));

        // Get the nadeo server version infos
        if (controller != null) {
            try {
                Hashtable tmp = controller.getVersion();
                Iterator it = tmp.keySet().iterator();
                while (it.hasNext()) {
                    String key = it.next().toString();
                    Object value = tmp.get(key);
                    if (value == null) {
                        continue;
                    }
                    h.put("NadeoServer" + key, value);
                }
            } catch (Exception ex) {
                Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(getSystemInfos NadeoServerVersion)", ex);
            }
        }

        // Get the nadeo server status
        if (controller != null) {
            try {
                Hashtable tmp = controller.getStatus();
                int code = (Integer) tmp.get("Code");
                String name = tmp.get("Name").toString();
                h.put("NadeoServerStatusCode", code);
                h.put("NadeoServerStatus", name);
            } catch (NadeoCommException nce) {
                Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(getSystemInfos), could not load the properties", nce);
            }
        }

        // Add the onyx version
        Properties properties = new Properties();
        try (InputStream onyxProperties = NadeoApi.class.getClassLoader().getResourceAsStream("onyx.properties")) {
            properties.load(onyxProperties);
            String onyxVersion = properties.getProperty("onyx.version");
            h.put("OnyxVersion", onyxVersion);
            h.put("TMNyxServerVersion", tmsm.getModuleVersion());
        } catch (IOException ioe) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(getSystemInfos), could not load the properties", ioe);
        }

        // Send the result
        String eval = null;
        try {
            String varName = SCRIPT_VAR_NAME + System.currentTimeMillis();
            eval = "var " + varName + " = new Array();\n";
            Iterator it = h.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next().toString();
                Object value = h.get(key);
                if (value == null) {
                    continue;
                }
                eval += varName + "[\"" + cleanJavaScriptString(key) + "\"]=\"" + cleanJavaScriptString(value.toString()) + "\";\n";
            }
            javanyx.getScriptEngine().eval(eval);
            return javanyx.getScriptEngine().getBindings(ScriptContext.ENGINE_SCOPE).get(varName);
        } catch (ScriptException ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(getSystemInfos)\n" + eval, ex);
            return undefined;
        }
    }

    /**
     * Removes the '$' formatting codes in a string (such as '$w$t00f$06d$fff')
     * @param str The string to clean
     * @return an object containing the cleaned string
     */
    public Object stripNadeoCode(String str) {
        String eval = null;
        try {
            String newStr = "";
            int i = 0;
            char c = '\0';
            while (i < str.length()) {
                c = str.charAt(i);
                if (c == '$') {
                    // Formatting code; a '$' at the end has none
                    c = (i + 1 < str.length()) ? str.charAt(i + 1) : '\0';
                    if (c == '0' || c == '1' || c == '2' || c == '3' || c == '4' || c == '5' || c == '6' || c == '7' || c == '8' || c == '9'
                            || c == 'a' || c == 'b' || c == 'c' || c == 'd' || c == 'e' || c == 'f'
                            || c == 'A' || c == 'B' || c == 'C' || c == 'D' || c == 'E' || c == 'F') {
                        // Skip the color code
                        i += 3;
                    } else if (c == 'l' || c == 'L' || c == 'h' || c == 'H') {
                        // Skip until next ']' (to strip links)
                        int j = str.substring(i).indexOf("]");
                        if (j > -1) {
                            i += j;
                        } else {
                            i++;
                        }
                    } else if (c == '$') {
                        // Escaped dollar sign
                        newStr += "$";
                        i++;
                    } else {
                        i++;
                    }
                } else {
                    newStr += c;
                }
                i++;
            }
            String varName = SCRIPT_VAR_NAME + System.currentTimeMillis();
            eval = "var " + varName + "=\"" + cleanJavaScriptString(newStr) + "\"";
            javanyx.getScriptEngine().eval(eval);
            return javanyx.getScriptEngine().getBindings(ScriptContext.ENGINE_SCOPE).get(varName);
        } catch (ScriptException ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(stripNadeoCode)\n" + eval, ex);
            return undefined;
        }
    }

    /**
     * Get network statistics of the server.
     * @return Returns a table containing with all network statistics
     */
    public Object getNetworkStats() {
        String eval = null;
        try {
            String varName = SCRIPT_VAR_NAME + System.currentTimeMillis();
            Hashtable tmpStats = controller.getNetworkStats();
            eval = "var " + varName + " = new Array();";
            Iterator it = tmpStats.keySet().iterator();
            while (it.hasNext()) {
                Object key = it.next();
                if (tmpStats.get(key) instanceof String) {
                    eval += varName + "[\"" + key + "\"]=\"" + cleanJavaScriptString(tmpStats.get(key).toString()) + "\";";
                } else if (tmpStats.get(key) instanceof Vector) {
                    eval += varName + "[\"" + key + "\"]=  new Array();";
                    Vector v = (Vector) tmpStats.get(key);
                    for (int i = 0; i < v.size(); i++) {
                        if (v.elementAt(i) instanceof Hashtable) {
                            Hashtable h = (Hashtable) v.elementAt(i);
                            eval += "var " + varName + "_" + i + " = new Array();";
                            Iterator it2 = h.keySet().iterator();
                            while (it2.hasNext()) {
                                Object key2 = it2.next();
                                Object value2 = h.get(key2);
                                if (value2 instanceof String) {
                                    eval += varName + "_" + i + "[\"" + key2 + "\"] =\"" + cleanJavaScriptString(value2.toString()) + "\";";
                                } else {
                                    eval += varName + "_" + i + "[\"" + key2 + "\"]=" + value2 + ";";
                                }
                            }
                            eval += varName + "[\"" + key + "\"].push(" + varName + "_" + i + ");";
                        }
                    }
                } else {
                    eval += varName + "[\"" + key + "\"]=" + tmpStats.get(key) + ";";
                }
            }
            javanyx.getScriptEngine().eval(eval);
            return javanyx.getScriptEngine().getBindings(ScriptContext.ENGINE_SCOPE).get(varName);
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(getNetworkStats)\n" + eval, ex);
            return undefined;
        }
    }

    /**
     * Enables or not the manual handling of the chat messages.
     * @param enable Enables or not the manual handling of the chat messages.
     * @return Returns true if successfull.
     */
    public boolean chatEnableManualRouting(boolean enable) {
        try {
            if (controller == null) {
                return false;
            }
            return controller.chatEnableManualRouting(enable);
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(chatEnableManualRouting)", ex);
            return false;
        }
    }

    /**
     * Forwards a chat message to a specific login.
     * @param message Chat message
     * @param author Author
     * @param login Login
     * @return Returns true if successfull.
     */
    public boolean chatForwardToLogin(String message, String author, String login) {
        try {
            if (controller == null) {
                return false;
            }
            return controller.chatForwardToLogin(message, author, login);
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(chatForwardToLogin)", ex);
            return false;
        }
    }
    
    /**
     * Sends tunnel data to a specific login.
     * @param login Login
     * @param data data
     * @return Returns true if successfull.
     */
    public boolean tunnelSendDataToLogin(String login, String data) {
        try {
            if (controller == null) return false;
            return controller.tunnelSendDataToLogin(login, data.getBytes());
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(tunnelSendDataToLogin)", ex);
            return false;
        }
    }

    /**
     * Enables or not replays auto save.
     * @param enable Enables or not.
     * @return Returns true if successfull.
     */
    public boolean autoSaveReplays(boolean enable) {
        try {
            if (controller == null) {
                return false;
            }
            return controller.autoSaveReplays(enable);
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(autoSaveReplays)", ex);
            return false;
        }
    }

    /**
     * Enables or not validation replays auto save.
     * @param enable Enables or not.
     * @return Returns true if successfull.
     */
    public boolean autoSaveValidationReplays(boolean enable) {
        try {
            if (controller == null) {
                return false;
            }
            return controller.autoSaveValidationReplays(enable);
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(autoSaveValidationReplays)", ex);
            return false;
        }
    }

    /**
     * Returns true if auto save replays is enabled.
     * @return Returns true if auto save replays is enabled.
     */
    public boolean isAutoSaveReplaysEnabled() {
        try {
            if (controller == null) {
                return false;
            }
            return controller.isAutoSaveReplaysEnabled();
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(isAutoSaveReplaysEnabled)", ex);
            return false;
        }
    }

    /**
     * Returns true if auto save validation replays is enabled.
     * @return Returns true if auto save validation replays is enabled.
     */
    public boolean isAutoSaveValidationReplaysEnabled() {
        try {
            if (controller == null) {
                return false;
            }
            return controller.isAutoSaveValidationReplaysEnabled();
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(isAutoSaveValidationReplaysEnabled)", ex);
            return false;
        }
    }

    /**
     * Saves the current replay.
     * @param filename Filename to save as.
     * @return Returns true if successfull.
     */
    public boolean saveCurrentReplay(String filename) {
        try {
            if (controller == null) {
                return false;
            }
            return controller.saveCurrentReplay(filename);
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(saveCurrentReplay)", ex);
            return false;
        }
    }

    /**
     * Saves best ghosts replay.
     * @param login Login of the player
     * @param filename Filename to save as.
     * @return Returns true if successfull.
     */
    public boolean saveBestGhostsReplay(String login, String filename) {
        try {
            if (controller == null) {
                return false;
            }
            return controller.saveBestGhostsReplay(login, filename);
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(saveBestGhostsReplay)", ex);
            return false;
        }
    }

    /**
     * Sets the current server pack mask.
     * @param envOrGame the pack mask to set.
     * @return Returns true if successfull.
     */
    public boolean setServerPackMask(String envOrGame) {
        try {
            if (controller == null) {
                return false;
            }
            return controller.setServerPackMask(envOrGame);
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(setServerPackMask)", ex);
            return false;
        }
    }

    /**
     * Gets the current server pack mask.
     * @return Returns the current server pack mask.
     */
    public Object getServerPackMask() {
        String eval = null;
        try {
            if (controller == null) {
                return undefined;
            }
            String value = controller.getServerPackMask();
            String varName = SCRIPT_VAR_NAME + System.currentTimeMillis();
            eval = "var " + varName + "=\"" + cleanJavaScriptString(value) + "\"";
            javanyx.getScriptEngine().eval(eval);
            return javanyx.getScriptEngine().getBindings(ScriptContext.ENGINE_SCOPE).get(varName);
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(getServerPackMask)\n" + eval, ex);
        }
        return undefined;
    }

    /**
     * Enables or disables warm up phase (with parameter "activate")
     * @param activate Boolean value, enables / disables warm-up
     * @return Returns true if successful
     */
    public boolean setWarmUp(boolean activate) {
        try {
            if (controller == null) {
                return false;
            }
            return controller.setWarmUp(activate);
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(setWarmUp)", ex);
            return false;
        }
    }

    /**
     * Show the warm up status
     * @return Returns true on warm up phase
     */
    public boolean getWarmUp() {
        try {
            if (controller == null) {
                return false;
            }
            return controller.getWarmUp();
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(getWarmUp)", ex);
            return false;
        }
    }

    /**
     * Sets custom points for the rounds.
     * @param points an array of integers corresponding to the points given for the 1st, 2nd place, etc.
     * @return Returns true if the points were set
     */
    public boolean setRoundCustomPoints(Object points) {
        try {
            Bindings p = javanyx.getScriptEngine().getBindings(ScriptContext.ENGINE_SCOPE);
            String name = "table" + System.currentTimeMillis();
            String values = "values" + System.currentTimeMillis();
            p.put(name, points);
            String eval = "var " + values + " = '';for(var i=0;i<" + name + ".length;i++) { " + values + " += " + name + "[i]+'|&^&|';}";
            javanyx.getScriptEngine().eval(eval);
            String value = javanyx.getScriptEngine().getBindings(ScriptContext.ENGINE_SCOPE).get(values).toString();
            if (value.endsWith("|&^&|")) {
                value = value.substring(0, value.length() - 5);
            }
            String[] tableString = value.split("\\|&\\^&\\|");
            Vector newPoints = new Vector();
            for (String s : tableString) {
                int pt = Integer.parseInt(s);
                newPoints.add(pt);
            }
            if (controller == null) {
                return false;
            }
            return controller.setRoundCustomPoints(newPoints);
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(setRoundCustomPoints)", ex);
            return false;
        }
    }

    /**
     * Forces mods to use for playing
     * @param override Boolean value, enables / disables override
     * @param urlByEnv a dictionnary describing the mods to use. Key will be the environment name, and value the URL to the .zip file, ex:
     * urlByEnv['Race'] = 'http://mods.example/race.zip'
     * urlByEnv['SplitScreen'] = 'http://mods.example/splitscreen.zip'
     * @return Returns true if the override were set
     */
    public boolean setForcedMods(boolean override, Object urlByEnv) {
        try {
            Bindings p = javanyx.getScriptEngine().getBindings(ScriptContext.ENGINE_SCOPE);
            String name = "table" + System.currentTimeMillis();
            String keys = "keys" + System.currentTimeMillis();
            String values = "values" + System.currentTimeMillis();
            String temp = "temp" + System.currentTimeMillis();
            p.put(name, urlByEnv);
            String eval = "var " + keys + " = '';\n";
            eval += "var " + values + " = '';\n";
            eval += "for(var " + temp + " in " + name + ") { \n";
            eval += keys + " += " + temp + "+'|&^&|';\n";
            eval += values + " += " + name + "[" + temp + "]+'|&^&|';\n";
            eval += "}\n";
            javanyx.getScriptEngine().eval(eval);

            // Keys
            String key = javanyx.getScriptEngine().getBindings(ScriptContext.ENGINE_SCOPE).get(keys).toString();
            if (key.endsWith("|&^&|")) {
                key = key.substring(0, key.length() - 5);
            }

            // Values
            String value = javanyx.getScriptEngine().getBindings(ScriptContext.ENGINE_SCOPE).get(values).toString();
            if (value.endsWith("|&^&|")) {
                value = value.substring(0, value.length() - 5);
            }

            String[] keyStringArray = key.split("\\|&\\^&\\|");
            String[] valueStringArray = value.split("\\|&\\^&\\|");

            Vector forcedMods = new Vector();
            for (int i = 0; i < keyStringArray.length; i++) {
                Hashtable h = new Hashtable();
                h.put("Env", keyStringArray[i]);
                h.put("Url", valueStringArray[i]);
                forcedMods.addElement(h);
            }

            if (controller == null) {
                return false;
            }
            return controller.setForcedMods(override, forcedMods);
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(setForcedMods)", ex);
            return false;
        }
    }

    /**
     * Get Mods currently forced.
     * @return a JavaScript dictionnary of data
     */
    public Object getForcedMods() {
        String eval = null;
        try {
            Hashtable h = new Hashtable();
            if (controller != null) {
                h = controller.getForcedMods();
            }

            String varName = SCRIPT_VAR_NAME + System.currentTimeMillis();
            eval = "var " + varName + " = new Array();";
            Iterator it = h.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next().toString();
                String val = h.get(key).toString();
                eval += varName + "[\"" + cleanJavaScriptString(key) + "\"]=\"" + cleanJavaScriptString(val) + "\";";
            }
            javanyx.getScriptEngine().eval(eval);
            return javanyx.getScriptEngine().getBindings(ScriptContext.ENGINE_SCOPE).get(varName);

        } catch (Exception ex) {
            Logger.getLogger(UtilsApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(getForcedMods)\n" + eval, ex);
            return undefined;
        }
    }

    /**
     * Forces music to use for playing.
     * @param override Boolean value, enables / disables override
     * @param urlOrFileName URL or filename of the music file
     * @return Returns true if the override were set
     */
    public boolean setForcedMusic(boolean override, String urlOrFileName) {
        try {
            if (controller == null) {
                return false;
            }
            return controller.setForcedMusic(override, urlOrFileName);
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(setForcedMusic)", ex);
            return false;
        }
    }

    /**
     * Get Music currently forced.
     * @return a JavaScript dictionary of Music set
     */
    public Object getForcedMusic() {
        String eval = null;
        try {
            Hashtable h = new Hashtable();
            if (controller != null) {
                h = controller.getForcedMusic();
            }

            String varName = SCRIPT_VAR_NAME + System.currentTimeMillis();
            eval = "var " + varName + " = new Array();";
            Iterator it = h.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next().toString();
                String val = h.get(key).toString();
                eval += varName + "[\"" + cleanJavaScriptString(key) + "\"]=\"" + cleanJavaScriptString(val) + "\";";
            }
            javanyx.getScriptEngine().eval(eval);
            return javanyx.getScriptEngine().getBindings(ScriptContext.ENGINE_SCOPE).get(varName);
        } catch (Exception ex) {
            Logger.getLogger(UtilsApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(getForcedMods)\n" + eval, ex);
            return undefined;
        }
    }

    /**
     * Forces skins to use for playing.
     * @param skins an array of structures in which each array entry corresponds to a skin to force and is composed of a structure with the following fields, for instance:
     * var skin1 = new Array();
     * skin1['Orig']=0;
     * skin1['Name']='Tech';
     * skin1['Checksum']='123456789';
     * skin1['Url']='http://skins.example/skin.zip';
     * @return Returns true if the override were set
     */
    public boolean setForcedSkins(Object skins) {
        try {
            Bindings p = javanyx.getScriptEngine().getBindings(ScriptContext.ENGINE_SCOPE);
            String name = "array" + System.currentTimeMillis(); // Javascript argument    
            String temp = "temp" + System.currentTimeMillis();
            String orig = "orig" + System.currentTimeMillis();
            String nameV = "values" + System.currentTimeMillis();
            String checksum = "checksum" + System.currentTimeMillis();
            String url = "url" + System.currentTimeMillis();
            p.put(name, skins);
            String eval = "var " + temp + " = '';\n";
            eval += "var " + orig + " = '';\n";
            eval += "var " + nameV + " = '';\n";
            eval += "var " + checksum + " = '';\n";
            eval += "var " + url + " = '';\n";
            eval += "for(i=0;i<" + name + ".length;i++){\n";
            eval += temp + "=" + name + "[i]\n";
            eval += orig + " += " + temp + "['Orig']+'|&^&|';\n";
            eval += nameV + " += " + temp + "['Name']+'|&^&|';\n";
            eval += checksum + " += " + temp + "['Checksum']+'|&^&|';\n";
            eval += url + " += " + temp + "['Url']+'|&^&|';\n";
            eval += "}\n";
            javanyx.getScriptEngine().eval(eval);

            // Orig
            String o = javanyx.getScriptEngine().getBindings(ScriptContext.ENGINE_SCOPE).get(orig).toString();
            if (o.endsWith("|&^&|")) {
                o = o.substring(0, o.length() - 5);
            }
            // Name
            String n = javanyx.getScriptEngine().getBindings(ScriptContext.ENGINE_SCOPE).get(nameV).toString();
            if (n.endsWith("|&^&|")) {
                n = n.substring(0, n.length() - 5);
            }
            // Checksum
            String c = javanyx.getScriptEngine().getBindings(ScriptContext.ENGINE_SCOPE).get(checksum).toString();
            if (c.endsWith("|&^&|")) {
                c = c.substring(0, c.length() - 5);
            }
            // Url
            String u = javanyx.getScriptEngine().getBindings(ScriptContext.ENGINE_SCOPE).get(url).toString();
            if (u.endsWith("|&^&|")) {
                u = u.substring(0, u.length() - 5);
            }

            String[] origStringArray = o.split("\\|&\\^&\\|", 100);
            String[] nameStringArray = n.split("\\|&\\^&\\|", 100);
            String[] checksumStringArray = c.split("\\|&\\^&\\|", 100);
            String[] urlStringArray = u.split("\\|&\\^&\\|", 100);

            Vector forcedSkins = new Vector();
            for (int i = 0; i < origStringArray.length; i++) {
                Hashtable h2 = new Hashtable();
                h2.put("Orig", origStringArray[i]);
                h2.put("Name", nameStringArray[i]);
                h2.put("Checksum", checksumStringArray[i]);
                h2.put("Url", urlStringArray[i]);
                forcedSkins.addElement(h2);
            }
            if (controller == null) {
                return false;
            }

            return controller.setForcedSkins(forcedSkins);
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(setForcedSkins)", ex);
            return false;
        }
    }

    /**
     * Get Skins currently forced.
     * @return an array of structures in which each array entry corresponds to a skin forced and is composed of a structure with the following fields, for instance:
     * skin1['Orig']=0;
     * skin1['Name']='Tech';
     * skin1['Checksum']='123456789';
     * skin1['Url']='http://skins.example/skin.zip';
     */
    public Object getForcedSkins() {
        String eval = null;
        try {
            Vector forcedSkins = null;
            if (controller != null) {
                forcedSkins = controller.getForcedSkins();
            }
            System.out.println(forcedSkins);
            String varName = SCRIPT_VAR_NAME + System.currentTimeMillis();
            String tmpName = "temp" + System.currentTimeMillis();
            eval = "var " + varName + " = new Array();";
            Iterator it = forcedSkins.iterator();
            while (it.hasNext()) {
                Hashtable skin = (Hashtable) it.next();
                eval += "var " + tmpName + " = new Array();\n";
                eval += tmpName + "[\"Orig\"]=\"" + cleanJavaScriptString(String.valueOf(skin.get("Orig"))) + "\";\n";
                eval += tmpName + "[\"Name\"]=\"" + cleanJavaScriptString(String.valueOf(skin.get("Name"))) + "\";\n";
                eval += tmpName + "[\"Checksum\"]=\"" + cleanJavaScriptString(String.valueOf(skin.get("Checksum"))) + "\";\n";
                eval += tmpName + "[\"Url\"]=\"" + cleanJavaScriptString(String.valueOf(skin.get("Url"))) + "\";\n";
                eval += varName + ".push(" + tmpName + ");\n";
            }
            javanyx.getScriptEngine().eval(eval);
            return javanyx.getScriptEngine().getBindings(ScriptContext.ENGINE_SCOPE).get(varName);
        } catch (Exception ex) {
            Logger.getLogger(UtilsApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(getForcedSkins)\n" + eval, ex);
            return undefined;
        }
    }

    /**
     * Enables or not the manual flow control. 
     * @param enable Enables or not
     * @return Returns true if successfull.
     */
    public boolean manualFlowControlEnable(boolean enable) {
        try {
            if (controller == null) {
                return false;
            }
            return controller.manualFlowControlEnable(enable);
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(manualFlowControlEnable)", ex);
            return false;
        }
    }

    /**
     * Allows the manual flow control to proceed to the next step.
     * @return Returns true if successfull.
     */
    public boolean manualFlowControlProceed() {
        try {
            if (controller == null) {
                return false;
            }
            return controller.manualFlowControlProceed();
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(manualFlowControlProceed)", ex);
            return false;
        }
    }

    /**
     * Indicates whether the server is a relay server or not.
     * @return Returns true if the server is a relay server.
     */
    public boolean isRelayServer() {
        try {
            if (controller == null) {
                return false;
            }
            return controller.isRelayServer();
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(isRelayServer)", ex);
            return false;
        }
    }

    /**
     * Allows or not the players to respawn.
     * @param disabled Respawn mechanism : True means it will be disabled, False means it will be enabled
     * @return Returns true if successfull.
     */
    public boolean setDisableRespawn(boolean disabled) {
        try {
            if (controller == null) {
                return false;
            }
            return controller.setDisableRespawn(disabled);
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(setDisableRespawn)", ex);
            return false;
        }
    }

    /**
     * Get Server DisableRespawn Status
     * @return Returns the current DisableRespawn value, true means no respawn possible.
     */
    public boolean getDisableRespawn() {
        try {
            Hashtable h = null;
            if (controller == null) {
                return false;
            }
            h = controller.getDisableRespawn();
            return (Boolean) h.get("CurrentValue");
        } catch (Exception ex) {
            Logger.getLogger(NadeoApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(getDisableRespawn)", ex);
            return false;
        }
    }

}

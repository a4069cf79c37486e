package com.belrelix.trackmania.scriptnyx;

import com.belrelix.trackmania.controller.NadeoCommException;
import com.belrelix.trackmania.controller.NadeoController;
import com.belrelix.trackmania.controller.NadeoListener;
import com.belrelix.trackmania.manager.ConnectionThread;
import com.belrelix.trackmania.manager.ManialinkManager2;
import com.belrelix.trackmania.manager.PlayerManager2;
import com.belrelix.trackmania.manager.RankingManager;
import com.belrelix.trackmania.manager.TMServerManager;
import com.belrelix.trackmania.nadeo.Challenge;
import com.belrelix.trackmania.nadeo.Player;
import com.belrelix.trackmania.nadeo.Ranking;
import com.belrelix.trackmania.scriptnyx.api.AbstractApi;
import com.belrelix.trackmania.scriptnyx.api.NadeoApi;
import com.belrelix.trackmania.utils.DesEncrypter;
import com.belrelix.trackmania.utils.UnicodeReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

/** This class allows a realtime execution of JavaScript attached to the dedicated server*/
public class JavaNyx implements NadeoListener {

    protected ScriptEngine engine = null;
    protected Invocable invocable = null;
    protected URL url = null;
    protected Hashtable<String, String> parameters = null;
    /**
     * This is null until the first startOfCycle handled in STARTING.
     */
    protected NadeoController controller = null;
    protected Map<String, ArrayList<String>> callbacks = null;
    protected ConnectionThread thread = null;
    protected List<String> statements = null;
    /**
     * This is set by endRace and cleared by beginRace, and beginRound reads it.
     */
    private boolean endChallenge = false;

    //Nouvel Enum pour controler l'état des scripts Javanyx
    private static enum STATUS {

        STARTING, STARTED, STOPPING, STOPPED, ERROR
    };
    private volatile STATUS status = null;

    /**
     * Creates a new instance of the javanyx.
     * @param url the URL where the javanyx is located
     * @param thread the ConnectionThread this instance of javanyx is registered on
     * @throws java.io.IOException if the URL does not point out a file called "*.nyx" or "*.cyx", or cannot be opened
     */
    public JavaNyx(URL url, ConnectionThread thread) throws IOException {
        
        // The URL is rebuilt from protocol, host, port and path only, so the query and fragment
        // are dropped. The extension check, the script name and the keys later handed to NadeoApi
        // and ManialinkManager2 all use this path-only form, while the arguments are still parsed
        // from the original url.
        this.url = new URL(url.getProtocol(), url.getHost(), url.getPort(), url.getPath());        
        this.thread = thread;
        this.statements = new Vector<String>();

        //Check if that the URL point out to a Javanyx
        if (!this.url.toString().toLowerCase().endsWith(".nyx") && !this.url.toString().toLowerCase().endsWith(".cyx")) {
            throw new IOException("This url does not point on a javanyx");
        }

        //Check if the url point out to an existing file
        InputStream input = this.url.openStream();
        input.close();

        // Every known callback gets an empty list up front, which is what registerCallback checks
        // against.
        this.callbacks = new Hashtable<String, ArrayList<String>>();
        for (String callback : NadeoApi.CALLBACKS) {
            this.callbacks.put(callback, new ArrayList<String>());
        }

        //Create the scriptengineManager
        ScriptEngineManager engineManager = new ScriptEngineManager();
        this.engine = engineManager.getEngineByName("JavaScript");
        this.invocable = (Invocable) this.engine;
        ScriptContext context = this.engine.getContext();
        // Scripts reach this instance through the global name "JavaNyx", for example to queue
        // statements.
        context.setAttribute("JavaNyx", this, ScriptContext.ENGINE_SCOPE);
        this.engine.put("JavaNyx", this);

        //Create the GET arguments hashtable
        this.parameters = new Hashtable<String, String>();
        if (url.getQuery() != null && url.getQuery().length() != 0) {
            String query = url.getQuery();
            String queries[] = query.split("&");
            // Pairs that are empty or have no '=' are skipped. The key is the text before the
            // first '=' and is not decoded, and the rest is decoded as UTF-8, as OnyxLite and the
            // module encode it. For example, "a=1&b=x%20y&c" gives a→"1" and b→"x y", and a
            // repeated key keeps its last value.
            for (String q : queries) {
                if (q.length() != 0 && q.indexOf("=") != -1) {
                    String key = q.substring(0, q.indexOf("="));
                    String value = URLDecoder.decode(q.substring(q.indexOf("=") + 1), "UTF-8");
                    this.parameters.put(key, value);
                }
            }
        }
    }

    /**
     * Queued statements are evaluated on the next startOfCycle, and only while the status is
     * STARTED.
     */
    public void queueStatement(String statement) {

        statements.add(statement);

    }

    /**
     * Waits for a status to be reached.
     * @param waitingStatus to get
     * @param timeout to wait in ms
     */
    private void waitForStatus(STATUS waitingStatus, int timeout) {
        long now = System.currentTimeMillis();
        // On timeout this returns silently and interrupts are ignored. A poll can overrun the
        // timeout by up to 500 ms.
        while (this.status != waitingStatus && (System.currentTimeMillis() - now) < timeout) {
            try {
                Thread.yield();
                Thread.sleep(500);

            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Puts the javanyx into the pool of javanyx to execute synchronously when the command startOfCycle is received.
     */
    public void start() throws Exception {

        // STARTING must be set before the listener is registered, so the first startOfCycle loads
        // the script. Otherwise that cycle sees no pending state.
        this.status = STATUS.STARTING;

        this.thread.pushNadeoListener(this);

        // This returns after STARTED or 20 s with no error. On ERROR it still waits the whole 20
        // s.
        waitForStatus(STATUS.STARTED, 20000);

    }

    /**
     * Stops properly the javanyx.
     */
    public void stop() throws Exception {

        // The stop steps are carried out by the next startOfCycle on the connection thread. If no
        // cycle comes, this returns after 20 s with the status still STOPPING.
        this.status = STATUS.STOPPING;
        waitForStatus(STATUS.STOPPED, 20000);

    }

    /**
     * Gets the engine used to parse this javanyx.
     */
    public ScriptEngine getScriptEngine() {
        return this.engine;
    }

    /**
     * Gets the NadeoController this instance of javanyx is linked to.
     */
    public NadeoController getNadeoController() {
        return this.controller;
    }

    /**
     * Gets the URL where the javanyx is located.
     */
    public URL getURL() {
        return this.url;
    }

    /**
     * Gets the get arguments of the javanyx URL
     */
    public Map<String, String> getArguments() {
        return this.parameters;
    }

    /**
     * Gets the name of this javanyx
     */
    @Override
    public String toString() {
        // The name keeps the leading slash, for example "Javanyx@/race.nyx".
        return "Javanyx@" + this.url.toString().substring(this.url.toString().lastIndexOf('/'));
    }

    /*
     * By taking a Java String, it gives back a Javascript string
     */
    public Object javaStringToJavascriptString(String javaString) {


        try {
            String varName = "varJavaNyx" + System.currentTimeMillis();
            // The text is placed between double quotes and evaluated, so the result is a native
            // script string. It depends on cleanJavaScriptString producing a valid literal. On any
            // failure, undefined is returned.
            String scriptEval = "var " + varName + "=\"" + AbstractApi.cleanJavaScriptString(javaString) + "\"";
            this.getScriptEngine().eval(scriptEval, this.getScriptEngine().getContext());

            // The value is read straight after the assignment, on the same engine. A name reused
            // within the same millisecond is overwritten before it is read again.
            return this.getScriptEngine().getBindings(ScriptContext.ENGINE_SCOPE).get(varName);
        } catch (Exception e) {
            String script = this.url.toString().substring(this.url.toString().lastIndexOf('/'));
            Logger.getLogger(JavaNyx.class.getName()).log(Level.SEVERE, "Error transforming "+javaString+" into Javascript string in script "+script, e);
            return AbstractApi.undefined;
        }
    }

    /** Allows to add a callback.
     * @param callback the name of the callback
     * @param function the JavaScript method to execute
     */
    public void registerCallback(String callback, String function) {

        // Only names preset from NadeoApi.CALLBACKS are accepted, and others are logged and
        // dropped. Functions run in registration order, and a function registered twice runs
        // twice.
        if (!this.callbacks.containsKey(callback)) {
            String script = this.url.toString().substring(this.url.toString().lastIndexOf('/'));
            Logger.getLogger(JavaNyx.class.getName()).log(Level.SEVERE, "The callback " + callback + " does not exist in the " +
                    this.getClass().getSimpleName() + "[" + script + "]");
        } else {
            ArrayList<String> functions = this.callbacks.get(callback);
            functions.add(function);
        }

    }

    /**
     * Executes the JavaScript method of a callback.
     * @param callback name of the callback to execute
     * @param args arguments to send to the callback
     */
    public void invokeCallback(String callback, Object... args) {

        // Callbacks are refused while the status is STOPPED or STARTING, so a script started again
        // gets them once, from its reload on. STOPPING and ERROR still let them through.
        if (this.status == STATUS.STOPPED || this.status == STATUS.STARTING) {
            return;
        }

        String script = this.url.toString().substring(this.url.toString().lastIndexOf('/'));
        Logger.getLogger(JavaNyx.class.getName()).log(Level.FINER, "Invoking callback [" + callback + "(" +
                Arrays.asList(args) + ")] in " + script);

        if (this.callbacks.containsKey(callback)) {

            ArrayList<String> functions = this.callbacks.get(callback);
            Logger.getLogger(JavaNyx.class.getName()).log(Level.FINER, "Callback Function number "
                    + functions.size());

            //We execute the functions linked to the callback
            for (String function : functions) {

                Logger.getLogger(JavaNyx.class.getName()).log(Level.FINER,"Method: "
                        + function + " called in "+script);

                // A failing function is logged, and the remaining functions for the same callback
                // still run.
                try {
                    this.invocable.invokeFunction(function, args);
                } catch (Exception ex) {
                    Logger.getLogger(JavaNyx.class.getName()).log(Level.SEVERE,"Error invoking callback [" + callback
                        + "(" + Arrays.asList(args) + ")] in " + script,ex);
                }
            }
        } else {
            // This is reached only for a name not preset from NadeoApi.CALLBACKS.
            Logger.getLogger(JavaNyx.class.getName()).log(Level.INFO,"No callback found in " + script);
        }
    }

    /**
     * Called when a player has just connected to the dedicated server.
     * @param player player who connected
     */
    @Override
    public void playerConnect(Player player) {

        this.invokeCallback("PlayerConnect", javaStringToJavascriptString(player.getLogin()),javaStringToJavascriptString(player.getNickname()),
                player.isSpectator() );

    }

    /**
     * Called when a player has just disconnected from the dedicated server.
     * @param player player who disconnected
     */
    @Override
    public void playerDisconnect(Player player) {
        this.invokeCallback("PlayerDisconnect", javaStringToJavascriptString(player.getLogin()),javaStringToJavascriptString(player.getNickname()),
                player.isSpectator());
    }

    /**
     * Called when a player has sent a chat message.
     * @param player player who sent the message
     * @param message text of the message, for example a Server command
     * @param isCommand if the message is a registered Server command
     */
    @Override
    public void playerChat(Player player, String message,
            boolean isCommand) {

        if (!isCommand) {
            this.invokeCallback("PlayerChat", javaStringToJavascriptString(player.getLogin()),javaStringToJavascriptString(player.getNickname()),
                    javaStringToJavascriptString(message));
        } else {
            // Commands start with a prefix character, which is dropped. For example, "/kick bob"
            // gives command "kick" and arg "bob", and "/help" gives command "help" and arg "". The
            // message must hold at least one character.
            int index = message.indexOf(" ");
            if (index == -1) {
                index = message.length();
            }

            String command = message.substring(1, index);
            String login = (player != null) ? player.getLogin() : "";
            String arg = "";

            if ((index + 1) < message.length()) {
                arg = message.substring(index + 1).trim();
            }

            // With no player, the command came from the server side, and only "Event" is
            // forwarded.
            if (player == null) {
                if (command.equals("Event")) {
                    this.invokeCallback("Event", javaStringToJavascriptString(arg));
                }
            } else if (this.callbacks.containsKey("ServerCommand")) {
                this.invokeCallback("ServerCommand", javaStringToJavascriptString(command),javaStringToJavascriptString(login),
                        javaStringToJavascriptString(arg));
            }

        }
    }

    /**
     * Called when a player answers to a server message.
     * @param player player who answered
     * @param code identifier of the action associated to the answer
     */
    @Override
    public void playerServerMessageAnswer(Player player, int code) {

        // Server message answers reach the script under the same callback name as manialink
        // answers that have no registered id.
        this.invokeCallback("PlayerManialinkPageAnswer", javaStringToJavascriptString(player.getLogin()),
                code);
    }

    /**
     * Called when the dedicated server has just started.
     */
    @Override
    public void serverStart() {
        this.invokeCallback("ServerStart");
    }

    /**
     * Called when the dedicated server is about to stop.
     */
    @Override
    public void serverStop() {
        this.invokeCallback("ServerStop");
    }

    /**
     * Called when a race is about to begin.
     * @param challenge informations about the challenge
     */
    @Override
    public void beginRace(Challenge challenge) {
        this.invokeCallback("BeginRace", javaStringToJavascriptString(challenge.getFileName()));
        this.endChallenge = false;
    }

    /**
     * Called when a race is over.
     * @param rankings scores of the game
     * @param challenge informations about the challenge
     */
    @Override
    public void endRace(Vector<Ranking> rankings, Challenge challenge) {

        // Rankings are recorded before the script sees EndRace.
        RankingManager manager = RankingManager.getInstance();
        for (Ranking r : rankings) {
            manager.addRanking(r);
        }

        this.invokeCallback("EndRace", javaStringToJavascriptString(challenge.getFileName()));
        this.endChallenge = true;
    }

    /**
     * Called when a round is about to begin.
     */
    @Override
    public void beginRound() {

        TMServerManager tmsManager = TMServerManager.getInstance();

        // After an EndRace, the next round first replays BeginRace for the current challenge.
        // beginRace clears the flag, so this happens only once per challenge.
        if (this.endChallenge) {
            Challenge currentChallenge = tmsManager.getCurrentChallenge();
            this.beginRace(currentChallenge);
        }


        this.invokeCallback("BeginRound");
    }

    /**
     * Called when a round is over.
     */
    @Override
    public void endRound() {
        this.invokeCallback("EndRound");
    }

    /**
     * Called when the state of the dedicated server has just changed.
     * @param code the new state
     * @param name the new state in string format
     */
    @Override
    public void statusChanged(int code, String name) {

        this.invokeCallback("StatusChanged", code, javaStringToJavascriptString(name));
    }

    /**
     * Called when a player went through a checkpoint.
     * @param player player who went through the checkpoint
     * @param time duration of the run until the checkpoint
     * @param score score of the player
     * @param checkPointId index of the checkpoint
     */
    @Override
    public void playerCheckpoint(Player player, int time, int score,
            int checkPointId) {
        this.invokeCallback("PlayerCheckpoint", javaStringToJavascriptString(player.getLogin()), time, score, checkPointId);
    }

    /**
     * Called when a player has just finished the race.
     * @param player player who finished the race
     * @param timeOrScore time or score of the player at the finish
     */
    @Override
    public void playerFinish(Player player, int timeOrScore) {

        this.invokeCallback("PlayerFinish", javaStringToJavascriptString(player.getLogin()), timeOrScore);
    }

    /**
     * Called when a player answers to a manialink.
     * @param player player who answered
     * @param code identifier of the action associated to the answer
     */
    @Override
    public void playerManialinkPageAnswer(Player player, int code) {

        try {
            ManialinkManager2 manager = ManialinkManager2.getInstance();

            String manialinkId = manager.getManialinkId(code);
            // A code no page generated has no action; it goes to PlayerManialinkPageAnswer below.
            int action = (manialinkId == null) ? 0 : manager.getAction(code);
            String login = player.getLogin();


            if (manialinkId == null) {
                this.invokeCallback("PlayerManialinkPageAnswer", javaStringToJavascriptString(login), code);
            } else if (manialinkId.equals("onyx_menu")) {

                Vector<String> uiCmds = new Vector<String>();
                Iterator it = NadeoApi.uiServerCommands.keySet().iterator();
                String key = "";
                while (it.hasNext()) {
                    key = (String) it.next();
                    // Keys are expected to look like "cmd_suffix". A key without '_' makes
                    // substring throw, and the catch below then logs it.
                    String cmd = key.substring(0, key.indexOf('_'));
                    Vector<String> logins = NadeoApi.uiServerCommands.get(key);
                    // A login list that contains an empty string makes the command available to
                    // every player.
                    if (logins.contains("") || logins.contains(login)) {
                        uiCmds.addElement(cmd);
                    }
                }
                String cmd = "Close";
                // The action is treated as a position in the list just built. If it is negative or
                // past the end, the command becomes "Close".
                if (action >= 0 && action < uiCmds.size()) {
                    cmd = uiCmds.elementAt(action);
                }

                this.invokeCallback("ServerCommand", javaStringToJavascriptString(cmd), javaStringToJavascriptString(login), "ui");

            } else {
                this.invokeCallback("ManialinkPageAnswer", javaStringToJavascriptString(login), manialinkId, action);
            }
        } catch (Exception ex) {
            String script = this.url.toString().substring(this.url.toString().lastIndexOf('/'));
            Logger.getLogger(JavaNyx.class.getName()).log(Level.SEVERE, "ManialinkPageAnswer error in "+script, ex);
        }
    }

    /**
     * Called when an Echo has just been received.
     * @param internalString internal string passed by the method SendEcho
     * @param publicString public string passed by the method SendEcho
     */
    @Override
    public void echo(String internalString, String publicString) {

        this.invokeCallback("Echo", javaStringToJavascriptString(internalString), javaStringToJavascriptString(publicString));
    }

    /**
     * Called when a Bill has been updated.
     * @param billId identifier of the bill
     * @param state status of the bill
     * @param stateName string status of the Bill
     * @param transactionId identifier of the transaction
     */
    @Override
    public void billUpdated(int billId, int state, String stateName,
            int transactionId) {

        this.invokeCallback("BillUpdated", billId, state, javaStringToJavascriptString(stateName), transactionId);

    }

    /**
     * Called when the list of challenges to play has just been modified.
     * @param curChallengeIndex current index of the current challenge in the list
     * @param nextChallengeIndex current index of the next challenge in the list
     * @param listModified if the list itself has been modified
     */
    @Override
    public void challengeListModified(int curChallengeIndex,
            int nextChallengeIndex, boolean listModified) {

        this.invokeCallback("ChallengeListModified", curChallengeIndex, nextChallengeIndex, listModified);
    }

    /**
     * Called when data have just been sent out of a tunnel.
     * @param player player who sent the data
     * @param data base 64 representation of the data received
     */
    @Override
    public void tunnelDataReceived(Player player, String data) {

        this.invokeCallback("TunnelDataReceived", javaStringToJavascriptString(player.getLogin()),
                javaStringToJavascriptString(player.getNickname()),javaStringToJavascriptString(data));
    }

    /**
     * Returns false when the server status code is 1; otherwise polls up to ten times
     * until the status code reaches 4 and returns true.
     */
    private boolean isDedicatedServerStarted() {

        try {

            Hashtable table = this.controller.getStatus();
            int status = (Integer) table.get("Code");
            if (status == 1) {
                return false;
            }

            int count = 0;
            // The status is polled at most ten times, 500 ms apart, which is about 5 s. True is
            // returned even if code 4 is never reached. Only code 1 or a communication error gives
            // false.
            while (count < 10 && status != 4) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                }
                table = this.controller.getStatus();
                status = (Integer) table.get("Code");
                ++count;
            }

            return true;

        } catch (NadeoCommException ex) {
            Logger.getLogger(JavaNyx.class.getName()).log(Level.SEVERE,null, ex);
        }

        return false;

    }

    /**
     * Called at the beginning of every cycle to be able to execute javanyx's events.
     * @param nadeoController
     */
    @Override
    public void startOfCycle(NadeoController nadeoController) {
        
        if (this.status == STATUS.STARTING) {
            
            // The controller must be stored before isDedicatedServerStarted runs, because that
            // method reads this.controller.
            this.controller = nadeoController;
            
            try {
                ArrayList<Player> players = null;
                Challenge challenge = null;
                int gameMode = -1;
                // The players, challenge and game mode are captured before the script is loaded,
                // so the replayed callbacks describe the server as it was when the load began.
                boolean isDedicatedServerStarted = isDedicatedServerStarted();

                //If the dedicated server has all that already started
                //we must execute the needed first script's callbacks
                if (isDedicatedServerStarted) {

                    PlayerManager2 manager = PlayerManager2.getInstance();
                    players = new ArrayList<Player>();
                    Enumeration<Player> e = manager.getPlayers();
                    while (e.hasMoreElements()) {
                        players.add(e.nextElement());
                    }

                    Hashtable currentChallengeInfos = nadeoController.getCurrentChallengeInfo();
                    challenge = new Challenge((String)currentChallengeInfos.get("Name"), (String) currentChallengeInfos.get("FileName"),
                            (String)currentChallengeInfos.get("Author"), (String)currentChallengeInfos.get("Environnement"),
                            (String)currentChallengeInfos.get("Mood"),(Integer)currentChallengeInfos.get("BronzeTime"),
                            (Integer)currentChallengeInfos.get("SilverTime"), (Integer)currentChallengeInfos.get("GoldTime"),
                            (Integer)currentChallengeInfos.get("AuthorTime"), (Integer)currentChallengeInfos.get("CopperPrice"),
                            (Boolean)currentChallengeInfos.get("LapRace"));

                    TMServerManager serverManager = TMServerManager.getInstance();
                    gameMode = (Integer) serverManager.getGameInfos().getInfo("GameMode");

                }
                String script = this.url.toString().substring(this.url.toString().lastIndexOf('/'));
                Logger.getLogger(JavaNyx.class.getName()).log(Level.INFO,"Starting " + script + " attached to " + Thread.currentThread().getName());
                BufferedReader reader = new BufferedReader(new UnicodeReader(this.url.openStream()));

                StringBuilder sb = new StringBuilder();
                String read;
                boolean encrypted = false;
                try {
                    while ((read = reader.readLine()) != null) {

                        // Only a first line equal to "CNYX1.1" marks an encrypted script. The marker
                        // itself is not kept, and the same text on a later line is treated as ordinary
                        // content.
                        if (sb.length() == 0 && read.equals("CNYX1.1")) {
                            encrypted = true;
                            continue;
                        }

                        sb.append(read);
                        // Every line, including the last one, gets a trailing newline before compiling
                        // or decrypting.
                        sb.append('\n');
                    }
                } finally {
                    reader.close();
                }

                String decrypted = sb.toString();
                if (encrypted) {
                    DesEncrypter encrypter = new DesEncrypter("<DES_PASSPHRASE>");
                    decrypted = encrypter.decrypt(decrypted);
                }
                // A script started again registers its callbacks again
                for (ArrayList<String> functions : this.callbacks.values()) {
                    functions.clear();
                }
                Compilable compilableEngine = (Compilable) this.engine;
                CompiledScript compiledScript = compilableEngine.compile(decrypted);
                compiledScript.eval();
                // STARTED is set before Load and the replayed events run, so a thread waiting in
                // start() may return while these callbacks are still running.
                this.status = STATUS.STARTED;
                this.invokeCallback("Load");

                //We execute the first script's callbacks
                if (isDedicatedServerStarted) {

                    //We execute all the needed callbacks on serverStart
                    this.serverStart();
                    this.beginRace(challenge);
                    for (Player player : players) {
                        this.playerConnect(player);
                    }

                    // BeginRound is replayed only for game modes 0 and 2. In every other mode the
                    // script waits for the next real round.
                    if (gameMode == 0 || gameMode == 2) {
                        this.beginRound();
                    }
                }


            } catch (Exception ex) {
                // Any exception on this path ends in ERROR, even one thrown after the status was
                // already set to STARTED. ERROR is never changed back here, so start() waits its
                // full timeout.
                this.status = STATUS.ERROR; //On change l'état du script pour qu'on ne passe plus sous cette partie
                String script = this.url.toString().substring(this.url.toString().lastIndexOf('/'));
                Logger.getLogger(JavaNyx.class.getName()).log(Level.SEVERE,"Error when starting the script "+script, ex);
            }
        } else if (this.status == STATUS.STOPPING) {
            try {
                
                Hashtable currentChallengeInfos = nadeoController.getCurrentChallengeInfo();
                    // A closing EndRace with empty rankings is sent for the current challenge
                    // before UnLoad. The script gets to finish the race, and nothing is added to
                    // RankingManager.
                    Challenge challenge = new Challenge((String)currentChallengeInfos.get("Name"), (String) currentChallengeInfos.get("FileName"),
                            (String)currentChallengeInfos.get("Author"), (String)currentChallengeInfos.get("Environnement"),
                            (String)currentChallengeInfos.get("Mood"),(Integer)currentChallengeInfos.get("BronzeTime"),
                            (Integer)currentChallengeInfos.get("SilverTime"), (Integer)currentChallengeInfos.get("GoldTime"),
                            (Integer)currentChallengeInfos.get("AuthorTime"), (Integer)currentChallengeInfos.get("CopperPrice"),
                            (Boolean)currentChallengeInfos.get("LapRace"));
                this.endRace(new Vector<Ranking>(), challenge);
                
                // invokeCallback only refuses STOPPED, so UnLoad still reaches the script while
                // the status is STOPPING.
                this.invokeCallback("UnLoad");
                nadeoController.removeNadeoListener(this);

                NadeoApi.removeContent(this.url.toString());


                ManialinkManager2 mManager = ManialinkManager2.getInstance();
                mManager.closeManialinkofScript(nadeoController, this.url.toString());



            } catch (Exception ex) {
                String script = this.url.toString().substring(this.url.toString().lastIndexOf('/'));
                Logger.getLogger(JavaNyx.class.getName()).log(Level.SEVERE,"Error when stopping the script "+script, ex);

            }
            // STOPPED is set even when the stop steps fail, so stop() returns after one cycle.
            this.status = STATUS.STOPPED;
        }

        //On test si le script est toujours valide, si ce n'est pas le cas, on n'execute pas la suite
        if (this.status != STATUS.STARTED) {
            return;
        }

        // The loop runs over a copy. Statements queued while it is running wait for the next cycle
        // instead of making the iterator fail.
        List<String> statementCpy = new ArrayList<String>();
        statementCpy.addAll(this.statements);

        for (Iterator<String> it = statementCpy.iterator(); it.hasNext();) {
            String statement = it.next();
            try {
                this.getScriptEngine().eval(statement, this.engine.getContext());
            } catch (ScriptException ex) {
                String script = this.url.toString().substring(this.url.toString().lastIndexOf('/'));
                Logger.getLogger(JavaNyx.class.getName()).log(Level.SEVERE,"endOfCycle error in " + script, ex);
            }

            // Each statement is removed even when it fails, so a broken statement is not retried.
            // remove drops only the first equal entry, so a statement queued twice runs once per
            // copy.
            this.statements.remove(statement);
        }

    }

    /**
     * Called when a ManualFlowControl Transition is called.
     * @param transition embed string of the blocked transition
     */
    @Override
    public void manualFlowControlTransition(String transition) {
        this.invokeCallback("ManualFlowControlTransition", javaStringToJavascriptString(transition));
    }

    /**
     * Called when a player's info is changed
     * @param player
     * @param spectatorStatus
     * @param flag
     */
    @Override
    public void playerInfoChanged(Player player, int spectatorStatus, int flag) {
        this.invokeCallback("PlayerInfoChanged", javaStringToJavascriptString(player.getLogin()),javaStringToJavascriptString(player.getNickname()),
                spectatorStatus, flag);
    }
}

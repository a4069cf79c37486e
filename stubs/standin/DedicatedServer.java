// Stand-in for the game's dedicated server, a host this project drives and does not contain: a
// plain stand-in, not a rebuild. It listens on localhost at the xmlrpc_port of the dedicated_cfg.txt
// given as /dedicated_cfg=<file> (looked up under GameData/Config, then as a path), speaks GBXRemote 2
// to several connections at once, checks Authenticate against the SuperAdmin password, keeps a
// little state that its getters answer from, prints every call it receives, and sends the
// callbacks named by the lines on its stdin, e.g. "PlayerConnect bob", "PlayerChat bob \"/help\"",
// "PlayerFinish bob 45000", "PlayerManialinkPageAnswer bob 3", "BeginRace", "EndRace".
// Any call it does not know answers true.
package standin;

import com.belrelix.trackmania.nadeo.Config;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.kxml.io.XmlWriter;
import org.kxml2.io.KXmlParser;
import org.kxmlrpc.XmlRpcWriter;
import org.xmlpull.v1.xmlrpc.XmlRpcParser;

public class DedicatedServer {

    /** One client connection */
    private static class Connection {
        final OutputStream out;
        boolean authenticated = false;
        boolean callbacks = false;

        Connection(OutputStream out) {
            this.out = out;
        }

        synchronized void send(int handle, byte[] body) throws IOException {
            out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(body.length).putInt(handle).array());
            out.write(body);
            out.flush();
        }
    }

    private final int port;
    private final String password;
    private final String gameDataDirectory;
    private final Vector<Connection> connections = new Vector<Connection>();
    private ServerSocket serverSocket = null;

    private final Hashtable<String, Object> gameInfos = struct("GameMode", 0, "ChatTime", 10000, "FinishTimeout", 1,
            "RoundsPointsLimit", 50, "TimeAttackLimit", 300000, "RoundsUseNewRules", false);
    private final Hashtable<String, Object> options = struct("Name", "Stand-in server", "Comment", "", "Password", "",
            "CurrentMaxPlayers", 32, "NextMaxPlayers", 32, "CallVoteRatio", 0.5, "AllowChallengeDownload", true);
    private final Vector<Hashtable<String, Object>> challenges = new Vector<Hashtable<String, Object>>();
    private final Vector<Hashtable<String, Object>> players = new Vector<Hashtable<String, Object>>();
    private final Hashtable<String, Integer> bestTimes = new Hashtable<String, Integer>();
    private final Vector<Hashtable<String, Object>> ignored = new Vector<Hashtable<String, Object>>();
    private int nextPlayerId = 1;

    public DedicatedServer(String configPath) throws Exception {
        File config = new File(configPath);
        Config conf = new Config(config.getPath());
        this.port = Integer.parseInt(conf.getSystemConfig("xmlrpc_port"));
        this.password = conf.getLevelPassword("SuperAdmin");
        this.gameDataDirectory = config.getAbsoluteFile().getParentFile().getParent() + "/";
        for (int i = 1; i <= 3; i++) {
            challenges.add(struct("Name", "Track " + i, "FileName", "Challenges/Track" + i + ".Challenge.Gbx",
                    "Author", "stand-in", "Environnement", "Stadium", "Mood", "Day", "BronzeTime", 60000,
                    "SilverTime", 50000, "GoldTime", 45000, "AuthorTime", 40000, "CopperPrice", 100, "LapRace", false));
        }
    }

    public static void main(String[] args) throws Exception {
        String name = "dedicated_cfg.txt";
        for (String arg : args) {
            if (arg.startsWith("/dedicated_cfg=")) {
                name = arg.substring("/dedicated_cfg=".length());
            }
        }
        File config = new File("GameData/Config", name);
        DedicatedServer server = new DedicatedServer(config.exists() ? config.getPath() : name);
        server.start();
        System.out.println("Stand-in dedicated server listening on localhost:" + server.port);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            server.inject(line);
        }
    }

    /** Starts accepting connections on a thread of its own */
    public void start() throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread("stand-in accept") {
            public void run() {
                while (true) {
                    try {
                        final Socket socket = serverSocket.accept();
                        new Thread("stand-in connection") {
                            public void run() {
                                serve(socket);
                            }
                        }.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }.start();
    }

    public void stop() throws IOException {
        serverSocket.close();
        for (Connection c : new Vector<Connection>(connections)) {
            c.out.close();
        }
    }

    private void serve(Socket socket) {
        Connection c = null;
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            c = new Connection(socket.getOutputStream());
            byte[] hello = "GBXRemote 2".getBytes(StandardCharsets.US_ASCII);
            c.out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(hello.length).array());
            c.out.write(hello);
            connections.add(c);
            while (true) {
                byte[] header = new byte[8];
                in.readFully(header);
                ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                byte[] body = new byte[buffer.getInt()];
                int handle = buffer.getInt();
                in.readFully(body);
                KXmlParser xml = new KXmlParser();
                xml.setInput(new ByteArrayInputStream(body), "UTF-8");
                XmlRpcParser rpc = new XmlRpcParser(xml);
                rpc.parseCall();
                Object result = call(c, rpc.getMethodName(), rpc.getParams());
                c.send(handle, response(result));
                if (rpc.getMethodName().equals("QuitGame")) {
                    System.exit(0);
                }
            }
        } catch (Exception e) {
            connections.remove(c);
        }
    }

    private synchronized Object call(Connection c, String method, Vector p) throws IOException {
        System.out.println(method + " " + p);
        if (method.equals("Authenticate")) {
            // Only the SuperAdmin login authenticates here, whereas the real dedicated server also
            // accepts the Admin and User logins from dedicated_cfg.txt, each with fewer rights.
            c.authenticated = "SuperAdmin".equals(p.get(0)) && password.equals(p.get(1));
            return c.authenticated ? (Object) true : fault(-5, "Login unknown or wrong password.");
        }
        if (!c.authenticated) {
            return fault(-1000, "Permission denied.");
        }
        // the first parameter: a login, or a challenge file name
        String first = p.isEmpty() ? "" : String.valueOf(p.get(0));
        switch (method) {
            case "system.multicall":
                Vector results = new Vector();
                for (Object request : (Vector) p.get(0)) {
                    Hashtable r = (Hashtable) request;
                    Object result = call(c, (String) r.get("methodName"), (Vector) r.get("params"));
                    results.add(result instanceof Hashtable && ((Hashtable) result).containsKey("faultCode") ? result : vector(result));
                }
                return results;
            case "EnableCallbacks":
                c.callbacks = (Boolean) p.get(0);
                return true;
            case "Echo":
                callback("Echo", vector(p.get(0), p.get(1)));
                return true;
            case "GetStatus":
                return struct("Code", 4, "Name", "Running - Play");
            case "GetVersion":
                return struct("Name", "stand-in", "Version", "1.0", "Build", "stand-in");
            case "GetSystemInfo":
                return struct("PublishedIp", "localhost", "Port", 2350, "P2PPort", 3450, "ServerLogin", "stand-in", "ServerPlayerId", 0);
            case "GetServerOptions":
                return options;
            case "SetServerOptions":
                options.putAll((Hashtable) p.get(0));
                return true;
            case "GetCurrentGameInfo":
                gameInfos.put("NbChallenge", challenges.size());
                return gameInfos;
            case "SetGameInfos":
                gameInfos.putAll((Hashtable) p.get(0));
                return true;
            case "GetChallengeList":
                return page(challenges, p);
            case "GetChallengeInfo":
                for (Hashtable challenge : challenges) {
                    if (challenge.get("FileName").equals(first)) {
                        return challenge;
                    }
                }
                return fault(-1000, "Challenge not found.");
            case "GetCurrentChallengeInfo":
                // The first of the three fixed challenges is always the current one, and BeginRace
                // and EndRace send it too. Calls that would switch challenges fall to the default
                // answer and change nothing, unlike the real server, which moves through its
                // challenge list.
                return challenges.get(0);
            case "GetCurrentChallengeIndex":
                return 0;
            case "GetPlayerList":
                return page(players, p);
            case "GetPlayerInfo":
                return player(first) == null ? fault(-1000, "Login unknown.") : player(first);
            case "GetDetailedPlayerInfo":
                if (player(first) == null) {
                    return fault(-1000, "Login unknown.");
                }
                Hashtable<String, Object> detailed = new Hashtable<String, Object>(player(first));
                detailed.put("LadderStats", struct("TeamName", "", "PlayerRankings", vector(struct("Path", "World", "Ranking", player(first).get("LadderRanking")))));
                detailed.put("Avatar", struct("FileName", "Skins/Avatars/Default.dds", "Checksum", ""));
                detailed.put("Skins", new Vector());
                return detailed;
            case "GetCurrentRanking":
                return page(ranking(), p);
            case "GetIgnoreList":
                return page(ignored, p);
            case "Ignore":
                ignored.add(struct("Login", first));
                return true;
            case "UnIgnore":
                return ignored.remove(struct("Login", first));
            case "GetNetworkStats":
                Vector infos = new Vector();
                for (Hashtable player : players) {
                    infos.add(struct("Login", player.get("Login"), "IPAddress", "localhost", "LastTransferTime", 0,
                            "DeltaBetweenTwoLastNetState", 0, "PacketLossRate", 0));
                }
                return struct("Uptime", 1, "NbrConnection", players.size(), "MeanConnectionTime", 0, "MeanNbrPlayer", players.size(),
                        "RecvNetRate", 0, "SendNetRate", 0, "TotalReceivingSize", 0, "TotalSendingSize", 0, "PlayerNetInfos", infos);
            case "GetBillState":
                return struct("State", 5, "StateName", "Refused", "TransactionId", 0);
            case "GetServerCoppers":
                return 0;
            case "GameDataDirectory":
                return gameDataDirectory;
            case "GetForcedMods":
                return struct("Override", false, "Mods", new Vector());
            case "GetForcedMusic":
                return struct("Override", false, "Url", "", "File", "");
            case "GetForcedSkins":
                return new Vector();
            case "GetDisableRespawn":
                return struct("CurrentValue", false, "NextValue", false);
            case "GetServerPackMask":
                return "Stadium";
            // The real server answers a call it does not know with a fault. This default answers
            // true instead, and it also swallows every setter without storing anything.
            default:
                return true;
        }
    }

    /** Sends the callback a stdin line names, its parameters taken from the line and the state */
    public synchronized void inject(String line) throws IOException {
        Vector p = new Vector();
        Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
        while (m.find()) {
            String token = m.group(2);
            p.add(token == null ? m.group(1) : token.matches("-?\\d+") ? (Object) Integer.valueOf(token)
                    : token.equals("true") || token.equals("false") ? (Object) Boolean.valueOf(token) : token);
        }
        if (p.isEmpty()) {
            return;
        }
        String name = p.remove(0).toString();
        String login = p.isEmpty() ? "" : p.get(0).toString();
        if (name.equals("PlayerConnect")) {
            players.remove(player(login));
            players.add(struct("Login", login, "NickName", p.size() > 1 ? p.get(1).toString() : login, "PlayerId", nextPlayerId++,
                    "TeamId", -1, "SpectatorStatus", 0, "LadderRanking", -1, "Flags", 0));
            p = vector(login, false);
        } else if (name.equals("PlayerDisconnect")) {
            players.remove(player(login));
        } else if (name.equals("BeginRace")) {
            p = vector(challenges.get(0));
        } else if (name.equals("EndRace")) {
            p = vector(ranking(), challenges.get(0));
        } else if (name.equals("PlayerInfoChanged")) {
            p = vector(player(login));
        } else if (name.equals("TunnelDataReceived") || name.startsWith("Player")) {
            if (name.equals("PlayerFinish") && p.size() > 1 && (Integer) p.get(1) > 0
                    && (bestTimes.get(login) == null || (Integer) p.get(1) < bestTimes.get(login))) {
                bestTimes.put(login, (Integer) p.get(1));
            }
            if (name.equals("PlayerChat")) {
                p.add(p.get(1).toString().startsWith("/"));
            }
            p.insertElementAt(player(login) == null ? 0 : player(login).get("PlayerId"), 0);
        }
        callback(name, p);
    }

    private void callback(String name, Vector params) throws IOException {
        System.out.println("-> TrackMania." + name + " " + params);
        StringWriter sw = new StringWriter();
        XmlWriter writer = new XmlWriter(sw);
        new XmlRpcWriter(writer).writeCall("TrackMania." + name, params);
        writer.flush();
        for (Connection c : new Vector<Connection>(connections)) {
            if (c.callbacks) {
                try {
                    c.send(0, sw.toString().getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    connections.remove(c);
                }
            }
        }
    }

    /** Players with a best time first, fastest first; the two teams too in team mode (2) */
    private Vector ranking() {
        Vector<Hashtable<String, Object>> sorted = new Vector<Hashtable<String, Object>>(players);
        sorted.sort((a, b) -> Integer.compareUnsigned(best(a), best(b)));
        Vector ranking = new Vector();
        for (Hashtable player : sorted) {
            ranking.add(struct("Login", player.get("Login"), "NickName", player.get("NickName"), "PlayerId", player.get("PlayerId"),
                    "Rank", ranking.size() + 1, "BestTime", best(player), "BestCheckpoints", new Vector(), "Score", 0,
                    "NbrLapsFinished", 0, "LadderScore", 0.0));
        }
        if (Integer.valueOf(2).equals(gameInfos.get("GameMode"))) {
            for (String team : new String[]{"Blue", "Red"}) {
                ranking.add(struct("Login", "", "NickName", team, "PlayerId", -1, "Rank", 0, "BestTime", -1,
                        "BestCheckpoints", new Vector(), "Score", 0, "NbrLapsFinished", 0, "LadderScore", 0.0));
            }
        }
        return ranking;
    }

    private int best(Hashtable player) {
        Integer time = bestTimes.get(player.get("Login"));
        return time == null ? -1 : time;
    }

    private Hashtable<String, Object> player(String login) {
        for (Hashtable<String, Object> player : players) {
            if (player.get("Login").equals(login)) {
                return player;
            }
        }
        return null;
    }

    private static Vector page(List list, Vector p) {
        int length = (Integer) p.get(0), offset = Math.min((Integer) p.get(1), list.size());
        return new Vector(list.subList(offset, Math.min(offset + length, list.size())));
    }

    private static byte[] response(Object result) throws IOException {
        StringWriter sw = new StringWriter();
        XmlWriter writer = new XmlWriter(sw);
        writer.startTag("methodResponse");
        if (result instanceof Hashtable && ((Hashtable) result).containsKey("faultCode")) {
            writer.startTag("fault");
            new XmlRpcWriter(writer).writeValue(result);
        } else {
            writer.startTag("params");
            writer.startTag("param");
            new XmlRpcWriter(writer).writeValue(result);
            writer.endTag();
        }
        writer.endTag();
        writer.endTag();
        writer.flush();
        return sw.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static Hashtable<String, Object> fault(int code, String message) {
        return struct("faultCode", code, "faultString", message);
    }

    private static Hashtable<String, Object> struct(Object... keysAndValues) {
        Hashtable<String, Object> struct = new Hashtable<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            struct.put(keysAndValues[i].toString(), keysAndValues[i + 1]);
        }
        return struct;
    }

    private static Vector vector(Object... values) {
        return new Vector(java.util.Arrays.asList(values));
    }
}

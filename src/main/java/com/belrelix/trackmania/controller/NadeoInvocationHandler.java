/*
 * Routes every call made on a NadeoController proxy. A few local methods are answered here:
 * batched calls, the listener registry, callback polling and toString. Every other method name is
 * rewritten and sent as an XML-RPC request through NadeoXmlRpcClient, and a server fault or a
 * returned Throwable becomes a NadeoCommException. addCall queues requests in the shared requests
 * Vector, and flushCalls sends them as one system.multicall that goes back through invoke.
 * processCallbacks pulls the server's pending callbacks, and fireCallback maps each one by name
 * onto NadeoListener methods, turning logins into Player objects through the PlayerManager2
 * singleton.
 */
package com.belrelix.trackmania.controller;

import com.belrelix.trackmania.manager.PlayerManager2;
import com.belrelix.trackmania.nadeo.Challenge;
import com.belrelix.trackmania.nadeo.Player;
import com.belrelix.trackmania.nadeo.Ranking;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * TriggerHandler for Nadeo calls
 */
public class NadeoInvocationHandler implements InvocationHandler{

    /**
     * List of all listeners connectors
     */
    protected List<NadeoListener> listeners = null;
    
    /**
     * Requests vector
     */
    protected Vector requests = null;

    /**
     * Invoked client
     */
    protected NadeoXmlRpcClient xmlrpcClient = null;

    /**
     * Simple constructor
     * @param hostname 
     * @param port
     * @param credentials
     */
    public NadeoInvocationHandler(String hostname, int port, String[] credentials){
        // The same list is changed by addNadeoListener and removeNadeoListener and walked by every
        // fireCallback branch, so listeners added here receive each dispatched callback in the
        // order they were added.
        listeners = new ArrayList<NadeoListener>();
        // The queue of multicall entries is filled by addCall and emptied by flushCalls; each
        // element is a Hashtable with methodName and params keys.
        requests = new Vector();
        // Every forwarded method and the callback polling go through this one client, so all proxy
        // calls on this handler share a single server connection setup.
        xmlrpcClient = new NadeoXmlRpcClient(hostname, port, credentials);
    }
    
    /**
     * This listener is very peculiar. Nadeo has only a set of callbacks
     * to be invoked. So we convert a callback to a call. This is the behavior of 
     * the invocation handler. The registered listener classes is added to that of the proxy.
     * Then the callback are fired.
     * 
     * @param proxy         The proxy that call this method.
     * @param method        The method that was invoked.
     * @param args          The argument of the call
     * @throws NadeoCommException 
     */
    @Override
    public Object invoke(Object proxy, Method method, Object args[])  throws NadeoCommException{
        
        // flushCalls calls invoke with a null proxy; the cast still succeeds for null, and the
        // controller is only needed later by processCallbacks.
        NadeoController nadeoController = (NadeoController) proxy;
        String methodName = method.getName();

        //
        // Check if we implement the method. If not send through the client.
        if(methodName.startsWith("system")){
            // Java method names cannot contain dots, so system_listMethods becomes the server
            // method system.listMethods and system_multicall becomes system.multicall.
            methodName = methodName.replace('_', '.');
        }
        else if(methodName.equals("addCall")){
            // args[0] is concatenated with an empty string, so a null name becomes the text null
            // instead of failing; the returned index is boxed for the proxy's int return type.
            return addCall(""+args[0],(Vector)args[1]);
        }
        else if(methodName.equals("flushCalls")){
            return flushCalls();
        }
        else if(methodName.equals("processCallbacks")){
            // The int parameter arrives boxed as an Integer; it is unboxed when passed to the
            // private method. The nadeoController is passed on because PlayerConnect and
            // PlayerDisconnect need it for the manager.
            processCallbacks(nadeoController, (Integer) args[0]);
            return null;
        }
        else if(methodName.equals("addNadeoListener")){
            listeners.add((NadeoListener) args[0]);
            return null;
        }
        else if(methodName.equals("removeNadeoListener")){
            listeners.remove((NadeoListener) args[0]);
            return null;
        }
        else if(methodName.equals("getNadeoListeners")){
            // The live list itself is returned, so a caller that modifies it changes the set of
            // listeners that fireCallback notifies.
            return listeners;
        }
        else if(methodName.equals("toString")){
            // This is answered locally, so toString never contacts the server.
            return "NadeoController (Trackmania Forever)";
        }
        else{
            // Any other method is sent under its name with the first letter in upper case; for
            // example, chatSendToLogin is sent as ChatSendToLogin and getVersion as GetVersion.
            methodName = methodName.substring(0, 1).toUpperCase()+methodName.substring(1);
        }

        //
        // Not implemented here, so pack the arguments for the rpc client
        int size = (args == null) ? 0 : args.length;
        // The arguments are copied in their declared order into a Vector; methods without
        // parameters get args null and send an empty Vector.
        Vector params = new Vector();
        for (int i =0; i < size; i++){
            params.addElement(args[i]);
        }

        //-------------------------------------------------------------------
        // Now the call
        //-------------------------------------------------------------------
        Object result = null;
        try{
            // For system.multicall, params holds one element, the whole pending requests Vector
            // built by addCall.
            result = xmlrpcClient.execute(methodName, params);
        
            //---------------------------------------------------------------
            // Check if there is a problem in the call
            // If this is the case, we raise an exception
            //---------------------------------------------------------------
            if(result instanceof Hashtable){
                // A Hashtable result is a normal answer for many getters, so only the presence of
                // a faultCode key marks it as a server error.
                Hashtable faultCheck = (Hashtable)result;
                if(faultCheck.get("faultCode") != null){
                    // The fault code and fault string are folded into the message of a plain
                    // Exception used as the cause, so NadeoCommException.getMessage shows them
                    // after "caused by".
                    throw new NadeoCommException(0,
                                                 "Exception in "+this.getClass().getName()+" ("+methodName+")",
                                                 new Exception("ErrorCode: "+faultCheck.get("faultCode")+" "+faultCheck.get("faultString")));
                }
            }
            //---------------------------------------------------------------
            // If this is an exception, then throw it
            //---------------------------------------------------------------
            if(result instanceof Throwable) {
                // A Throwable returned by the client instead of thrown is wrapped the same way, so
                // callers only ever see NadeoCommException.
                throw new NadeoCommException(0,
                                             "Exception in "+this.getClass().getName()+" ("+methodName+")",
                                             (Throwable)result);
            }
        }
        catch(Exception e){
            // Exceptions already built in the try block are rethrown unchanged, so they are not
            // wrapped a second time. Any other failure from the client is wrapped with the method
            // name.
            if (e instanceof NadeoCommException)
                throw (NadeoCommException)e;
            throw new NadeoCommException(0,
                                         "Exception in "+this.getClass().getName()+" ("+methodName+")",
                                         e);
        }
        // The raw client result is returned as it is and is cast by the proxy to the interface's
        // return type, so a Hashtable, Vector, Boolean or Integer must match the declared type.
        return result;
    }
    
    /**
     * Add the method to the multiCall list. We use Parameters
     * @param methodname
     * @param params
     * @return
     */
    private synchronized int addCall(String methodname, Vector params){
        // Each entry uses the methodName and params keys that system.multicall expects for one
        // call inside the batch.
        Hashtable rpcRequest = new Hashtable();
        rpcRequest.put("methodName", methodname);
        rpcRequest.put("params", params);
        requests.addElement(rpcRequest);
        
        // The index is the position of this call's answer in the Vector returned by the next
        // successful flushCalls; for example, the first call after a flush gets 0 and the third
        // gets 2.
        return requests.size()-1;
    }

    /**
     * Execute all the requests that have been declared
     * @return
     * @throws NadeoCommException 
     */
    private synchronized Vector flushCalls() throws NadeoCommException{
        // The pending list is handed to invoke as the single argument of the multicall.
        Object answers = null;

        //---------------------------------------------------------------
        // Send all the pending requests in one multicall
        //---------------------------------------------------------------
        try{
            // The multicall goes through invoke with the reflected system_multicall method, so it
            // gets the same name rewriting to system.multicall and the same fault checking as any
            // other call.
            answers = this.invoke(null, NadeoController.class.getDeclaredMethod("system_multicall", Hashtable[].class), new Object[] {requests});
            if(answers instanceof Exception){
                // A returned Exception is treated as a failure of the whole batch, and no per-call
                // answers are given back.
                throw new NadeoCommException(0,"A problem occurered when flushing the multi calls", (Exception)answers);
            }
        }
        catch(Exception e){
            // Every failure, including a NadeoCommException raised by invoke, is wrapped again
            // with the flush message, and execution never reaches the queue reset below.
            throw new NadeoCommException(0,"A problem occurered when flushing the multi calls", e);
        }
    
        //---------------------------------------------------------------
        // Secure Empty request at execution time
        //---------------------------------------------------------------
        requests.removeAllElements();

        // The queue is cleared only after a successful send. When the multicall throws, the
        // pending calls stay queued and the addCall indexes remain valid for the next flush. A
        // call added from another thread waits for the flush, so it is not cleared unsent.
        return (Vector)answers;
    }
    
    /**
     * Process the callbacks according to the parameters
     * @param timeOut
     * @throws NadeoCommException 
     */
    private void processCallbacks(NadeoController nadeoController, int timeOut) throws NadeoCommException{
        try{
            // The timeout is passed straight to the client. Each element returned is expected to
            // be a Vector holding the callback name and, optionally, its parameter Vector.
            Vector callbacks = xmlrpcClient.flushCallbacks(timeOut);
            for(int i=0; i < callbacks.size(); i++){
                Vector callback = (Vector) callbacks.elementAt(i);
                String methodname = (String) callback.elementAt(0);
                Vector params = null;
                // A callback without parameters leaves params null, so only branches that never
                // read params can handle such an entry.
                if(callback.size() > 1){
                    params = (Vector) callback.elementAt(1);
                }
                // Callbacks are dispatched one at a time in the order received. An exception from
                // any branch or listener stops the loop, so the rest of the batch is not
                // delivered.
                fireCallback(nadeoController,methodname, params);
            }
        }
        catch(Exception e){
            // The wrapping gives the caller of processCallbacks a single exception type. The
            // original message is copied into the text and the original exception is kept as the
            // cause.
            throw new NadeoCommException(0,"Error during callback analysis("+e.getMessage()+")",e);
        }    
    }
    
    /**
     * Analyze and trigger the callback
     * @param params 
     * @throws java.lang.Exception 
     */
    private void fireCallback(NadeoController nadeoController, String methodname, Vector params) throws Exception{
        Player player = null;
        // Every branch that needs a Player resolves it through this shared manager by login, so
        // listeners receive the manager's Player objects and not raw login strings.
        PlayerManager2 manager = PlayerManager2.getInstance();
        boolean isRegistered = false;
        if("TrackMania.PlayerChat".equals(methodname)){
            // params are name-indexed by position: index 1 is the login, 2 the chat text and 3
            // this flag. This cast happens outside the try, so a bad flag propagates to
            // processCallbacks.
            isRegistered = (Boolean) params.elementAt(3);
            try{
                player = manager.getPlayer((String)params.elementAt(1));
                for(NadeoListener listener : listeners){
                    listener.playerChat(player,(String)params.elementAt(2), isRegistered);
                }
            }
            catch(Exception e){
                // If resolving the player or notifying a listener fails, the message is still
                // delivered, with a null player, to every listener when the flag is true;
                // otherwise it is silently dropped.
                if(isRegistered){
                    for(NadeoListener listener : listeners){
                        listener.playerChat(null,(String)params.elementAt(2),isRegistered);
                    }
                }
            }
        }
        else if("TrackMania.StatusChanged".equals(methodname)){
            for(NadeoListener listener : listeners){
                // Element 0 is unboxed to the integer status code and element 1 is the status
                // text.
                listener.statusChanged((Integer)params.elementAt(0),(String)params.elementAt(1));
            }
        }
        else if("TrackMania.ManualFlowControlTransition".equals(methodname)){
            String transition = (String) params.elementAt(0);
            for(NadeoListener listener : listeners){
                listener.manualFlowControlTransition(transition);
            }
        }
        else if("TrackMania.PlayerCheckpoint".equals(methodname)){
            // Unlike the finish and answer branches, this lookup is not guarded, so an unknown
            // login ends the whole callback batch with an exception.
            player = manager.getPlayer((String)params.elementAt(1));
            for(NadeoListener listener : listeners){
               listener.playerCheckpoint(player, (Integer)params.elementAt(2),(Integer)params.elementAt(3),(Integer)params.elementAt(4));
            }
        }
        else if("TrackMania.PlayerFinish".equals(methodname)){
            // Any failure while resolving the player or notifying listeners is ignored here, so a
            // finish from an unknown login is dropped without a log entry.
            try{
                player = manager.getPlayer((String)params.elementAt(1));
                for(NadeoListener listener : listeners){
                   listener.playerFinish(player, (Integer)params.elementAt(2));
                }
            }
            catch(Exception e){
            }
        }
        else if("TrackMania.ChallengeListModified".equals(methodname)){
            // The three values are unboxed from positions 0, 1 and 2; a null in any of them throws
            // and ends the batch.
            int curChallengeIndex = (Integer)params.elementAt(0);
            int nextChallengeIndex = (Integer)params.elementAt(1);
            boolean listModified = (Boolean)params.elementAt(2);
            for(NadeoListener listener : listeners){
                listener.challengeListModified(curChallengeIndex, nextChallengeIndex, listModified);
            }
        }
        else if("TrackMania.PlayerInfoChanged".equals(methodname)){
            Hashtable infos = (Hashtable)params.elementAt(0);
            player = manager.getPlayer((String)infos.get("Login"));
            // The manager is updated before the listeners are told, so a listener that reads the
            // player through the manager sees the new spectator status and flags.
            manager.updatePlayerInfo(player.getLogin(), (Integer)infos.get("SpectatorStatus"),(Integer)infos.get("Flags"));
            for(NadeoListener listener : listeners){
                listener.playerInfoChanged(player, (Integer)infos.get("SpectatorStatus"), (Integer)infos.get("Flags"));
            }
        }
        else if("TrackMania.PlayerConnect".equals(methodname)){
            Logger.getLogger(NadeoInvocationHandler.class.getName()).log(Level.FINEST, "Player Connecting "+params.elementAt(0));
            String login = (String)params.elementAt(0);
            // The controller proxy is given to the manager when a player is added; a null result
            // skips every listener and only logs a warning.
            player = manager.addPlayer(nadeoController,login);
            if(player != null){
              Logger.getLogger(NadeoInvocationHandler.class.getName()).log(Level.FINEST, "Player Added "+player.getLogin());
              for(NadeoListener listener : listeners){
                  listener.playerConnect(player);
              }
            }
            else {
                Logger.getLogger(NadeoInvocationHandler.class.getName()).log(Level.WARNING, "Impossible to get info on the connecting player: "+login+". This is possibly a relay server");
            }
        }
        else if("TrackMania.PlayerDisconnect".equals(methodname)){
            Logger.getLogger(NadeoInvocationHandler.class.getName()).log(Level.FINEST, "Player Disconnecting "+params.elementAt(0));
            String login = (String)params.elementAt(0);
            // The player is taken from the manager's removal, so listeners receive the entry that
            // was just removed. A player the manager does not know is skipped, as on connect.
            try{
                player = manager.removePlayer(nadeoController,login);
            }catch(Exception e){
                Logger.getLogger(NadeoInvocationHandler.class.getName()).log(Level.WARNING, "Impossible to get info on the disconnecting player: "+login+". This is possibly a relay server");
                return;
            }
            // Reached only when removePlayer returned without throwing.
            Logger.getLogger(NadeoInvocationHandler.class.getName()).log(Level.FINEST, "Player Removed "+player.getLogin());
            for(NadeoListener listener : listeners){
                listener.playerDisconnect(player);
            }
        }
        else if("TrackMania.BeginRace".equals(methodname)){
            Hashtable challengeInfos = (Hashtable)params.elementAt(0);
            // The challenge is built directly from the key names of the server's Hashtable,
            // including the spelling Environnement; a missing or wrongly typed value can fail here
            // and stop the batch.
            Challenge challenge = new Challenge(
                    	                        ((String)challengeInfos.get("Name")),
            	                                ((String)challengeInfos.get("FileName")),
            	                                ((String)challengeInfos.get("Author")),
            	                                ((String)challengeInfos.get("Environnement")),
            	                                ((String)challengeInfos.get("Mood")),
            	                                ((Integer)challengeInfos.get("BronzeTime")),
            	                                ((Integer)challengeInfos.get("SilverTime")),
                            	                ((Integer)challengeInfos.get("GoldTime")),
                            	                ((Integer)challengeInfos.get("AuthorTime")),
                            	                ((Integer)challengeInfos.get("CopperPrice")),
                                                ((Boolean)challengeInfos.get("LapRace")));
            for(NadeoListener listener : listeners){
                listener.beginRace(challenge);
            }
        }
        else if("TrackMania.EndRace".equals(methodname)){
            //--------------------------------------------
            // Rankings
            //--------------------------------------------
            Vector rankings = (Vector)params.elementAt(0);
            Hashtable challengeInfos = (Hashtable)params.elementAt(1);
            Vector<Ranking> newRankings = new Vector<Ranking>();
            // Each ranking entry is converted on its own. A player lookup or cast that fails drops
            // only that entry, so newRankings can be shorter than the server's list while keeping
            // the server's order.
            for (int j=0; j < rankings.size(); j++){
                try{
                    Hashtable ranking = (Hashtable) rankings.elementAt(j);
                    Player p = PlayerManager2.getInstance().getPlayer((String)ranking.get("Login"));
                    Ranking newRanking=new Ranking( p,
                                            ((Integer)ranking.get("Rank")),
                                            ((Integer)ranking.get("BestTime")),
                                            ((Integer)ranking.get("Score")),
                                            ((java.util.Vector)ranking.get("BestCheckpoints")),
                                            ((Integer)ranking.get("NbrLapsFinished")),
                                            ((Double)ranking.get("LadderScore")));
                    newRankings.addElement(newRanking);
                }
                catch(Exception e){
                }
            }
            //--------------------------------------------
            // Challenge
            //--------------------------------------------
            Challenge challenge = new Challenge(
                    	                        ((String)challengeInfos.get("Name")),
            	                                ((String)challengeInfos.get("FileName")),
            	                                ((String)challengeInfos.get("Author")),
            	                                ((String)challengeInfos.get("Environnement")),
            	                                ((String)challengeInfos.get("Mood")),
            	                                ((Integer)challengeInfos.get("BronzeTime")),
            	                                ((Integer)challengeInfos.get("SilverTime")),
                            	                ((Integer)challengeInfos.get("GoldTime")),
                            	                ((Integer)challengeInfos.get("AuthorTime")),
                            	                ((Integer)challengeInfos.get("CopperPrice")),
                                                ((Boolean)challengeInfos.get("LapRace")));
            //--------------------------------------------
            // Callback
            //--------------------------------------------
            for(NadeoListener listener : listeners){
                // Every listener receives the same newRankings Vector and Challenge instance.
                listener.endRace(newRankings,challenge);
            }
        }
        else if("TrackMania.BeginRound".equals(methodname)){
            for(NadeoListener listener : listeners){
                // These round callbacks carry no data from params, so they also work when the
                // callback arrived without parameters.
                listener.beginRound();
            }
        }
        else if("TrackMania.EndRound".equals(methodname)){
            for(NadeoListener listener : listeners){
                listener.endRound();
            }
        }
        else if("TrackMania.PlayerServerMessageAnswer".equals(methodname)){
            try{
                player = manager.getPlayer((String)params.elementAt(1));
                for(NadeoListener listener : listeners){
                   // Element 2 is the answer value as an Integer. Failures are swallowed like
                   // PlayerFinish, so an answer from an unknown login is dropped.
                   listener.playerServerMessageAnswer(player, (Integer)params.elementAt(2));
                }
            }
            catch(Exception e){
            }
        }
        else if("TrackMania.ServerStart".equals(methodname)){
            for(NadeoListener listener : listeners){
                // Server start and stop notifications are forwarded without arguments and read
                // nothing from params.
                listener.serverStart();
            }
        }
        else if("TrackMania.ServerStop".equals(methodname)){
            for(NadeoListener listener : listeners){
                listener.serverStop();
            }
        }
        else if("TrackMania.PlayerManialinkPageAnswer".equals(methodname)){
            try{
                player = manager.getPlayer((String)params.elementAt(1));
                for(NadeoListener listener : listeners){
                   // This follows the same pattern as PlayerServerMessageAnswer: login at position
                   // 1, Integer answer at 2, and any failure ignored.
                   listener.playerManialinkPageAnswer(player, (Integer)params.elementAt(2));
                }
            }
            catch(Exception e){
            }
        }
        else if("TrackMania.Echo".equals(methodname)){
            for(NadeoListener listener : listeners){
                // Both elements are converted with toString, so any value type is accepted, but a
                // null element throws.
                listener.echo(params.elementAt(0).toString(),params.elementAt(1).toString());
            }
        }
        else if("TrackMania.BillUpdated".equals(methodname)){
            for(NadeoListener listener : listeners){
                // Elements 0, 1 and 3 must be Integer values; element 2 is passed as text through
                // toString.
                listener.billUpdated((Integer)params.elementAt(0),(Integer)params.elementAt(1),params.elementAt(2).toString(),(Integer)params.elementAt(3));
            }
        }
        else if("TrackMania.TunnelDataReceived".equals(methodname)){
            try{
                // The tunnel payload at position 2 is handed on as text through toString. A
                // callback name that matches no branch, like a failure here, causes no listener
                // call.
                player = manager.getPlayer((String)params.elementAt(1));
                for(NadeoListener listener : listeners){
                   listener.tunnelDataReceived(player,params.elementAt(2).toString());
                }
            }
            catch(Exception e){
            }
        }
    }
}

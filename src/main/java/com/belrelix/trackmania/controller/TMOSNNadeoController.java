package com.belrelix.trackmania.controller;

import java.util.Vector;

/**
 * Interface for adding the new commands of TMOSN
 */

public interface TMOSNNadeoController extends TMNNadeoController{
    

    /**
      * Add a command to the vip admin command list
      * @param command The command to add
      * @return true if the operation is successful
      */
    public boolean addChatCommand(String command) throws NadeoCommException;
    
    /**
      * Remove an command from the vip admin command list
      * @param command The command to remove
      * @return true if the operation is successful
      */
    public boolean removeChatCommand(String command) throws NadeoCommException;
    
    /**
      * Remove all commands from the vip admin command list
      * @return true if the operation is successful
      */
    public boolean cleanChatCommand() throws NadeoCommException;
    
    /**
      * Get the vip admin command list
      * @param length The number of commands to retrieve
      * @param offset The starting one
      * @return the list of commands
      */
    public Vector getChatCommandList(int length, int offset) throws NadeoCommException;
    
    /**
      * Get the directory in which the dedicate server reads the game data
      * @return the base directory
      */
    public String getBaseDirectory() throws NadeoCommException;
}

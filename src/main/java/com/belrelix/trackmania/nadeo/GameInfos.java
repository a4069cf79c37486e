package com.belrelix.trackmania.nadeo;

import java.util.Hashtable;

/**
 * Class representing the current game informations.
 * 
 * You can get them through the getInfo and getTable functions.
 */
public class GameInfos
{
	protected Hashtable infos;
	
	public GameInfos()
	{
		infos = new Hashtable();
	}

	/**
	 * Keeps the caller's table by reference, so later changes to it show up here.
	 */
	public void setInfos( Hashtable infos )
	{
		this.infos = infos;
	}

	/**
	 * Returns null for an unknown name. A null name throws, as Hashtable rejects null keys.
	 */
	public Object getInfo( String infoName )
	{
		return infos.get( infoName );
	}

	public Hashtable getTable()
	{
		return infos;
	}

	@Override
	public String toString()
	{
		return "GameInfos: " + infos;
	}
}

/*
 * Wraps a Hashtable of server options that setOptions replaces as a whole and that is read by key;
 * getOption returns null for a missing name.
 */
package com.belrelix.trackmania.nadeo;

import java.util.Hashtable;

/**
 * Class representing the current server options.
 */
public class ServerOptions
{
	protected Hashtable options;
	
	public ServerOptions()
	{
		options = new Hashtable();
	}

	public void setOptions( Hashtable options )
	{
		this.options = options;
	}

	public Object getOption( String optionName )
	{
		return options.get( optionName );
	}

	public Hashtable getTable()
	{
		return options;
	}

	@Override
	public String toString()
	{
		return "ServerOptions: " + options;
	}
}

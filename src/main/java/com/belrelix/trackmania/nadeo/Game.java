/*
 * Turns a short game tag into the long name of a Trackmania edition by comparing it with the four
 * tag constants; the tag is stored exactly as given.
 */
package com.belrelix.trackmania.nadeo;

/**
 * Quickly map which short tag string goes to which Trackmania game.
 */
public class Game
{

	public static final String GENERIC_NAME = "Trackmania";

	public static final String ORIGINAL_TAG = "tmo";
	public static final String SUNRISE_TAG = "tms";
	public static final String NATIONS_TAG = "tmn";
	public static final String UNITED_TAG = "tmu";

	public static final String ORIGINAL = "Original";
	public static final String SUNRISE = "Sunrise";
	public static final String NATIONS = "Nations";
	public static final String UNITED = "United";

	protected String shortName;

	public Game( String shortName )
	{
		this.shortName = shortName;
	}

	public String getShortName()
	{
		return shortName;
	}

	public String getLongName()
	{
		// A null tag throws NullPointerException here because equals is called on it.
		if( shortName.equals( Game.ORIGINAL_TAG ) )
		{
			return Game.ORIGINAL;
		}
		else if( shortName.equals( Game.SUNRISE_TAG ) )
		{
			return Game.SUNRISE;
		}
		else if( shortName.equals( Game.NATIONS_TAG ) )
		{
			return Game.NATIONS;
		}
		else
		{
			// Any tag other than the first three, including an unknown one such as "abc", falls
			// through to United, so toString then reads "Trackmania United".
			return Game.UNITED;
		}
	}

	@Override
	public String toString()
	{
		return Game.GENERIC_NAME + " " + getLongName();
	}
}

/*
 * Holds the fixed description of one challenge: its name, file name, author, environment and mood,
 * four medal times, a copper price and whether it is raced in laps. The constructor sets every
 * value once and there are no setters, so an instance only hands its values back through getters.
 */
package com.belrelix.trackmania.nadeo;

/**
 * Class representing the Challenge data inside a Trackmania game.
 */
public class Challenge
{
	protected String name;
	protected String filename;
	protected String author;
	protected String environnement;
	protected String mood;
	protected int bronzeTime;
	protected int silverTime;
	protected int goldTime;
	protected int authorTime;
	protected int copperPrice;
	protected boolean lapRace;

	public Challenge( String name, String filename, String author, String environnement, String mood, 
			int bronzeTime, int silverTime, int goldTime, int authorTime, int copperPrice, boolean lapRace )
	{
		this.name = name;
		this.filename = filename;
		this.author = author;
		this.environnement = environnement;
		this.mood = mood;
		this.bronzeTime = bronzeTime;
		this.silverTime = silverTime;
		this.goldTime = goldTime;
		this.authorTime = authorTime;
		this.copperPrice = copperPrice;
		this.lapRace = lapRace;
	}

	public String getName()
	{
		return name;
	}

	public String getFileName()
	{
		return filename;
	}

	public String getAuthor()
	{
		return author;
	}

	public String getEnvironnement()
	{
		return environnement;
	}

	public String getMood()
	{
		return mood;
	}

	public int getBronzeTime()
	{
		return bronzeTime;
	}

	public int getSilverTime()
	{
		return silverTime;
	}

	public int getGoldTime()
	{
		return goldTime;
	}

	public int getAuthorTime()
	{
		return authorTime;
	}

	public int getCopperPrice()
	{
		return copperPrice;
	}

	public boolean isLapRace()
	{
		return lapRace;
	}

	@Override
	public String toString()
	{
		// Builds a short label in the form "A by B (C)" from name, author and environment; a null
		// among them prints as the word null because string concatenation converts it.
		return name + " by " + author + " (" + environnement + ")";
	}
}

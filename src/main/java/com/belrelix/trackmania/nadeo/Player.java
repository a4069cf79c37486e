/*
 * Holds one player's login, nickname and spectator flag, plus online state, id, team id and ladder
 * ranking that are set after construction through setters. The shorter constructors delegate to
 * the three-argument one with an empty nickname; the one-argument form also leaves spectator off.
 */
package com.belrelix.trackmania.nadeo;

/**
 * Class representing the data of a player inside a Trackmania game.
 */
public class Player
{
	protected String login;
	protected String nickname;
	protected boolean isSpectator;
	
	protected boolean isOnline;
	protected String ip;
	
	protected int id;
	protected int teamid;
	
	protected int ladderRanking;

	public Player( String login )
	{
		this( login, "", false );
	}

	public Player( String login, boolean isSpectator )
	{
		this( login, "", isSpectator );
	}

	public Player( String login, String nickname, boolean isSpectator )
	{
		// Id, team id and ladder ranking start at -1 until their setters are called; isOnline is
		// never assigned here, so it starts false.
		this.ip = "";
		this.id = -1;
		this.teamid = -1;
		this.ladderRanking = -1;
		
		this.login = login;
		this.nickname = nickname;
		this.isSpectator = isSpectator;
	}

	public boolean isSpectator()
	{
		return isSpectator;
	}

	public void setSpectator( boolean isSpec )
	{
		this.isSpectator = isSpec;
	}

	public boolean isOnline()
	{
		return isOnline;
	}

	public void setOnline( boolean isOnline )
	{
		this.isOnline = isOnline;
	}
	
	public String getNickname()
	{
		return nickname;
	}

	public void setNickname( String nickname )
	{
		this.nickname = nickname;
	}

	public String getLogin()
	{
		return login;
	}

	public int getID()
	{
		return id;
	}

	public void setID( int id )
	{
		this.id = id;
	}
	
	public int getTeamID()
	{
		return teamid;
	}
	
	public void setTeamID( int id )
	{
		this.teamid = id;
	}
	
	public int getLadderRanking()
	{
		return ladderRanking;
	}

	public void setLadderRanking( int ladderRanking )
	{
		this.ladderRanking = ladderRanking;
	}

	@Override
	public String toString()
	{
		// Prints login and nickname separated by a slash, e.g. "abc/" for a player built with only
		// the login "abc".
		return login + "/" + nickname;
	}
}

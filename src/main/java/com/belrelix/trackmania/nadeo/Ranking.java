/*
 * Holds one player's standing: rank, best time, score, checkpoint times of the best run, laps
 * finished and ladder score. The constructor copies the checkpoint Vector into an int array and
 * stores the other values as passed. Setters can later change most values, but not the player or
 * the checkpoints.
 */
package com.belrelix.trackmania.nadeo;

import java.util.Vector;

/**
 * Class representing the ranking of a player inside the
 * Trackmania game.
 */
public class Ranking
{
	protected Player player;
	protected int rank;
	protected int bestTime;
	protected int score;
	protected int[] bestCheckPoints;
	protected int nbrLapsFinished;
	protected double ladderScore;

	public Ranking( Player player, int rank, int bestTime, int score, Vector vBestCheckPoints, int nbrLapsFinished, double ladderScore )
	{
		this.player = player;
		this.rank = rank;
		this.bestTime = bestTime;
		this.score = score;

		// A null Vector leaves bestCheckPoints null, so getBestCheckPoints can return null; an
		// empty Vector yields a zero-length array.
		if( vBestCheckPoints != null )
		{
			bestCheckPoints = new int[ vBestCheckPoints.size() ];
			for( int i = 0; i < vBestCheckPoints.size(); i++ )
			{
				// Each element must be an Integer or the cast throws ClassCastException; for
				// example, a Vector holding 12, 25 and 40 becomes the array {12, 25, 40}.
				bestCheckPoints[ i ] = ( ( Integer )vBestCheckPoints.elementAt( i ) ).intValue();
			}
		}

		this.nbrLapsFinished = nbrLapsFinished;
		this.ladderScore = ladderScore;
	}

	public Player getPlayer()
	{
		return player;
	}

	public int getRank()
	{
		return rank;
	}

	public void setRank( int rank )
	{
		this.rank = rank;
	}

	public int getBestTime()
	{
		return bestTime;
	}

	public void setBestTime( int bestTime )
	{
		this.bestTime = bestTime;
	}

	/**
	 * @return the score
	 */
	public int getScore()
	{
		return score;
	}

	public void setScore( int score )
	{
		this.score = score;
	}

	public int[] getBestCheckPoints()
	{
		// Returns the internal array itself, so changes the caller makes to it show up in this
		// object.
		return bestCheckPoints;
	}

	public int getNbrLapsFinished()
	{
		return nbrLapsFinished;
	}

	public void setNbrLapsFinished( int nbrLapsFinished )
	{
		this.nbrLapsFinished = nbrLapsFinished;
	}

	public double getLadderScore()
	{
		return ladderScore;
	}

	public void setLadderScore( double ladderScore )
	{
		this.ladderScore = ladderScore;
	}

	@Override
	public String toString()
	{
		return "Ranking of [" + player + "]: " + rank + "/" + bestTime + "/" + score;
	}
}

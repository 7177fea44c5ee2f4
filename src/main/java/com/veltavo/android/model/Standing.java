/*
 * Holds one team's standings row: the win, loss and tie counts, points, streak, season, division
 * and the team itself, all readable and writable through getters and setters. Values are stored as
 * passed, with no checks and no derived fields.
 */
package com.veltavo.android.model;

public class Standing {
	private int wins;
	private int losses;
	private int ties;
	private int standingsPoints;
	/**
	 * Kept as a String, so the text is shown as received, and no percentage is computed from wins
	 * and losses here.
	 */
	private String winningPercentage;
	private int streak;
	private String season;
	private Team team;
	private String divisionName;
	
	/**
	 * The team comes first, and the order of the count arguments must match the call in
	 * StandingParser. The constructor assigns each field through its setter.
	 */
	public Standing(Team team, int wins, int losses, int ties, int standingsPoints, String winningPercentage, int streak, String season, String divisionName) {
		this.setTeam(team);
		this.setWins(wins);
		this.setLosses(losses);
		this.setTies(ties);
		this.setStandingsPoints(standingsPoints);
		this.setWinningPercentage(winningPercentage);
		this.setStreak(streak);
		this.setSeason(season);
		this.setDivisionName(divisionName);
	}

	public int getWins() {
		return wins;
	}

	public void setWins(int wins) {
		this.wins = wins;
	}

	public int getLosses() {
		return losses;
	}

	public void setLosses(int losses) {
		this.losses = losses;
	}

	public int getTies() {
		return ties;
	}

	public void setTies(int ties) {
		this.ties = ties;
	}

	public int getStandingsPoints() {
		return standingsPoints;
	}

	public void setStandingsPoints(int standingsPoints) {
		this.standingsPoints = standingsPoints;
	}

	public String getWinningPercentage() {
		return winningPercentage;
	}

	public void setWinningPercentage(String winningPercentage) {
		this.winningPercentage = winningPercentage;
	}

	public int getStreak() {
		return streak;
	}

	public void setStreak(int streak) {
		this.streak = streak;
	}

	public String getSeason() {
		return season;
	}

	public void setSeason(String season) {
		this.season = season;
	}

	public Team getTeam() {
		return team;
	}

	public void setTeam(Team team) {
		this.team = team;
	}

	public String getDivisionName() {
		return divisionName;
	}

	public void setDivisionName(String divisionName) {
		this.divisionName = divisionName;
	}
	
	
}

/*
 * Holds one player's stats row: the ids, name, number, linked roster player, and a map of named
 * stat values kept as strings. getIntStat turns one of those strings into an int when asked.
 */
package com.veltavo.android.model;

import java.util.Map;

public class PlayerStats {
	private long playerStatsId;
	private long teamId;
	private String firstName;
	private String lastName;
	private String number;
	private Map<String, String> stats;
	private RosterPlayer player;
	
	/**
	 * Fields are assigned through the public setters, which store each value as given with no
	 * checks.
	 */
	public PlayerStats(long playerStatsId, long teamId, String firstName, String lastName, String number, Map<String, String> stats, RosterPlayer player) {
		this.setPlayerStatsId(playerStatsId);
		this.setTeamId(teamId);
		this.setFirstName(firstName);
		this.setLastName(lastName);
		this.setNumber(number);
		this.setStats(stats);
		this.setPlayer(player);
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public RosterPlayer getPlayer() {
		return player;
	}

	public void setPlayer(RosterPlayer player) {
		this.player = player;
	}

	public void setStats(Map<String, String> stats) {
		this.stats = stats;
	}

	public void setPlayerStatsId(long playerStatsId) {
		this.playerStatsId = playerStatsId;
	}

	public void setTeamId(long teamId) {
		this.teamId = teamId;
	}

	public void setNumber(String number) {
		this.number = number;
	}
	
	/**
	 * Returns 0 when the stat is absent or is not an integer. A missing key makes get return null,
	 * and Integer.parseInt throws NumberFormatException both for null and for text such as "12.5";
	 * the catch swallows it.
	 */
	public int getIntStat(String stat) {
		
		int num = 0;
		
		try { 
			num = Integer.parseInt(getStats().get(stat)); 
		} catch (NumberFormatException nfe) { /* wrong format, return 0*/ }
		
		return num;
	}

	public Map<String, String> getStats() {
		return stats;
	}

	public long getTeamId() {
		return teamId;
	}
}

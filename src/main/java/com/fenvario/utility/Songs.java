package com.fenvario.utility;

/**
 * One row of the search results: the song's name, its bit rate, length, size and download link.
 */
public class Songs {
	public String name;
	public String speed_kbps;
	/**
	 * Empty when a result block gives no length, as the search results test expects.
	 */
	public String time;
	public String speed_mbps;
	public String link;

	public Songs(String name, String speed_kbps, String time, String speed_mbps, String link) {
		this.name = name;
		this.speed_kbps = speed_kbps;
		this.time = time;
		this.speed_mbps = speed_mbps;
		this.link = link;
	}
}

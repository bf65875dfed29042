package com.fenvario.utility;

/**
 * One song of a movie's list, with the link MovieSongs builds for it.
 */
public class SongAndLink {
	private final String songName;
	private final String songLink;

	/**
	 * Both values are kept as given; neither is checked for null or for being empty.
	 */
	public SongAndLink(String songName, String songLink) {
		this.songName = songName;
		this.songLink = songLink;
	}

	public String getSongName() {
		return songName;
	}

	public String getSongLink() {
		return songLink;
	}
}

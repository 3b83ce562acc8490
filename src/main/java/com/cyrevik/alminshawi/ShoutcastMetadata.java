package com.cyrevik.alminshawi;

// A Shoutcast v1 server's /7.html line: current,status,peak,max,unique,bitrate,song title.
public class ShoutcastMetadata
	{
	/**
	 * All counts zero and an empty title; empty() always returns this same object, so a check by
	 * identity finds it.
	 */
	private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	public final int status;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String songTitle;

	public ShoutcastMetadata(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle)
		{
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		// A null title is stored as "", so getSongTitle never returns null.
		this.songTitle = (songTitle != null) ? songTitle : "";
		}

	// The one instance meaning "no server data"; callers compare against it by identity.
	public static ShoutcastMetadata empty()
		{
		return (EMPTY);
		}

	public String getSongTitle()
		{
		return (songTitle);
		}
	}

/*
 * Runs in the background to turn a live stream's URL into its server status. It builds the status
 * URL from the stream URL, fetches it over HTTP and reads the whole body as UTF-8 text. It then
 * parses the comma list into a ShoutcastMetadata, which onPostExecute hands to the listener on the
 * main thread. A non-200 answer, an I/O error or a parse exception all end in the shared empty
 * instance, so the listener never receives null.
 */
package com.cyrevik.alminshawi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Asks the Shoutcast server of a live stream for its /7.html status line. Any failure gives
// ShoutcastMetadata.empty().
public class ShoutcastMetadataLoader extends TrackInfoLoader<String, ShoutcastMetadata>
	{
	public interface Listener
		{
		void onMetadataLoaded(ShoutcastMetadata metadata);
		}

	private static final int TIMEOUT_MILLISECONDS = 10000;

	private final Listener listener;

	public ShoutcastMetadataLoader(Listener listener)
		{
		this.listener = listener;
		}

	@Override
	protected ShoutcastMetadata doInBackground(String... urls)
		{
		HttpURLConnection connection = null;
		try
			{
			URL streamUrl = new URL(urls[0]);
			URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
			connection = (HttpURLConnection)statusUrl.openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLISECONDS);
			connection.setReadTimeout(TIMEOUT_MILLISECONDS);
			// Shoutcast answers /7.html only to browsers
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// Any status other than 200, including a redirect, counts as no data and the body is
			// never read.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return (ShoutcastMetadata.empty());
			return (parse(readText(connection.getInputStream())));
			}
		catch (IOException | RuntimeException e)
			{
			return (ShoutcastMetadata.empty());
			}
		finally
			{
			// Stays null when building the URL or opening the connection threw, so disconnect runs
			// only on a connection that exists.
			if (connection != null)
				connection.disconnect();
			}
		}

	@Override
	protected void onPostExecute(ShoutcastMetadata metadata)
		{
		listener.onMetadataLoaded(metadata);
		}

	private static String readText(InputStream input) throws IOException
		{
		try
			{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			// read gives -1 only at end of stream, so the loop drains the whole body before
			// decoding it.
			while ((count = input.read(buffer)) != -1)
				bytes.write(buffer, 0, count);
			return (bytes.toString("UTF-8"));
			}
		finally
			{
			input.close();
			}
		}

	// "current,status,peak,max,unique,bitrate,song title", inside <body>…</body> when the page has one;
	// throws NumberFormatException or IndexOutOfBoundsException on anything else.
	private static ShoutcastMetadata parse(String page)
		{
		String text = page;
		int bodyStart = page.indexOf("<body>");
		if (bodyStart != -1)
			{
			int bodyEnd = page.indexOf("</body>", bodyStart);
			// Without a closing tag the text runs to the end of the page.
			text = page.substring(bodyStart + "<body>".length(), (bodyEnd != -1) ? bodyEnd : page.length());
			}
		// The limit of 7 keeps commas inside the song title: "5,1,9,100,4,128,A, B" gives the
		// title "A, B"; fewer than seven fields throws on the index, which doInBackground turns
		// into the empty result.
		String[] fields = text.trim().split(",", 7);
		return (new ShoutcastMetadata(
			Integer.parseInt(fields[0].trim()),
			Integer.parseInt(fields[1].trim()),
			Integer.parseInt(fields[2].trim()),
			Integer.parseInt(fields[3].trim()),
			Integer.parseInt(fields[4].trim()),
			Integer.parseInt(fields[5].trim()),
			fields[6]));
		}
	}

/*
 * Stand-in for a Shoutcast v1 server (none can be had here): answers GET /7.html with the status line
 * "current,status,peak,max,unique,bitrate,song title" built from the values it is started with.
 * Run: java com.cyrevik.alminshawi.ShoutcastServer [port [current status peak max unique bitrate [song title]]]
 */
package com.cyrevik.alminshawi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ShoutcastServer
	{
	private final HttpServer server;

	// port 0: any free port (see getPort())
	public ShoutcastServer(int port, int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) throws IOException
		{
		// The counts and title stay fixed from start, where a live server updates them.
		final byte[] page = ("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
				+ currentListeners + "," + status + "," + peakListeners + "," + maxListeners + ","
				+ uniqueListeners + "," + bitrate + "," + songTitle + "</body></html>").getBytes(StandardCharsets.UTF_8);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/7.html", new HttpHandler()
			{
			@Override
			public void handle(HttpExchange exchange) throws IOException
				{
				exchange.getResponseHeaders().set("Content-Type", "text/html");
				exchange.sendResponseHeaders(200, page.length);
				OutputStream body = exchange.getResponseBody();
				body.write(page);
				body.close();
				}
			});
		}

	public int getPort()
		{
		return (server.getAddress().getPort());
		}

	public void start()
		{
		server.start();
		}

	public void stop()
		{
		server.stop(0);
		}

	public static void main(String[] args) throws IOException
		{
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8000;
		int[] values = {3, 1, 7, 32, 5, 128};
		for (int index = 0; index < values.length && index + 1 < args.length; index++)
			values[index] = Integer.parseInt(args[index + 1]);
		String songTitle = (args.length > 7) ? args[7] : "Surah Al-Fatiha";
		ShoutcastServer server = new ShoutcastServer(port, values[0], values[1], values[2], values[3], values[4], values[5], songTitle);
		server.start();
		System.out.println("Shoutcast stand-in: http://localhost:" + server.getPort() + "/7.html");
		}
	}

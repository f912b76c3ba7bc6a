/*
 * Runs an HTTP GET or a form-encoded POST on a new thread and hands the status code, plus the body
 * stream for a 200 answer, to the callback on that same thread. The stream is closed and the
 * connection dropped once the callback returns, so the callback must read the body before
 * returning.
 */
package com.brirator.nigaoecute;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

// HTTP通信 (別スレッドで実行し、結果をCallbackへ)
public class HttpRequest2
{
	interface Callback
	{
		void callback(int state, InputStream stream);
	}

	public static void Post(String url, String content, Callback callback)
	{
		new Thread(() -> request(url, content, callback)).start();
	}

	public static void Get(String url, Callback callback)
	{
		new Thread(() -> request(url, null, callback)).start();
	}

	// content が null なら GET。状態 0 は接続失敗
	private static void request(String url, String content, Callback callback)
	{
		// Stays 0 when opening, writing or reading the status throws, so the callback gets 0
		// instead of an HTTP status.
		int state = 0;
		InputStream stream = null;
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection)new URL(url).openConnection();
			if(content != null)
			{
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try(OutputStream out = connection.getOutputStream())
				{
					out.write(content.getBytes(StandardCharsets.UTF_8));
				}
			}
			state = connection.getResponseCode();
			// Any other status passes a null stream.
			if(state == HttpURLConnection.HTTP_OK) stream = connection.getInputStream();
		}
		catch(IOException e)
		{
		}
		try
		{
			callback.callback(state, stream);
		}
		finally
		{
			try { if(stream != null) stream.close(); } catch(IOException e) {}
			if(connection != null) connection.disconnect();
		}
	}
}

package com.jalvafen.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP helpers of the RPC client.
 */
public class IOUtils {

	/**
	 * Posts the body as UTF-8 with the given content type and returns the body of the reply. A
	 * reply with an error status throws IOException.
	 */
	public static String post(URL url, String body, String contentType) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			// For example "application/json" goes out as "application/json; charset=utf-8",
			// matching the bytes written below.
			connection.setRequestProperty("Content-Type", contentType + "; charset=utf-8");
			OutputStream out = connection.getOutputStream();
			try {
				out.write(body.getBytes("UTF-8"));
			} finally {
				out.close();
			}
			// Throws for a status of 400 or more, so an error body is never read.
			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream reply = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1; ) {
					reply.write(buffer, 0, n);
				}
				// Decoded only once all reads are in, so a multibyte character split between two
				// reads stays whole.
				return reply.toString("UTF-8");
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

}

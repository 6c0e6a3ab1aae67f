/*
 * Fetches a URL and returns the reply body as UTF-8 text, sending a form-encoded POST body when
 * one is given.
 */
package com.talnevo.shiguche;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class HttpDownloader {
	//GET请求，返回内容；失败时返回空字符串
	public String getJsonStr(String url) {
		return getJsonStr(url, null);
	}
	//body不为空时以POST提交表单，密码等不进URL
	public String getJsonStr(String url, String body) {
		try {
			URLConnection conn = new URL(url).openConnection();
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				// setDoOutput and writing the body make the request a POST. The body must be
				// written before getInputStream, which sends the request.
				conn.getOutputStream().write(body.getBytes("UTF-8"));
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Copies until read returns -1 at end of stream.
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			// Any I/O error, including a refused connection or an HTTP error status that makes
			// getInputStream throw, gives the empty string.
			return "";
		}
	}
}

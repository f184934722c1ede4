package com.pridero.ehome.net.http;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.pridero.ehome.ObjectMap;
import com.pridero.ehome.proto.DsProtocol;
import com.pridero.ehome.proto.DsProtocolException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;

/**
 * HTTP counterpart of Packet: makeSendBuffer fills params and url, SendRequest runs the request
 * on its own thread, processResult decodes the body into data, and the handler then gets data
 * plus "errno" and "errmsg".
 */
public abstract class HttpPacket {
	protected Context context;
	protected Handler handler;
	protected int errNo = 0;
	protected String errMsg = null;
	protected Bundle data = null;
	protected String url;
	protected Params params = new Params();
	protected DsProtocol proto = DsProtocol.getInstance();

	/**
	 * Request parameters, form-encoded as UTF-8.
	 */
	public static class Params {
		private StringBuilder sb = new StringBuilder();

		public void add(String name, String value) {
			try {
				sb.append(sb.length() > 0 ? "&" : "").append(URLEncoder.encode(name, "UTF-8")).append('=')
						.append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		public String toString() {
			return sb.toString();
		}
	}

	/**
	 * Builds a request by simple class name from this package; a missing or non-instantiable
	 * class leaves the result null.
	 */
	public static HttpPacket clone(Context context, String clsName, Handler handler) {
		HttpPacket pkt = null;
		String pkg = HttpPacket.class.getPackage().getName();
		try {
			pkt = (HttpPacket) Class.forName(pkg + "." + clsName).newInstance();
			pkt.context = context;
			pkt.handler = handler;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return pkt;
	}

	public abstract int makeSendBuffer(Bundle bundle);

	protected abstract void processResult(String json) throws IOException, DsProtocolException, JSONException;

	/**
	 * method is "GET" (params in the query string) or "POST" (params as a form body).
	 */
	public void SendRequest(final String method) {
		new Thread() {
			public void run() {
				request(method);
			}
		}.start();
	}

	private void request(String method) {
		errNo = 0;
		errMsg = "";
		data = new Bundle();
		try {
			processResult(fetch(method));
		} catch (IOException | JSONException ex) {
			errNo = 100;
			fail(ex);
		} catch (DsProtocolException ex) {
			// As in Packet: status 3 is a wrong password, a nonzero errNo set by the subclass
			// (the server's "result") is kept, and otherwise the error is 100.
			if (ex.getStatus() == 3)
				errNo = 3;
			else if (errNo == 0)
				errNo = 100;
			fail(ex);
		}
		if (handler != null) {
			Message msg = new Message();
			data.putInt("errno", errNo);
			data.putString("errmsg", errMsg);
			msg.setData(data);
			handler.sendMessage(msg);
		}
		data = null;
	}

	/**
	 * A url that is not absolute is taken relative to gcfg "cfgurl" (the service host).
	 */
	private String fetch(String method) throws IOException {
		String u = url == null ? "" : url;
		if (!u.startsWith("http"))
			u = ObjectMap.getInstance().getString("cfgurl") + u;
		boolean post = "POST".equals(method);
		String query = params.toString();
		if (!post && query.length() > 0)
			u += (u.indexOf('?') < 0 ? "?" : "&") + query;
		HttpURLConnection conn = (HttpURLConnection) new URL(u).openConnection();
		try {
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod(post ? "POST" : "GET");
			if (post) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(query.getBytes("UTF-8"));
				out.close();
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0)
				body.write(buf, 0, n);
			in.close();
			return body.toString("UTF-8").trim();
		} finally {
			conn.disconnect();
		}
	}

	protected void fail(Exception e) {
		errMsg = e.getClass().getName() + ": " + e.getMessage();
		e.printStackTrace();
	}
}

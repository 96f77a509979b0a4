/*
 * Sends GET, form POST and multipart POST requests, and turns each one into a string answer. Each
 * public call first passes its URL through target. execute then builds a new client with its own
 * single-connection manager, sends the request, reads the whole body and closes the client, so no
 * connection or cookie carries over between calls. https goes through the TLS factory below, and
 * plain http goes through the library's default socket factory.
 */
package com.ixroza.armor.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.Consts;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Requests to the agent's server. Each answers with the response body, trimmed, or null when the
 * request fails. Where the system property armor.server is set (e.g. http://127.0.0.1:8765),
 * every request goes there instead, keeping the URL's path.
 */
public class HelperHttp {

	public static String postData(String url, List<NameValuePair> values) {
		HttpPost post = new HttpPost(target(url));
		// The values are form-encoded as UTF-8; for example, name "a b" becomes name=a+b in the
		// body.
		post.setEntity(new UrlEncodedFormEntity(values, Consts.UTF_8));
		return execute(post);
	}

	public static String getResponseFromURL(String url, Hashtable<String, String> params) {
		List<NameValuePair> values = new ArrayList<NameValuePair>();
		// Hashtable order is unspecified, so the parameter order in the query may vary between
		// calls; a Hashtable never holds null keys or values.
		for (Map.Entry<String, String> e : params.entrySet()) {
			values.add(new BasicNameValuePair(e.getKey(), e.getValue()));
		}
		// The url is expected to have no query of its own. An empty table leaves a trailing "?".
		return execute(new HttpGet(target(url) + "?" + URLEncodedUtils.format(values, "UTF-8")));
	}

	public static String uploadFile(File file, String session, String agentId, String url) {
		HttpPost post = new HttpPost(target(url));
		// The file goes in the part named "file" with the library's default binary content type;
		// the session and agent id go as text parts.
		post.setEntity(MultipartEntityBuilder.create().addBinaryBody("file", file)
				.addTextBody("sessionid", session).addTextBody("agentid", agentId).build());
		return execute(post);
	}

	public static boolean isNetworkAvailable(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// False when no network is active, or when the active one is not connected yet.
		return info != null && info.isConnected();
	}

	static String target(String url) {
		String server = System.getProperty("armor.server");
		if (server == null || server.length() == 0)
			return url;
		// Only the raw path is kept, and the host, port, query and fragment of url are dropped.
		// For example, path /app/api/x.php with query a=1 becomes the server value followed by
		// /app/api/x.php. A malformed url makes URI.create throw IllegalArgumentException.
		return server + URI.create(url).getRawPath();
	}

	/**
	 * https with the platform's trusted certificates and the host name checked against the server's
	 * certificate. httpclient's own TLS factory can't be used: the platform's org.apache.http.conn.ssl
	 * classes stand in the way of its set-up.
	 */
	private static final LayeredConnectionSocketFactory TLS = new LayeredConnectionSocketFactory() {
		@Override
		public Socket createSocket(HttpContext context) {
			// A plain socket that is not connected yet; connectSocket connects it and only then
			// wraps it in TLS.
			return new Socket();
		}

		@Override
		public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
				InetSocketAddress localAddress, HttpContext context) throws IOException {
			if (localAddress != null)
				socket.bind(localAddress);
			socket.connect(remoteAddress, connectTimeout);
			// The host name, not the resolved address, is passed, so the certificate is checked
			// against the name the URL used.
			return createLayeredSocket(socket, host.getHostName(), remoteAddress.getPort(), context);
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context)
				throws IOException {
			// autoClose is true, so closing the TLS socket also closes the plain socket under it.
			SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket,
					target, port, true);
			SSLParameters parameters = ssl.getSSLParameters();
			// With HTTPS identification, the handshake fails when the certificate does not match
			// target.
			parameters.setEndpointIdentificationAlgorithm("HTTPS");
			ssl.setSSLParameters(parameters);
			// Handshaking here makes certificate and host-name failures surface as an IOException
			// during connect, which execute logs and turns into null.
			ssl.startHandshake();
			return ssl;
		}
	};

	private static String execute(HttpUriRequest request) {
		CloseableHttpClient client = HttpClients.custom().setConnectionManager(new BasicHttpClientConnectionManager(
				RegistryBuilder.<ConnectionSocketFactory> create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory()).register("https", TLS)
						.build())).build();
		try {
			HttpResponse response = client.execute(request);
			// The body is read in full even for a non-200 status; for example, the body of a 404
			// page is read and then discarded as null.
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				return null;
			return body.trim();
		} catch (IOException e) {
			Utils.printLog("HelperHttp", request.getURI() + ": " + e);
			return null;
		} finally {
			try {
				client.close();
			} catch (IOException e) {
				Utils.printLog("HelperHttp", e.toString());
			}
		}
	}
}

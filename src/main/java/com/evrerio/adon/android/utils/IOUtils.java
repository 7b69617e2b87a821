/*
 * One shared IOUtils posts a JSON string to a URL with the SDK version header. It builds a fresh
 * client for each call and closes both the response and the client before returning. The body is
 * buffered first, so the caller can still read the returned response. A 503 becomes
 * ServiceUnavailableException, and every other status, errors included, comes back as a normal
 * response for the caller to check.
 */
package com.evrerio.adon.android.utils;

import com.evrerio.adon.android.exception.ServiceUnavailableException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

/**
 * Posts JSON to the ad server. The client honours the standard proxy settings
 * (http.proxyHost, http.proxyPort), so every request can be sent through a proxy.
 */
public class IOUtils {
	private static IOUtils instance;

	/**
	 * Synchronized, so two threads calling it first still share one instance.
	 */
	public static synchronized IOUtils instance() {
		if (instance == null) {
			instance = new IOUtils();
		}
		return instance;
	}

	/**
	 * Returns the response with its body read into memory, so it stays readable after the call.
	 */
	public HttpResponse connectJSONServer(String json, String url, String sdkVersion)
			throws IOException, URISyntaxException, ServiceUnavailableException, GeneralSecurityException {
		// An invalid url throws URISyntaxException before any network use.
		HttpPost post = new HttpPost(new URI(url));
		post.setHeader("X-ADON-SDK_VERSION", sdkVersion);
		post.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));

		// The ad server URLs are plain http. Registering that scheme alone keeps the client off the
		// SSL classes, whose legacy namesakes some Android versions still carry.
		CloseableHttpClient client = HttpClientBuilder.create().useSystemProperties()
				.setConnectionManager(new BasicHttpClientConnectionManager(RegistryBuilder
						.<ConnectionSocketFactory> create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
				.build();
		try {
			CloseableHttpResponse response = client.execute(post);
			try {
				// The 503 check comes before buffering, and the finally below still closes the
				// response.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_SERVICE_UNAVAILABLE) {
					throw new ServiceUnavailableException(url);
				}
				if (response.getEntity() != null) {
					// Reads the whole body into memory while the connection is still open. Without
					// this, the closes below would leave the caller an unreadable stream.
					response.setEntity(new BufferedHttpEntity(response.getEntity()));
				}
				return response;
			} finally {
				// Closing releases the connection, and the buffered entity stays readable.
				response.close();
			}
		} finally {
			client.close();
		}
	}
}

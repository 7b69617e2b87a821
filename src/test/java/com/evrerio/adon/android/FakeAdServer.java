/*
 * A JUnit rule that, before each test, sets up an Activity with the permissions granted, starts an
 * HttpServer on a free loopback port and points the JVM's HTTP proxy settings at it, so every
 * plain-http request the SDK makes arrives here whatever host it names. Each request's JSON body
 * is recorded in requests and then answered by the swappable answer, which by default replies
 * status 0 with no body. Tests read requests through to and await, and waitUntil and settle let
 * the SDK's background threads and main-looper posts run before a check.
 */
package com.evrerio.adon.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;

/**
 * The ad server of a test, on a free local port that the proxy settings IOUtils honours point at,
 * and the Activity the SDK runs in, with the permissions the manifest asks.
 */
public class FakeAdServer extends ExternalResource {

	/** One request: the URL the SDK sent it to and its JSON body. */
	public static class Request {
		public final String url;
		public final JSONObject body;

		Request(String url, JSONObject body) {
			this.url = url;
			this.body = body;
		}
	}

	/**
	 * Runs on the server's thread; an exception is printed, and the exchange is closed anyway.
	 */
	public interface Answer {
		void answer(Request request, HttpExchange exchange) throws Exception;
	}

	/**
	 * Filled by the server's threads while the test thread reads; it is copy-on-write so that each
	 * read walks a stable snapshot, it keeps arrival order, and it is never cleared during a test.
	 */
	public final List<Request> requests = new CopyOnWriteArrayList<Request>();
	/**
	 * Volatile so that a test's replacement is seen by the server thread that handles the next
	 * request.
	 */
	public volatile Answer answer = (request, exchange) -> reply(exchange, "0", "");
	public Activity activity;
	private HttpServer server;

	@Override
	protected void before() throws Throwable {
		activity = Robolectric.setupActivity(Activity.class);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.READ_PHONE_STATE);
		// Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// One context for "/" catches every path.
		server.createContext("/", exchange -> {
			try {
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				// The body must be JSON; if it isn't, the constructor throws, the request is not
				// recorded and nothing is answered before the close.
				Request request = new Request(exchange.getRequestURI().toString(), new JSONObject(body));
				requests.add(request);
				answer.answer(request, exchange);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				exchange.close();
			}
		});
		server.start();
		// Only the http.* properties are set, so only plain-http traffic is routed here.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	/** Drops the SDK's singleton, with its location updates, so the next test starts anew. */
	@Override
	protected void after() {
		AdManager.getInstance(activity).remove(activity);
		// A delay of 0 stops the server at once, without waiting for exchanges in progress.
		server.stop(0);
	}

	/**
	 * A null status leaves out X-ADON-STATUS; headers come as name, value pairs, read two at a
	 * time.
	 */
	public static void reply(HttpExchange exchange, String status, String body, String... headers) throws Exception {
		if (status != null) {
			exchange.getResponseHeaders().set("X-ADON-STATUS", status);
		}
		for (int i = 0; i < headers.length; i += 2) {
			exchange.getResponseHeaders().set(headers[i], headers[i + 1]);
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// A length of -1 tells HttpServer there is no body, so reply(x, "0", "") sends headers
		// only, while a 5-byte body is sent with length 5.
		exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Answers with a 320x48 banner. */
	public static void ad(HttpExchange exchange, String adId, int refreshTime, boolean notPassed) throws Exception {
		// Five header pairs give the id, a 320x48 size, the refresh time in seconds and
		// X-ADON-PASSED, which takes the notPassed argument as it is given.
		reply(exchange, "0", "<a href=\"http://www.adserver.example/landing\">Visit</a>", "X-ADON-AD_ID", adId,
				"X-ADON-AD_WIDTH", "320", "X-ADON-AD_HEIGHT", "48", "X-ADON-REFRESH_TIME",
				String.valueOf(refreshTime), "X-ADON-PASSED", String.valueOf(notPassed));
	}

	/** The requests so far whose URL ends with the suffix. */
	public List<Request> to(String suffix) {
		// A new list on each call, so later requests do not change what a caller holds.
		List<Request> found = new ArrayList<Request>();
		for (Request request : requests) {
			if (request.url.endsWith(suffix)) {
				found.add(request);
			}
		}
		return found;
	}

	/** Waits until count requests to the suffix have come, and returns them. */
	public List<Request> await(String suffix, int count) throws Exception {
		// Returns at least count requests and possibly more, so callers pick the one they want by
		// index.
		waitUntil(() -> to(suffix).size() >= count);
		return to(suffix);
	}

	/** Waits, running what the SDK's threads post to the main looper, until the condition holds. */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		// Fails the test after 10 seconds of wall time.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Runs the tasks the SDK's threads posted to the main looper, such as listener calls,
			// then sleeps so those threads can progress.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// One more idle so that anything posted as the condition became true has also run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Gives a wrongly started request time to arrive, before a test checks that none did. */
	public static void settle() throws Exception {
		// Waits 300 ms of wall time for background threads, then runs the tasks they posted.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
	}
}

/*
 * Executes one HTTP request on a new Apache client built for each call, either inline or on a new
 * thread. The client gets connect and socket timeouts and a connection manager that knows only the
 * http scheme. The listener receives the response, or an error flag when execute throws an
 * IOException. The response and the client are closed after the listener returns.
 */
package com.melvarex.utils;

import java.io.IOException;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

/**
 * Sends one request with the Apache HTTP client and hands the response to a listener.
 */
public class FCHttpClient {

	// Same limits as PostRestTask: the ad GETs share the AsyncTask serial queue with the
	// web-service calls, so a silent host must not hold it.
	private static final int CONNECT_TIMEOUT = 3000;
	/**
	 * In milliseconds: five seconds without data on an open connection aborts the read.
	 */
	private static final int SOCKET_TIMEOUT = 5000;

	/**
	 * With async false the request runs on the calling thread, and the listener is called before
	 * this returns. With async true it runs on a new thread. The response entity can be read only
	 * inside the listener: the connection is released when it returns.
	 */
	public static void sendRequest(final HttpUriRequest request, final FCHttpResponseListener listener, boolean async) {
		Runnable requestRunnable = new Runnable() {
			@Override
			public void run() {
				executeRequest(request, listener);
			}
		};
		if (async) {
			// The listener then runs on that new thread, so any UI work it does has to be posted
			// to the main thread.
			new Thread(requestRunnable).start();
		} else {
			requestRunnable.run();
		}
	}

	private static void executeRequest(HttpUriRequest request, FCHttpResponseListener listener) {
		RequestConfig requestConfig = RequestConfig.custom()
				.setConnectTimeout(CONNECT_TIMEOUT)
				.setSocketTimeout(SOCKET_TIMEOUT)
				.build();
		// Plain http only: the builder's default https factory needs hostname-verifier classes that
		// the Android runtime jar ships in an older form. The ad server URL is http.
		Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory())
				.build();
		// A new client and a single-connection BasicHttpClientConnectionManager for each request,
		// so no connection is reused between calls.
		CloseableHttpClient httpClient = HttpClients.custom()
				.setConnectionManager(new BasicHttpClientConnectionManager(socketFactoryRegistry))
				.setDefaultRequestConfig(requestConfig)
				.build();
		CloseableHttpResponse response = null;
		try {
			try {
				// An https URL finds no registered scheme; Apache's UnsupportedSchemeException is
				// an IOException, so it reaches the listener as error true.
				response = httpClient.execute(request);
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Only a transport failure is an error; a non-200 status is passed on as a response.
			if (response == null) {
				listener.onResponseReceived(null, true);
			} else {
				listener.onResponseReceived(response, false);
			}
		} finally {
			try {
				if (response != null) {
					// The finally block runs even if the listener throws, so the response is
					// closed in every case.
					response.close();
				}
				// Closing the client also shuts down its connection manager.
				httpClient.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}

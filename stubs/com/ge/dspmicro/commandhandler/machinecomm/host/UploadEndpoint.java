/*
 * Stand-in for the cloud's upload endpoint, which can't be had: it prints each request it receives and answers 200.
 */
package com.ge.dspmicro.commandhandler.machinecomm.host;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpStatus;

/**
 * Listens on 127.0.0.1 at the port given as the first argument.
 */
public class UploadEndpoint {

	/**
	 * Start the endpoint.
	 * 
	 * @param args
	 *            the port
	 * @throws IOException
	 *             when the port cannot be bound
	 */
	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n"
					+ readBody(exchange.getRequestBody()) + "\n");
			exchange.sendResponseHeaders(HttpStatus.SC_OK, -1);
			exchange.close();
		});
		server.start();
		System.out.println("Listening on http://127.0.0.1:" + server.getAddress().getPort());
	}

	/**
	 * Read a request body.
	 * 
	 * @param in
	 *            the body
	 * @return the body as UTF-8 text
	 * @throws IOException
	 *             when the body cannot be read
	 */
	public static String readBody(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			body.write(buffer, 0, n);
		}
		return new String(body.toByteArray(), StandardCharsets.UTF_8);
	}
}

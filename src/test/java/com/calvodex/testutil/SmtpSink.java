/*
 * Listens on a free loopback port and serves one connection at a time on a daemon thread. It
 * answers SMTP commands and stores each message's DATA text in mails for tests to read. close
 * stops the accept loop.
 */
package com.calvodex.testutil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A minimal SMTP server on 127.0.0.1 that accepts every mail and keeps its DATA text. */
public class SmtpSink implements AutoCloseable {
	/**
	 * CopyOnWriteArrayList is used because the sink thread adds to it while the test thread reads
	 * it.
	 */
	public final List<String> mails = new CopyOnWriteArrayList<>();
	private final ServerSocket server;

	public SmtpSink() throws Exception {
		// Port 0 lets the system pick a free port, which port() reports. The backlog is 5.
		server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				// An exception ends only the current connection. After close, accept throws and
				// the loop condition then ends the thread.
				try (Socket s = server.accept()) {
					serve(s);
				} catch (Exception e) {
					// closed
				}
			}
		}, "smtp-sink");
		// As a daemon, the thread does not keep the JVM running.
		t.setDaemon(true);
		t.start();
	}

	public int port() {
		return server.getLocalPort();
	}

	private void serve(Socket s) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
		OutputStream out = s.getOutputStream();
		out.write("220 sink\r\n".getBytes());
		String line;
		while ((line = in.readLine()) != null) {
			// Commands are matched case-insensitively.
			String cmd = line.toUpperCase();
			if (cmd.startsWith("DATA")) {
				out.write("354 go\r\n".getBytes());
				StringBuilder sb = new StringBuilder();
				while ((line = in.readLine()) != null && !line.equals(".")) sb.append(line).append('\n');
				mails.add(sb.toString());
				out.write("250 ok\r\n".getBytes());
			} else if (cmd.startsWith("QUIT")) {
				out.write("221 bye\r\n".getBytes());
				return;
			} else {
				// Every other command, including HELO, MAIL and RCPT, gets 250.
				out.write("250 ok\r\n".getBytes());
			}
		}
	}

	@Override
	public void close() throws Exception {
		server.close();
	}
}

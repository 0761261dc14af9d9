/*
 * Handles one connection: it polls every 500 ms until the socket reports authentication, sends one
 * plain greeting, then waits for the client to close the connection.
 */
package garvotec.test.service;

import garvotec.service.authsocket.AuthSocketServer;

import org.apache.hadoop.hbase.util.Threads;

class ServerAction implements Runnable {
	AuthSocketServer server;

	public ServerAction(AuthSocketServer server) {
		this.server = server;
	}

	@Override
	public void run() {
		System.out.println("\nAccepted a client!!");

		while (!server.isAuthenticated()) {
			Threads.sleep(500);
			System.out.println("... waiting for auth ...");
		}
		System.out.println("A client authenticated, sessionKey = \n\t" + server.getSessionKey());
		try {
			// The greeting is written raw with no length prefix; ClientAssumeUPDPSClient reads it
			// with a single fixed-size read.
			server.getOutputStream().write("Welcome To UPDPS".getBytes());
			server.getOutputStream().flush();
			System.out.println("Data is sent to client");
			Threads.sleep(1500);
			server.waitUntilClose();
			System.out.println("Connection Closed");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}

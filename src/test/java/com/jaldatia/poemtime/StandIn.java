package com.jaldatia.poemtime;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

/**
 * Starts the stand-in for the download server and the ad backend (stubs/server.py) when it is not
 * running already; it stops with the tests' JVM. Its log goes to target/stand-in.log.
 */
class StandIn {

	private static Process process;

	static synchronized void ensureRunning() throws Exception {
		if (answers())
			return;
		process = new ProcessBuilder("python3", "stubs/server.py").redirectErrorStream(true)
				.redirectOutput(new File("target/stand-in.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		for (int i = 0; i < 100 && !answers(); i++)
			Thread.sleep(100);
	}

	private static boolean answers() {
		try (Socket socket = new Socket("downloads.example", 80)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}

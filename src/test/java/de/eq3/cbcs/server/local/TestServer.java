package de.eq3.cbcs.server.local;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

/**
 * Starts, once per test run, the server as LocalServer.main does, against the stand-ins of stubs/
 * on a socat pseudo-terminal pair, with conf/localserver.properties pointed at a fresh data
 * folder. Tests talk to it over XML-RPC on port 2010 and drive the simulated devices through the
 * stand-in's control port.
 */
public final class TestServer {

	private static final List<Process> processes = new ArrayList<Process>();
	private static int controlPort;
	private static int keyServerPort;
	private static File dataFolder;
	private static Object[] devicesAtStart;
	private static String propertiesPath;
	private static Process server;

	private TestServer() {
	}

	public static synchronized void start() throws Exception {
		if (dataFolder != null) {
			return;
		}
		dataFolder = Files.createTempDirectory("localserver-test").toFile();
		String tty = "/tmp/ttyRF-test-" + ProcessHandle.current().pid();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> processes.forEach(Process::destroyForcibly)));
		start(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + tty + "0", "pty,raw,echo=0,link=" + tty + "1"));
		waitFor(() -> new File(tty + "1").exists(), "socat pty pair");

		ProcessBuilder coprocessor = new ProcessBuilder("java", "stubs/RfCoprocessorStandIn.java", tty + "1");
		coprocessor.environment().put("RF_STANDIN_CONTROL_PORT", "0");
		controlPort = Integer.parseInt(readUntil(start(coprocessor), "control port "));
		keyServerPort = freePort();
		startKeyServer();

		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream("conf/localserver.properties")) {
			properties.load(in);
		}
		properties.setProperty("Adapter.1.Port", tty + "0");
		properties.setProperty("Persistence.Folder", new File(dataFolder, "data").getPath());
		properties.setProperty("Legacy.HandlersFilename", new File(dataFolder, "LegacyService.handlers").getPath());
		properties.setProperty("KeyServer.Gateway.Port", String.valueOf(keyServerPort));
		properties.setProperty("Legacy.ResponseTimeout", "15");
		properties.setProperty("Eventbus.Command.Shell.Enabled", "true");
		File propertiesFile = new File(dataFolder, "localserver.properties");
		try (FileOutputStream out = new FileOutputStream(propertiesFile)) {
			properties.store(out, "test");
		}
		propertiesPath = propertiesFile.getPath();
		startServer();
		devicesAtStart = (Object[]) call("listDevices");
	}

	/**
	 * Starts the server the README's way, as a process of its own, and waits until it answers with
	 * its access point.
	 */
	private static void startServer() throws Exception {
		// the server of the test class before may still be going away
		waitFor(() -> {
			try (Socket socket = new Socket("127.0.0.1", 2010)) {
				return false;
			} catch (IOException e) {
				return true;
			}
		}, "port 2010 free");
		server = start(new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), LocalServer.class.getName(), propertiesPath)
				.redirectOutput(new File(dataFolder, "server.log")));
		waitFor(() -> {
			try {
				Object[] interfaces = (Object[]) call("listBidcosInterfaces");
				return interfaces.length == 1;
			} catch (Exception e) {
				return false;
			}
		}, "server on port 2010 with its access point");
	}

	/**
	 * Types a line into the server's event bus command shell.
	 */
	public static void shell(String line) throws IOException {
		server.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
		server.getOutputStream().flush();
	}

	/**
	 * Waits for a line of the server's output that contains all the texts.
	 */
	public static void awaitOutput(String... texts) throws Exception {
		waitFor(() -> Files.readAllLines(new File(dataFolder, "server.log").toPath()).stream()
				.anyMatch(line -> java.util.Arrays.stream(texts).allMatch(line::contains)), String.join(", ", texts));
	}

	/**
	 * Stops the server process and starts it again on the same data.
	 */
	public static synchronized void restart() throws Exception {
		server.destroy();
		server.waitFor();
		processes.remove(server);
		startServer();
	}

	/**
	 * What listDevices answered right after the start, before any test paired a device.
	 */
	public static Object[] getDevicesAtStart() {
		return devicesAtStart;
	}

	/**
	 * Starts the key server stand-in (again, after {@link #stopKeyServer()}).
	 */
	public static synchronized void startKeyServer() throws Exception {
		readUntil(start(new ProcessBuilder("java", "stubs/KeyServerStandIn.java", String.valueOf(keyServerPort))), "");
	}

	public static synchronized void stopKeyServer() throws Exception {
		for (Process process : new ArrayList<Process>(processes)) {
			if (process.info().commandLine().orElse("").contains("KeyServerStandIn")) {
				process.destroy();
				process.waitFor();
				processes.remove(process);
			}
		}
	}

	public static File getHandlersFile() {
		return new File(dataFolder, "LegacyService.handlers");
	}

	public static XmlRpcClient api() throws Exception {
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(new URL("http://127.0.0.1:2010"));
		config.setReplyTimeout(60000);
		XmlRpcClient client = new XmlRpcClient();
		client.setConfig(config);
		return client;
	}

	public static Object call(String method, Object... params) throws Exception {
		return api().execute(method, params);
	}

	/**
	 * Sends one typed line to the RF coprocessor stand-in and returns its answer.
	 */
	public static String standIn(String line) throws IOException {
		try (Socket socket = new Socket("127.0.0.1", controlPort);
				Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
			out.write(line + "\n");
			out.flush();
			StringBuilder reply = new StringBuilder();
			for (String replyLine; (replyLine = in.readLine()) != null && !replyLine.isEmpty();) {
				reply.append(replyLine).append('\n');
			}
			return reply.toString();
		}
	}

	public static final String SWITCH = "3014F711A0000000000000A1";
	public static final String BUTTON = "3014F711A0000000000000B2";
	public static final String CONTACT = "3014F711A0000000000000C3";

	/**
	 * Pairs the stand-in devices (switch, button, contact) through the key server unless the server
	 * knows them already.
	 */
	public static void ensurePaired(String... devices) throws Exception {
		for (String device : devices) {
			String deviceID = device.equals("switch") ? SWITCH : device.equals("button") ? BUTTON : CONTACT;
			if (!isKnown(deviceID)) {
				call("setInstallMode", Boolean.TRUE, 60);
				waitFor(() -> (Integer) call("getInstallMode") > 0, "install mode on");
				standIn("pair " + device);
				waitFor(() -> isKnown(deviceID), device + " paired");
				call("setInstallMode", Boolean.FALSE, 0);
			}
		}
	}

	public static boolean isKnown(String deviceID) throws Exception {
		for (Object description : (Object[]) call("listDevices")) {
			if (deviceID.equals(((java.util.Map<?, ?>) description).get("ADDRESS"))) {
				return true;
			}
		}
		return false;
	}

	public interface Condition {
		boolean met() throws Exception;
	}

	public static void waitFor(Condition condition, String what) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.met()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(100);
		}
	}

	private static Process start(ProcessBuilder builder) throws IOException {
		builder.redirectErrorStream(true);
		Process process = builder.start();
		processes.add(process);
		return process;
	}

	/**
	 * Reads the process's output until a line starts with prefix; returns the rest of that line.
	 * The output is drained on a daemon thread afterwards.
	 */
	private static String readUntil(Process process, String prefix) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		for (String line; (line = reader.readLine()) != null;) {
			if (line.startsWith(prefix)) {
				Thread drain = new Thread(() -> {
					try {
						while (reader.readLine() != null) {
						}
					} catch (IOException e) {
					}
				});
				drain.setDaemon(true);
				drain.start();
				return line.substring(prefix.length()).trim();
			}
		}
		throw new IOException("process ended before '" + prefix + "'");
	}

	private static int freePort() throws IOException {
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}

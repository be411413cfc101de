package com.dc.messageserver;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * A broker in a JVM of its own, started as the README starts it: console.Main from the project's
 * jar and target/lib, in a server home holding a copy of config/.
 */
public class BrokerProcess {
	public static final File BASE = new File(System.getProperty("basedir", System.getProperty("user.dir")));

	/**
	 * Added to every port of a test home (TEST_PORT_OFFSET in the environment), so that test runs
	 * in several checkouts of one machine do not meet; 0 in CI.
	 */
	public static final int OFFSET = Integer.parseInt(System.getenv().getOrDefault("TEST_PORT_OFFSET", "0"));

	public final File home;
	private Process process;
	private final StringBuffer output = new StringBuffer();

	public BrokerProcess(File home) {
		this.home = home;
	}

	/** A new server home under target/homes holding a copy of config/ and console/. */
	public static File newHome(String name) throws IOException {
		File home = new File(BASE, "target/homes/" + name + "-" + System.nanoTime());
		copy(new File(BASE, "config").toPath(), new File(home, "config").toPath());
		copy(new File(BASE, "console").toPath(), new File(home, "console").toPath());
		Path xml = new File(home, "config/messageserver.xml").toPath();
		Matcher m = Pattern.compile("(port=\")(\\d+)").matcher(new String(Files.readAllBytes(xml), StandardCharsets.UTF_8));
		StringBuffer text = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(text, m.group(1) + port(Integer.parseInt(m.group(2))));
		}
		m.appendTail(text);
		Files.write(xml, text.toString().getBytes(StandardCharsets.UTF_8));
		return home;
	}

	/** A port of the shipped config, as a test home has it. */
	public static int port(int port) {
		return port + OFFSET;
	}

	/** The admin address of a test home's broker. */
	public static URI adminURI() throws URISyntaxException {
		return new URI("tcp://127.0.0.1:" + port(9000));
	}

	private static void copy(Path from, Path to) throws IOException {
		if (!from.toFile().exists()) {
			return;
		}
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				Path target = to.resolve(from.relativize(p).toString());
				if (p.toFile().isDirectory()) {
					target.toFile().mkdirs();
				} else {
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/** Replaces text in the home's messageserver.xml. */
	public static void edit(File home, String from, String to) throws IOException {
		Path xml = new File(home, "config/messageserver.xml").toPath();
		String text = new String(Files.readAllBytes(xml), StandardCharsets.UTF_8);
		if (!text.contains(from)) {
			fail("messageserver.xml holds no " + from);
		}
		Files.write(xml, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
	}

	public static String javaCommand() {
		return System.getProperty("java.home") + "/bin/java";
	}

	public static String classPath() {
		return new File(BASE, "target/message-server-1.0.jar") + File.pathSeparator + new File(BASE, "target/lib") + "/*";
	}

	/** The command line of a JVM with the native libraries, the class path and the main class. */
	public static List<String> command(List<String> jvmArgs, String classPath, String mainClass, String... args) {
		List<String> cmd = new ArrayList<String>();
		cmd.add(javaCommand());
		cmd.add("-Djava.library.path=" + new File(BASE, "target/native"));
		cmd.addAll(jvmArgs);
		cmd.add("-cp");
		cmd.add(classPath);
		cmd.add(mainClass);
		cmd.addAll(Arrays.asList(args));
		return cmd;
	}

	/** Starts a JVM in the home with the given main class and arguments, collecting its output. */
	public Process launch(List<String> jvmArgs, String mainClass, String... args) throws IOException {
		final Process p = new ProcessBuilder(command(jvmArgs, classPath(), mainClass, args)).directory(home).redirectErrorStream(true).start();
		Thread reader = new Thread() {
			public void run() {
				byte[] buf = new byte[4096];
				try (InputStream in = p.getInputStream()) {
					int n;
					while ((n = in.read(buf)) > 0) {
						output.append(new String(buf, 0, n, StandardCharsets.UTF_8));
					}
				} catch (IOException e) {
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
		return p;
	}

	/** Starts the broker and waits until it says it is started. */
	public BrokerProcess start(String... jvmArgs) throws Exception {
		process = launch(Arrays.asList(jvmArgs), "com.dc.messageserver.console.Main");
		waitFor("MessageServer is already started", 60000);
		return this;
	}

	public void waitFor(String text, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!output.toString().contains(text)) {
			if (System.currentTimeMillis() > end || (process != null && !process.isAlive() && !output.toString().contains(text))) {
				fail("no '" + text + "' from the broker:\n" + output);
			}
			Thread.sleep(100);
		}
	}

	public String output() {
		return output.toString();
	}

	public Process process() {
		return process;
	}

	/** Ends the broker's JVM as a kill does; its shutdown hook stops the broker. */
	public void stop() throws InterruptedException {
		if (process != null && process.isAlive()) {
			process.destroy();
			process.waitFor();
		}
	}
}

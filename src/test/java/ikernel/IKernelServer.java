/*
 * Runs the server for the tests. The constructor copies the run folder into a temporary folder and
 * edits its config.ini with a free port and a 300 ms cycle. start saves that file, writes a jar
 * that holds only a manifest naming ikernel.ServerMain and the test class path, and launches it as
 * a separate java process. send writes one command line and reads the answer as a count line
 * followed by that many lines. Static helpers wait for cycles and query or change the local
 * MariaDB database ikernel.
 */
package ikernel;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import com.nikhaldimann.inieditor.IniEditor;

/**
 * Starts the server as its start command does, `java -jar ../ikernel.jar` inside a copy of the run
 * folder (here a jar whose manifest names the test class path), and speaks to it over its port.
 */
class IKernelServer implements AutoCloseable {

	/**
	 * Cycle period in ms, written as ikerneltimer; cycles() waits in multiples of it.
	 */
	static final int TIMER = 300;
	static final String TEMP = "UGH1.SYS.G1*UGH1.SYS.TEMP.VALUE";

	final Path dir;
	final int port;
	final IniEditor config = new IniEditor();
	private Process process;
	private Socket socket;
	private BufferedInputStream in;
	private OutputStream out;

	IKernelServer(Path tmp) throws IOException {
		// The server runs in tmp/ikernel, and the jar and out.txt sit one level up in tmp, which
		// is where -jar ../ikernel.jar looks.
		dir = tmp.resolve("ikernel");
		// Only the top level of run is copied: Files.copy on a folder creates an empty folder
		// without its content.
		try (Stream<Path> files = Files.list(Paths.get("run"))) {
			Files.createDirectories(dir);
			for (Path f : (Iterable<Path>) files::iterator) Files.copy(f, dir.resolve(f.getFileName()));
		}
		port = freePorts();
		// The options stay in memory; set changes only this copy and start saves it, so every set
		// must come before start.
		config.load(dir.resolve("config.ini").toString());
		set("General", "port", "" + port).set("General", "ikerneltimer", "" + TIMER).set("General", "loadingtimer", "500");
	}

	IKernelServer set(String section, String option, String value) {
		// Adds the section first, so that an option can be set in a section that the copied
		// config.ini lacks.
		if (!config.hasSection(section)) config.addSection(section);
		config.set(section, option, value);
		return this;
	}

	IKernelServer start() throws Exception {
		config.save(dir.resolve("config.ini").toString());
		Manifest m = new Manifest();
		m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		m.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "ikernel.ServerMain");
		StringBuilder cp = new StringBuilder();
		for (String e : System.getProperty("java.class.path").split(File.pathSeparator)) {
			// File.toURI gives each entry as a file URI, with a trailing slash for folders, and
			// the entries are joined by spaces as the Class-Path attribute requires.
			cp.append(new File(e).toURI()).append(' ');
		}
		m.getMainAttributes().put(Attributes.Name.CLASS_PATH, cp.toString().trim());
		// The jar has no classes of its own; they are loaded through the Class-Path entries.
		new JarOutputStream(Files.newOutputStream(dir.resolveSibling("ikernel.jar")), m).close();
		// The working folder is dir, and stdout and stderr both go to out.txt, which output()
		// reads.
		process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-jar", "../ikernel.jar")
				.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolveSibling("out.txt").toFile()).start();
		connect();
		return this;
	}

	void connect() throws Exception {
		socket = null;
		// Retries every 200 ms while the server starts. It gives up, showing the server's output,
		// once k passes 150 (about 30 s) or when the process has ended.
		for (int k = 0; socket == null; k++) {
			try {
				socket = new Socket("localhost", port);
			} catch (IOException e) {
				if (k > 150 || !process.isAlive()) throw new IllegalStateException("server did not start:\n" + output());
				Thread.sleep(200);
			}
		}
		// a command left unanswered fails the test instead of hanging it
		socket.setSoTimeout(30000);
		in = new BufferedInputStream(socket.getInputStream());
		out = socket.getOutputStream();
		// Reading the greeting first leaves the stream at the start of the first answer.
		if (!line().startsWith("SIMPO Version")) throw new IllegalStateException("no greeting");
	}

	// The answer's lines, joined by "\n"
	String send(String command) throws IOException {
		out.write((command + "\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
		// Blank lines before the count line are skipped.
		String count = line();
		while (count.isEmpty()) count = line();
		StringBuilder sb = new StringBuilder();
		for (int n = Integer.parseInt(count.trim()); n > 0; n--) {
			// n > 1 puts \n between lines, so the lines "a" and "b" give "a\nb", and a count of 0
			// gives "".
			sb.append(line()).append(n > 1 ? "\n" : "");
		}
		return sb.toString();
	}

	// A line ends at '\n' alone; a '\r' before it is dropped
	private String line() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Bytes are gathered until '\n' and then decoded together as UTF-8, so multi-byte
		// characters such as the á in "Tag já existente" stay whole.
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0) throw new IOException("connection closed");
			b.write(c);
		}
		String s = b.toString(StandardCharsets.UTF_8);
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}

	String output() throws IOException {
		return Files.readString(dir.resolveSibling("out.txt"));
	}

	Process process() {
		return process;
	}

	static void cycles(int n) throws InterruptedException {
		// Adds 500 ms of margin to n periods; for example, cycles(2) sleeps 1100 ms.
		Thread.sleep(n * TIMER + 500);
	}

	static Connection db() throws Exception {
		return DriverManager.getConnection("jdbc:mariadb://localhost:3306/ikernel", "ikernel", "ikernel");
	}

	static long count(String sql, Object... params) throws Exception {
		try (Connection c = db(); PreparedStatement ps = c.prepareStatement(sql)) {
			// JDBC parameter indexes start at 1.
			for (int k = 0; k < params.length; k++) ps.setObject(k + 1, params[k]);
			ResultSet rs = ps.executeQuery();
			// Moves to the single row of a COUNT query.
			rs.next();
			return rs.getLong(1);
		}
	}

	static void update(String sql, Object... params) throws Exception {
		try (Connection c = db(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int k = 0; k < params.length; k++) ps.setObject(k + 1, params[k]);
			ps.executeUpdate();
		}
	}

	private static int freePorts() throws IOException {
		while (true) {
			// Holds a free port and the port after it open at once, then releases both and returns
			// the first; if the next port is taken, it tries another.
			try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(a.getLocalPort() + 1)) {
				return a.getLocalPort();
			} catch (IOException e) {
				// port + 1 is taken: try another
			}
		}
	}

	public void close() throws Exception {
		if (socket != null) socket.close();
		if (process != null) {
			// Ends the process and waits for it even when shutdown has already ended it, so the
			// test returns only after the server is gone.
			process.destroy();
			process.waitFor();
		}
	}
}

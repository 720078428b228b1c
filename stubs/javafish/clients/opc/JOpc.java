/*
 * Stand-in for the JOPC client library (Windows-only, no registry serves it) together with the OPC
 * server behind it, a device this machine doesn't have. A server's items and their values are the
 * properties file PROGID.properties in the working directory: connecting fails when there is no
 * such file, every read re-reads the file, a write stores the value into it, and an item absent
 * from it reads with bad quality.
 */
package javafish.clients.opc;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;

public class JOpc {

	private final File file;
	private boolean connected = false;

	public JOpc(String host, String serverProgID, String clientName) {
		file = new File(serverProgID + ".properties");
	}

	public void connect() throws ConnectivityException {
		if (!file.isFile()) throw new ConnectivityException("OPC server not found: " + file);
		connected = true;
	}

	public void synchReadItem(OpcItem item) throws ConnectivityException {
		String v = load().getProperty(item.getItemName());
		item.setQuality(v != null);
		if (v != null) item.setValue(v);
	}

	public void synchWriteItem(OpcItem item) throws ConnectivityException {
		Properties p = load();
		p.setProperty(item.getItemName(), item.getValue());
		try (Writer w = new FileWriter(file)) {
			p.store(w, null);
		} catch (IOException e) {
			throw new ConnectivityException(e.toString());
		}
	}

	public void disconnect() {
		connected = false;
	}

	private Properties load() throws ConnectivityException {
		if (!connected) throw new ConnectivityException("not connected");
		Properties p = new Properties();
		try (Reader r = new FileReader(file)) {
			p.load(r);
		} catch (IOException e) {
			throw new ConnectivityException(e.toString());
		}
		return p;
	}
}

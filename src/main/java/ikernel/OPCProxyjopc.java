/*
 * Implements OPCProxy's connect, read, write and disconnect with the JOpc library. connect opens
 * one JOpc client per server and makes one OpcItem per tag of that server. Both are kept in maps
 * keyed by the server and the tag, and read, write and disconnect look them up later.
 */
package ikernel;

import java.util.HashMap;
import java.util.Map;

import javafish.clients.opc.JOpc;
import javafish.clients.opc.OpcItem;

// Acesso OPC pela biblioteca JOPC (opclibrary = 1)
public class OPCProxyjopc extends OPCProxy {

	private Map<OPCServer, JOpc> clients = new HashMap<OPCServer, JOpc>();
	private Map<Tag, OpcItem> items = new HashMap<Tag, OpcItem>();

	public OPCProxyjopc(Configuration conf) {
		super(conf);
		// start runs here, after the field initializers have made the two maps, because connect
		// fills them.
		start();
	}

	protected void connect(OPCServer s) throws Exception {
		JOpc jopc = new JOpc(s.host, s.progid, "IKernel");
		jopc.connect();
		clients.put(s, jopc);
		for (Tag t : tagsOf(s)) {
			items.put(t, new OpcItem(item(t)));
		}
	}

	protected void read(OPCServer s, Tag t) throws Exception {
		OpcItem it = items.get(t);
		clients.get(s).synchReadItem(it);
		// Without the quality flag the tag keeps the BAD quality that ReadTags set before calling
		// read, and it also keeps its previous value and time.
		if (it.isQuality()) {
			t.setValue(it.getValue());
			t.setQuality(GOOD);
			t.setTime(System.currentTimeMillis());
		}
	}

	protected void write(OPCServer s, Tag t) throws Exception {
		OpcItem it = items.get(t);
		it.setValue(t.getValue());
		clients.get(s).synchWriteItem(it);
	}

	protected void disconnect(OPCServer s) {
		clients.remove(s).disconnect();
	}
}

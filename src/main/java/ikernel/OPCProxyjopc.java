package ikernel;

import java.util.HashMap;
import java.util.Map;

import javafish.clients.opc.JOpc;
import javafish.clients.opc.OpcGroup;
import javafish.clients.opc.OpcItem;

// Acesso OPC pela biblioteca JOPC (opclibrary = 1)
public class OPCProxyjopc extends OPCProxy {

	private Map<OPCServer, JOpc> clients = new HashMap<OPCServer, JOpc>();
	private Map<Tag, OpcGroup> groups = new HashMap<Tag, OpcGroup>();
	private Map<Tag, OpcItem> items = new HashMap<Tag, OpcItem>();

	public OPCProxyjopc(Configuration conf) {
		super(conf);
		start();
	}

	protected void connect(OPCServer s) throws Exception {
		JOpc jopc = new JOpc(s.host, s.progid, "IKernel");
		Map<String, OpcGroup> byName = new HashMap<String, OpcGroup>();
		for (String g : s.ListofGroupNames) {
			byName.put(g, new OpcGroup(g));
			jopc.addGroup(byName.get(g));
		}
		for (Tag t : tagsOf(s)) {
			OpcItem it = new OpcItem(item(t));
			byName.get(t.getGroup()).addItem(it);
			groups.put(t, byName.get(t.getGroup()));
			items.put(t, it);
		}
		jopc.connect();
		clients.put(s, jopc);
	}

	protected void read(OPCServer s, Tag t) throws Exception {
		OpcItem it = items.get(t);
		clients.get(s).synchReadItem(groups.get(t), it);
		if (it.isQuality()) {
			t.setValue(it.getValue());
			t.setQuality(GOOD);
			t.setTime(System.currentTimeMillis());
		}
	}

	protected void write(OPCServer s, Tag t) throws Exception {
		OpcItem it = items.get(t);
		it.setValue(t.getValue());
		clients.get(s).synchWriteItem(groups.get(t), it);
	}

	protected void disconnect(OPCServer s) {
		clients.remove(s).disconnect();
	}
}

/*
 * Implements OPCProxy's connect, read, write and disconnect with the openSCADA Utgard library.
 * connect logs in with the server's host, domain, user, password and progid. It adds one OPC group
 * for each name in ListofGroupNames, then registers each tag's item in the group that
 * Tag.getGroup() names. read and write go through the Item kept for the tag, and the Server is
 * kept so that disconnect can close it.
 */
package ikernel;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.jinterop.dcom.core.JIVariant;
import org.openscada.opc.lib.common.ConnectionInformation;
import org.openscada.opc.lib.da.Group;
import org.openscada.opc.lib.da.Item;
import org.openscada.opc.lib.da.ItemState;
import org.openscada.opc.lib.da.Server;

// Acesso OPC pela biblioteca openSCADA Utgard (opclibrary diferente de 1)
public class OPCProxyosc extends OPCProxy {

	private Map<OPCServer, Server> servers = new HashMap<OPCServer, Server>();
	private Map<Tag, Item> items = new HashMap<Tag, Item>();

	public OPCProxyosc(Configuration conf) {
		super(conf);
		start();
	}

	protected void connect(OPCServer s) throws Exception {
		ConnectionInformation ci = new ConnectionInformation();
		ci.setHost(s.host);
		ci.setDomain(s.domain);
		ci.setUser(s.user);
		ci.setPassword(s.password);
		ci.setProgId(s.progid);
		Server server = new Server(ci, Executors.newSingleThreadScheduledExecutor());
		server.connect();
		servers.put(s, server);
		Map<String, Group> byName = new HashMap<String, Group>();
		// OPCProxy.start fills ListofGroupNames from this server's tags before it calls connect,
		// so byName has an entry for every group that the loop below asks for.
		for (String g : s.ListofGroupNames) {
			byName.put(g, server.addGroup(g));
		}
		for (Tag t : tagsOf(s)) {
			items.put(t, byName.get(t.getGroup()).addItem(item(t)));
		}
	}

	protected void read(OPCServer s, Tag t) throws Exception {
		ItemState state = items.get(t).read(false);
		t.setValue(state.getValue().getObject().toString());
		// The quality is stored as the decimal text of the OPC quality code, which is the same
		// form that OPCProxy.GOOD and BAD use.
		t.setQuality(String.valueOf(state.getQuality()));
		t.setTime(state.getTimestamp().getTimeInMillis());
	}

	protected void write(OPCServer s, Tag t) throws Exception {
		items.get(t).write(new JIVariant(t.getValue()));
	}

	protected void disconnect(OPCServer s) {
		servers.remove(s).disconnect();
	}
}

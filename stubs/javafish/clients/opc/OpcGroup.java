// Stand-in for JOPC's OpcGroup (no registry serves JOPC): a named group of items.
package javafish.clients.opc;

import java.util.ArrayList;
import java.util.List;

public class OpcGroup {
	private final String groupName;
	private final List<OpcItem> items = new ArrayList<>();

	public OpcGroup(String groupName) {
		this.groupName = groupName;
	}

	public void addItem(OpcItem item) {
		items.add(item);
	}
}

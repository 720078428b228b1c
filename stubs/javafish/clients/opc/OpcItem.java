// Stand-in for JOPC's OpcItem (no registry serves JOPC): an item's name, value and quality.
package javafish.clients.opc;

public class OpcItem {
	private final String itemName;
	private String value = "";
	private boolean quality = false;

	public OpcItem(String itemName) {
		this.itemName = itemName;
	}

	public String getItemName() {
		return itemName;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isQuality() {
		return quality;
	}

	void setQuality(boolean quality) {
		this.quality = quality;
	}
}

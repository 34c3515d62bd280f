/*
 * Holds an id together with a list of Hotspot items, both returned through getters.
 */
package unnamed;

import java.util.List;

public class ContentGroup {
	private String id;
	private List<Hotspot> items;

	public ContentGroup(String id, List<Hotspot> items) {
		this.id = id;
		this.items = items;
	}

	public String getId() {
		return id;
	}

	public List<Hotspot> getItems() {
		return items;
	}
}

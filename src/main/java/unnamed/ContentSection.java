/*
 * Pairs an id with a list of XFormCategory items; no getters expose either.
 */
package unnamed;

import java.util.List;

public class ContentSection {
	private String id;
	private List<XFormCategory> items;

	public ContentSection(String id, List<XFormCategory> items) {
		this.id = id;
		this.items = items;
	}
}

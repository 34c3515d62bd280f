package unnamed;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * One magazine row of the old examplepub database, as MagazineRepository reads it; Issue and
 * IssueCache turn it into an Issue when the old library is migrated.
 */
public class IssueData {
	public String remoteId;
	public String title;
	public int lastPage;
	public int tocPage;
	public int readingPage;
	public ArrayList<Integer> pagesLeftToDl;
	public int pageWidth;
	public int pageHeight;
	/**
	 * Null when the row has no dynamic content or it cannot be parsed.
	 */
	public ArrayList<PageOverlay> overlays;

	/**
	 * Parses the stored JSON array of overlay objects; invalid JSON is logged and leaves the
	 * overlays unset, so the rest of the row is still migrated.
	 */
	public void setDynamicContentJson(String json) {
		if (json == null) {
			return;
		}

		try {
			JSONArray array = new JSONArray(json);
			ArrayList<PageOverlay> list = new ArrayList<PageOverlay>();

			for (int i = 0; i < array.length(); i++) {
				list.add(new PageOverlay(array.getJSONObject(i)));
			}

			// Assigned only after every entry parsed, so a bad entry leaves overlays null rather
			// than half filled.
			overlays = list;
		} catch (JSONException e) {
			Logger.debugCaught(e);
		}
	}
}

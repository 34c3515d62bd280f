/*
 * Holds a page number that Gson reads and writes under the key page, treating an unset or
 * unparsable value as page 1.
 */
package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class PageNumber {
	@SerializedName("page") @Expose
	private Integer mPage;

	public PageNumber() {

	}

	public PageNumber(int page) {
		mPage = page;
	}

	/**
	 * A missing key gives 1; invalid JSON leaves mPage null for getPage.
	 */
	public PageNumber(String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			mPage = jsonObject.optInt("page", 1);
		} catch (JSONException e) {
			Logger.debugCaught(e);
		}
	}

	public int getPage() {
		if (mPage == null) {
			mPage = 1;
		}
		return mPage;
	}
}

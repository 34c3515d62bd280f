/*
 * Holds one overlay's position, size, link target and click settings, read from a JSON object. The
 * constructor fills every field, using a default for each missing key. Each getter replaces a null
 * field with the same default and stores it, so callers never receive null.
 */
package unnamed;

import org.json.JSONObject;

// Read from a JSON object with the keys id, allow_clickthrough, name, x, y, height, width,
// placement_type, link, url, click_callback and page.
public class PageOverlay {
	private String id;
	private String name;
	private String placementType;
	private String link;
	private String url;
	private String clickCallback;
	private Integer page;
	private Float posX;
	private Float posY;
	private Float width;
	private Float height;
	private Boolean clickThrough;

	public PageOverlay(JSONObject json) {
		// Coordinates and size are read as double and narrowed to float; a missing key gives 0.
		this.posX = (float) json.optDouble("x", 0);
		this.posY = (float) json.optDouble("y", 0);
		this.width = (float) json.optDouble("width", 0);
		this.height = (float) json.optDouble("height", 0);
		this.id = json.optString("id", "");
		this.name = json.optString("name", "");
		this.placementType = json.optString("placement_type", "");
		this.url = json.optString("url", "");
		this.link = json.optString("link", "");
		this.clickCallback = json.optString("click_callback", "");
		// Only the exact lowercase string "true" enables click-through; "TRUE", "1" or a missing
		// key give false.
		this.clickThrough = json.optString("allow_clickthrough", "false").equals("true") ? true
				: false;
		// A missing page gives -1, the same value getPage substitutes for null.
		this.page = json.optInt("page", -1);
	}

	public String getId() {
		if(id == null){
			id = "";
		}
		return id;
	}

	public String getName() {
		if(name == null){
			name = "";
		}
		return name;
	}

	public String getPlacementType() {
		if(placementType == null){
			placementType = "";
		}
		return placementType;
	}

	public String getLink() {
		if(link == null){
			link = "";
		}
		return link;
	}

	public String getUrl() {
		if(url == null){
			url = "";
		}
		return url;
	}

	public String getClickCallback() {
		if(clickCallback == null){
			clickCallback = "";
		}
		return clickCallback;
	}

	public Integer getPage() {
		if(page == null){
			page = -1;
		}
		return page;
	}

	public Float getPosX() {
		if(posX == null){
			posX = 0f;
		}
		return posX;
	}

	public Float getPosY() {
		if(posY == null){
			posY = 0f;
		}
		return posY;
	}

	public Float getWidth() {
		if(width == null){
			width = 0f;
		}
		return width;
	}

	public Float getHeight() {
		if(height == null){
			height = 0f;
		}
		return height;
	}

	public Boolean getClickThrough() {
		if(clickThrough == null){
			clickThrough = false;
		}
		return clickThrough;
	}
}

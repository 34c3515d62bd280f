/*
 * Describes one asset of an Issue: an optional page number and its kind, which the three-argument
 * constructor maps from a lowercase string.
 */
package unnamed;

public class IssueAsset {

	public enum AssetType {
		Thumbnail,
		Overlay,
		PDF
	}

	private Issue issue;
	private Integer page;
	private AssetType type;

	/**
	 * Leaves both page and type null.
	 */
	public IssueAsset(Issue issue) {
		this.issue = issue;
		this.page = null;
	}

	public IssueAsset(Issue issue, Integer page, String type) {
		super();
		this.issue = issue;
		this.page = page;
		// Only the exact strings overlay, thumbnail and pdf set a type; any other string leaves
		// type null.
		switch (type) {
			case "overlay":
				this.type = AssetType.Overlay;
				break;
			case "thumbnail":
				this.type = AssetType.Thumbnail;
				break;
			case "pdf":
				this.type = AssetType.PDF;
				break;
		}
	}

	public Issue getIssue() {
		return issue;
	}

	public Integer getPage() {
		return page;
	}

	public AssetType getType() {
		return type;
	}
}

/*
 * Pairs an id with a list of XFormArticle entries; only the id has a getter, so the articles are
 * never read back here.
 */
package unnamed;

import com.valnomex.whitelabel.managers.issue.model.xform.XFormArticle;

import java.util.List;

public class XFormArticleGroup {
	private String id;
	private List<XFormArticle> articles;

	public XFormArticleGroup(String id, List<XFormArticle> articles) {
		this.id = id;
		this.articles = articles;
	}

	public String getId() {
		return id;
	}
}

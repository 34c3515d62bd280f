/*
 * Single callback that hands over an Issue when it is ready.
 */
package unnamed;

public interface IssueListener {
    void onIssueReady(Issue issue);
}

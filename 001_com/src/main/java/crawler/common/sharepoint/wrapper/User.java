/*
 * A user principal that also keeps its login name.
 */
package crawler.common.sharepoint.wrapper;

public class User extends SharepointItem {

  public String loginName;
}

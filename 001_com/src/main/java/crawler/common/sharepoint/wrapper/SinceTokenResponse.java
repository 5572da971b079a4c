/*
 * One change batch of a list: the changed items, the next token, and the deleted IDs.
 */
package crawler.common.sharepoint.wrapper;

import java.util.ArrayList;
import java.util.List;

public class SinceTokenResponse {

  public List<SharepointListItemDocument> items = new ArrayList<>();
  public String changeToken;
  public List<String> deletedIds = new ArrayList<>();
}

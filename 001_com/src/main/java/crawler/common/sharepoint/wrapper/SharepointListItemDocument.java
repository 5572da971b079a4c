package crawler.common.sharepoint.wrapper;

import java.util.HashMap;
import java.util.Map;

public class SharepointListItemDocument {

  public String id;
  /** The file's URL, null for an item without one. */
  public String url;
  public Map<String, Object> metadata = new HashMap<>();
}

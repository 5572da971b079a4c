package crawler.common.sharepoint.wrapper;

/**
 * A SharePoint principal: its id, its name, and the name that ACLs and filters know it by.
 */
public class SharepointItem {

  public String id;
  public String name;
  public String nameInAcl;

  @Override
  public String toString() {
    return nameInAcl;
  }
}

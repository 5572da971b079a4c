package crawler.common.sharepoint.stubs.sitedata;

/**
 * The SiteData service's object types that the client asks GetContent for.
 */
public enum ObjectType {
  SITE("Site"), LIST("List"), LIST_ITEM("ListItem");

  private final String value;

  ObjectType(String value) {
    this.value = value;
  }

  /** The name the SOAP service knows the type by. */
  public String value() {
    return value;
  }
}

package crawler.common.sharepoint.wrapper;

public class Site {

  /** The site's URL, ending in "/". */
  public String url;
}

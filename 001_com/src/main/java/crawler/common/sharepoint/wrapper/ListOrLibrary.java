/*
 * A plain holder for a list's or library's id, title and URL.
 */
package crawler.common.sharepoint.wrapper;

public class ListOrLibrary {

  public String id;
  public String title;
  public String url;
}

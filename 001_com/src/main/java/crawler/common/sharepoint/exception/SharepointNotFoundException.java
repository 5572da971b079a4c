/*
 * Thrown when SharePoint answers an HTTP call with status 404.
 */
package crawler.common.sharepoint.exception;

public class SharepointNotFoundException extends Exception {

  public SharepointNotFoundException(String message) {
    super(message);
  }
}

/*
 * Thrown when a SharePoint HTTP call cannot be made or answers with an unexpected status.
 */
package crawler.common.sharepoint.exception;

public class SharepointHttpException extends Exception {

  public SharepointHttpException(String message) {
    super(message);
  }

  public SharepointHttpException(String message, Throwable cause) {
    super(message, cause);
  }
}

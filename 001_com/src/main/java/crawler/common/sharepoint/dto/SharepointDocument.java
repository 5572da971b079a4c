package crawler.common.sharepoint.dto;

import java.io.InputStream;
import java.util.concurrent.Callable;

import org.apache.http.Header;

/**
 * A document's headers, and its content, which is fetched only when asked for.
 */
public class SharepointDocument {

  private final Callable<InputStream> content;
  private final Header[] headers;

  public SharepointDocument(Callable<InputStream> content, Header[] headers) {
    this.content = content;
    this.headers = headers;
  }

  /** The content stream, or null when SharePoint does not serve it. */
  public InputStream getContent() throws Exception {
    return content.call();
  }

  public Header[] getHeaders() {
    return headers;
  }
}

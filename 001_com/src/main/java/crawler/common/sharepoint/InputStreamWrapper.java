/*
 * Wraps a response body so that closing the stream also releases the request's connection.
 */
package crawler.common.sharepoint;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * A document's content stream; closing it releases the request's connection.
 */
public class InputStreamWrapper extends FilterInputStream {

  private final HttpRequestBase request;

  public InputStreamWrapper(HttpRequestBase request, InputStream in) {
    super(in);
    this.request = request;
  }

  @Override
  public void close() throws IOException {
    try {
      super.close();
    } finally {
      // In finally, so the connection is released even when closing the stream throws.
      request.releaseConnection();
    }
  }
}

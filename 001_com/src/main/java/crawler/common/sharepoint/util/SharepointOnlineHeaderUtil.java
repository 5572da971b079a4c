package crawler.common.sharepoint.util;

import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.RetryerBuilder;
import com.ixsadex.connectors.anda.ADFSAuthenticator;

import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Writes the SharePoint Online sign-in cookies, and the form digest when there is one, to requests.
 */
public class SharepointOnlineHeaderUtil {

  private String cookies;
  private String digest;
  private long adfsCookiesTime;

  public synchronized void setCookies(String cookies, String digest) {
    this.cookies = cookies;
    this.digest = digest;
  }

  /**
   * Signs in through ADFS when no cookies are held, or when they are older than the refresh rate; a
   * sign-in that fails on I/O is tried again.
   */
  public synchronized void setAdfsCookies(ADFSAuthenticator adfsAuthenticator, SharepointPropertiesWrapper wrapper,
      String sharepointUrl) throws ExecutionException, RetryException {
    if (cookies == null || System.currentTimeMillis() - adfsCookiesTime >= wrapper.loginCookieRefreshRateMs) {
      setCookies(RetryerBuilder.<String>newBuilder().retryIfExceptionOfType(IOException.class)
          .withWaitStrategy(SharepointConstants.SHAREPOINT_WAIT_STRATEGY)
          .withStopStrategy(SharepointConstants.SHAREPOINT_STOP_STRATEGY).build()
          .call(() -> adfsAuthenticator.getAuthCookies(wrapper.adUsername, wrapper.adPassword, sharepointUrl,
              wrapper.adfsStsIssuerUri, wrapper.diagnosticMode)), null);
      adfsCookiesTime = System.currentTimeMillis();
    }
  }

  public synchronized void writeHeadersToRequest(HttpRequestBase request) {
    request.setHeader("Cookie", cookies);
    if (digest != null) {
      request.setHeader("X-RequestDigest", digest);
    }
  }
}

package crawler.common.sharepoint.util;

import ch.qos.logback.classic.Level;

import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

public class SharepointUtil {

  private static final String HTTP_HEADERS_LOG = "org.apache.http.headers";

  /** Logs HttpClient's request and response headers when the datasource asks for it. */
  public static void enableHttpHeadersLogs(SharepointPropertiesWrapper wrapper) {
    if (wrapper.enableHttpHeadersDebugging) {
      ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(HTTP_HEADERS_LOG)).setLevel(Level.DEBUG);
    }
  }

  public static void disableHttpHeadersLogs(SharepointPropertiesWrapper wrapper) {
    if (wrapper.enableHttpHeadersDebugging) {
      ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(HTTP_HEADERS_LOG)).setLevel(null);
    }
  }

  /** The site URL that a service appends "_vti_bin/X.asmx" to: no service or page, ending in "/". */
  public static String fixServiceURL(String url) {
    int vtiBin = url.indexOf("/_vti_bin/");
    if (vtiBin >= 0) {
      url = url.substring(0, vtiBin + 1);
    }
    url = url.replaceFirst("/[^/]*\\.aspx$", "/");
    return url.endsWith("/") ? url : url + "/";
  }

  /** The URL with its path percent-encoded, whether it came encoded or not; null when it is not a URL. */
  public static String encodePath(String url) {
    try {
      URL u = new URL(url);
      return new URI(u.getProtocol(), u.getUserInfo(), u.getHost(), u.getPort(), decode(u.getPath()), u.getQuery(),
          null).toASCIIString();
    } catch (Exception e) {
      return null;
    }
  }

  /** The acls_ss values of an ACL map. */
  public static List<String> aclsToMetadata(Map<String, Object> acls) {
    List<String> values = new ArrayList<>(acls.keySet());
    Collections.sort(values);
    return values;
  }

  /** A list's or library's server-relative URL from a start link's path, e.g. "/site/Lists/Tasks". */
  public static String fixRelativeListUrl(String path) throws UnsupportedEncodingException {
    return decode(path.replaceFirst("(/Forms)?/[^/]*\\.aspx$", "").replaceFirst("/$", ""));
  }

  private static String decode(String path) throws UnsupportedEncodingException {
    return URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
  }
}

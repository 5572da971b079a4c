/*
 * Base of the SOAP service clients: a subclass names the .asmx path and namespace, builds
 * parameter XML with param, sends it through call, and reads the DOM answer with elements, text,
 * attributes and rowMetadata. call is synchronized and opens the HTTP client lazily, so one
 * instance sends one request at a time and shares one client and sign-in state, which close
 * releases. On-premises sites use NTLM with the configured domain credentials. SharePoint Online
 * uses header values from a sign-in made once in open, or, when an ADFS issuer is set, runs the
 * ADFS step before every call.
 */
package crawler.common.sharepoint.service;

import com.ixsadex.connectors.anda.ADFSAuthenticator;
import com.ixsadex.connectors.anda.SharepointOnlineAuthenticator;
import com.ixsadex.utils.XMLUtils;

import crawler.common.sharepoint.exception.SharepointHttpException;
import crawler.common.sharepoint.exception.SharepointNotFoundException;
import crawler.common.sharepoint.util.JCIFSNTLMSchemeFactory;
import crawler.common.sharepoint.util.SharepointOnlineHeaderUtil;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;

import java.io.Closeable;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Posts SOAP envelopes to one of a site's SharePoint services and parses the answers. The HTTP
 * client is opened, and on SharePoint Online the sign-in made, when the service is first used.
 */
public abstract class SharepointSoapService implements Closeable {

  private static final Logger LOG = LoggerFactory.getLogger(SharepointSoapService.class);
  protected static final String SOAP_NAMESPACE = "http://schemas.microsoft.com/sharepoint/soap/";
  /** Character references to characters that XML 1.0 forbids. */
  private static final String INVALID_XML_ENTITIES = "&#(0*([0-8]|1[124-9]|2[0-9]|3[01])|x0*([0-8bBcCeEfF]|1[0-9a-fA-F]));";

  protected final String siteUrl;
  protected final SharepointPropertiesWrapper wrapper;
  private final String servicePath;
  private final String namespace;
  /**
   * Null until the first call; once built it is reused for every later call.
   */
  private CloseableHttpClient client;
  private SharepointOnlineHeaderUtil onlineHeaders;
  /**
   * Set only when an ADFS issuer URI is configured; while it is set, every call runs the ADFS step
   * again.
   */
  private ADFSAuthenticator adfsAuthenticator;

  protected SharepointSoapService(String siteUrl, SharepointPropertiesWrapper wrapper, String servicePath,
      String namespace) {
    this.siteUrl = siteUrl;
    this.wrapper = wrapper;
    this.servicePath = servicePath;
    this.namespace = namespace;
  }

  /** One parameter of an operation, its value escaped; a null value is sent empty. */
  protected static String param(String name, Object value) {
    // For example param("rowLimit", 100) gives <rowLimit>100</rowLimit>, and a value a<b is sent
    // as a&lt;b.
    return "<" + name + ">" + (value == null ? "" : StringEscapeUtils.escapeXml(value.toString())) + "</" + name + ">";
  }

  /** Calls the operation with the given parameter elements and returns the parsed answer. */
  protected synchronized Document call(String operation, String parameters) throws Exception {
    String url = siteUrl + servicePath;
    String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><"
        + operation + " xmlns=\"" + namespace + "\">" + parameters + "</" + operation + "></soap:Body></soap:Envelope>";
    HttpPost post = new HttpPost(url);
    post.setHeader("SOAPAction", namespace + operation);
    post.setEntity(new StringEntity(envelope, ContentType.create("text/xml", "UTF-8")));
    if (wrapper.diagnosticMode) {
      LOG.info("Calling {} at {}", operation, url);
    }
    if (wrapper.logSoapMessages) {
      LOG.info("SOAP request to {}: {}", url, envelope);
    }
    String answer;
    int status;
    try {
      // Opening inside the synchronized call makes the first caller build the client and sign in
      // while later callers wait, then reuse it.
      if (client == null) {
        open();
      }
      // Runs before writeHeadersToRequest, on every call, so the ADFS step happens before the
      // headers are copied into the request.
      if (adfsAuthenticator != null) {
        onlineHeaders.setAdfsCookies(adfsAuthenticator, wrapper, hostUrl());
      }
      if (onlineHeaders != null) {
        onlineHeaders.writeHeadersToRequest(post);
      }
      // The body is read whole before the response closes; the status is kept and checked after
      // logging.
      try (CloseableHttpResponse response = client.execute(post)) {
        status = response.getStatusLine().getStatusCode();
        answer = EntityUtils.toString(response.getEntity(), "UTF-8");
      }
    } catch (IOException e) {
      throw new SharepointHttpException("Could not call " + operation + " at " + url, e);
    }
    if (wrapper.logSoapMessages) {
      LOG.info("SOAP response from {} ({}): {}", url, status, answer);
    }
    // 404 gets its own exception type, checked first, so callers can tell a missing resource from
    // other failures.
    if (status == 404) {
      throw new SharepointNotFoundException(url + " not found");
    }
    if (status != 200) {
      throw new SharepointHttpException(operation + " at " + url + " failed, HTTP status " + status + ": " + answer);
    }
    // Forbidden character references are stripped only when replaceInvalidXmlEntities is set;
    // otherwise an answer holding one makes the XML 1.0 parser throw.
    return XMLUtils.loadDocument(wrapper.replaceInvalidXmlEntities ? answer.replaceAll(INVALID_XML_ENTITIES, "") : answer);
  }

  private void open() throws Exception {
    // The same timeout, in milliseconds as RequestConfig takes it, bounds both connecting and
    // waiting for data.
    int timeout = (int) wrapper.servicesTimeout;
    HttpClientBuilder builder = HttpClients.custom().setUserAgent("Mozilla/5.0").setDefaultRequestConfig(
        RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout).build());
    if (wrapper.avoidSslHostnameVerification) {
      builder.setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
    }
    if (wrapper.sharepointOnline) {
      onlineHeaders = new SharepointOnlineHeaderUtil();
      // Without an ADFS issuer the sign-in happens now, once per service instance, against the
      // site's host URL; with one, the ADFS authenticator is only created here and used on each
      // call.
      if (StringUtils.isEmpty(wrapper.adfsStsIssuerUri)) {
        SharepointOnlineAuthenticator authenticator = new SharepointOnlineAuthenticator();
        authenticator.authenticate(wrapper.username, wrapper.password, hostUrl());
        onlineHeaders.setCookies(authenticator.getSecurityCookies(), authenticator.getServerDigest());
      } else {
        adfsAuthenticator = new ADFSAuthenticator();
      }
    } else {
      BasicCredentialsProvider credentials = new BasicCredentialsProvider();
      // These credentials, with a null workstation, are offered to any host and port through the
      // NTLM scheme registered below.
      credentials.setCredentials(AuthScope.ANY, new NTCredentials(wrapper.username, wrapper.password, null, wrapper.domain));
      builder.setDefaultCredentialsProvider(credentials).setDefaultAuthSchemeRegistry(
          RegistryBuilder.<org.apache.http.auth.AuthSchemeProvider>create().register(AuthSchemes.NTLM, new JCIFSNTLMSchemeFactory()).build());
    }
    client = builder.build();
  }

  /** The scheme, host and port of the site: where SharePoint Online signs in. */
  private String hostUrl() throws IOException {
    URL url = new URL(siteUrl);
    // Drops the path, so a site under /sites/a maps to its bare scheme and host; getAuthority
    // keeps any explicit port.
    return url.getProtocol() + "://" + url.getAuthority();
  }

  /** The elements of that local name, in any namespace, under the node. */
  protected static List<Element> elements(Node node, String localName) {
    // Both a Document and an Element search all descendants in document order; any other node type
    // fails the cast.
    NodeList nodes = node instanceof Document ? ((Document) node).getElementsByTagNameNS("*", localName)
        : ((Element) node).getElementsByTagNameNS("*", localName);
    List<Element> result = new ArrayList<>();
    for (int i = 0; i < nodes.getLength(); i++) {
      result.add((Element) nodes.item(i));
    }
    return result;
  }

  /** The text of the first element of that local name, null when there is none. */
  protected static String text(Node node, String localName) {
    List<Element> found = elements(node, localName);
    // Takes the first match among all descendants, not only among direct children.
    return found.isEmpty() ? null : found.get(0).getTextContent();
  }

  protected static Map<String, Object> attributes(Element element) {
    Map<String, Object> result = new HashMap<>();
    NamedNodeMap attributes = element.getAttributes();
    for (int i = 0; i < attributes.getLength(); i++) {
      // getNodeName keeps any prefix, so namespaced attributes and xmlns declarations appear under
      // their full prefixed names.
      result.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
    }
    return result;
  }

  /** A row's ows_ fields without the prefix; with removePrePendedIds, a lookup's "12;#" is dropped. */
  protected Map<String, Object> rowMetadata(Element row) {
    Map<String, Object> metadata = new HashMap<>();
    for (Map.Entry<String, Object> field : attributes(row).entrySet()) {
      if (field.getKey().startsWith("ows_")) {
        String value = (String) field.getValue();
        // substring(4) drops ows_, so ows_Title becomes Title; with removePrePendedIds, 12;#Bob
        // becomes Bob, and only a leading id is removed.
        metadata.put(field.getKey().substring(4), wrapper.removePrePendedIds ? value.replaceFirst("^\\d+;#", "") : value);
      }
    }
    return metadata;
  }

  @Override
  public synchronized void close() throws IOException {
    // Does nothing when no call has opened the client yet.
    if (client != null) {
      client.close();
    }
  }
}

package com.ixsadex.connectors.anda;

import com.google.common.annotations.VisibleForTesting;
import com.ixsadex.utils.XMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.map.ObjectMapper;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * The ADFSAuthenticator can be used to get O365 authentication cookies given an Azure active directory username and password.
 * This implementation will get cookies in three steps:
 * <p>
 * 1. Perform a POST to the ADFS STS endpoint to get a SAML assertion. This is a SOAP/XML-based communication.
 * <p>
 * 2. Perform a POST to https://login.microsoftonline.com/login.srf to get a federated auth token. This is where we give microsoft the SAML assertion.
 * <p>
 * 3. Do another POST to sharepoint's default.aspx with the federated auth token. This is the last step, which returns the cookies we want.
 */
public class ADFSAuthenticator {
  private static final Logger LOG = LoggerFactory.getLogger(ADFSAuthenticator.class);
  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

  // The login host is a setting, so that a run can point it at another server.
  static final String MICROSOFT_ONLINE_LOGIN_HOST = System.getProperty("anda.sharepoint.microsoftOnlineLoginHost", "https://login.microsoftonline.com");
  private static final String MICROSOFT_ONLINE_LOGIN_SRF_URL = MICROSOFT_ONLINE_LOGIN_HOST + "/login.srf";
  private static final String MICROSOFT_ONLINE_LOGIN_KMSI_URL = MICROSOFT_ONLINE_LOGIN_HOST + "/kmsi";
  private static final String SHAREPOINT_ONLINE_SIGNIN_PATH = "/_forms/default.aspx?wa=wsignin1.0";

  private static final String TOKEN_REQUEST_XML_TEMPLATE;

  static {
    String tokenRequestXmlTemplate = null;
    // If the resource can't be read, the template stays null and only an error is logged.
    // String.format then throws a NullPointerException on the first token request rather than at
    // class load.
    try (InputStream tokenRequestIs = ADFSAuthenticator.class.getResourceAsStream("/crawler/common/sharepoint/xml/token-request.xml")) {
      tokenRequestXmlTemplate = IOUtils.toString(tokenRequestIs, "UTF-8");
    } catch (IOException ioException) {
      LOG.error("Couldn't initialize ADFSAuthenticator's token request XML file", ioException);
    }
    TOKEN_REQUEST_XML_TEMPLATE = tokenRequestXmlTemplate;
  }

  private static final String WS_FED_RESULT_TEMPLATE;

  static {
    String wsFedResultTemplate = null;
    // Same fallback as the token template: a read failure leaves this null, and doFederatedAuth
    // fails when it formats the wresult parameter.
    try (InputStream waFedResultIs = ADFSAuthenticator.class.getResourceAsStream("/crawler/common/sharepoint/xml/waresult.xml")) {
      wsFedResultTemplate = IOUtils.toString(waFedResultIs, "UTF-8");
    } catch (IOException ioException) {
      LOG.error("Couldn't initialize ADFSAuthenticator's waresult XML file", ioException);
    }
    WS_FED_RESULT_TEMPLATE = wsFedResultTemplate;
  }

  public String getAuthCookies(String username, String password, String sharepointUrl, String adfsStsIssuerUri,
                               boolean diagnosticMode) throws Exception {

    // One cookie store is shared by all three requests, so cookies set during redirects in earlier
    // steps are still present when the SharePoint cookies are read at the end.
    final CookieStore httpCookieStore = new BasicCookieStore();
    try (CloseableHttpClient client = HttpClients.custom()
        .setRedirectStrategy(new LaxRedirectStrategy())
        .setDefaultCookieStore(httpCookieStore)
        .build()) {

      final String assertionXmlString = getRequestSecurityTokenResponseXml(username,
          password,
          adfsStsIssuerUri,
          diagnosticMode,
          client);

      if (diagnosticMode) {
        LOG.info("Got saml assertion XML string: {}", assertionXmlString);
      }

      final String fedAuthToken = doFederatedAuth(diagnosticMode, client, assertionXmlString);

      if (diagnosticMode) {
        LOG.info("Got fedAuthToken from {}: {}", ADFSAuthenticator.MICROSOFT_ONLINE_LOGIN_SRF_URL, fedAuthToken);
      }
      return getCookiesFromSharepointUsingToken(sharepointUrl, diagnosticMode, client, httpCookieStore, fedAuthToken);
    }
  }

  /**
   * @param diagnosticMode   boolean indicating whether to display verbose/diagnostic logs
   * @param client           The HTTP client
   * @param assertionXmlString The SAML assertion XML string returned from the ADFS Secure Token service
   * @return The fed auth token
   */
  private String doFederatedAuth(boolean diagnosticMode, CloseableHttpClient client,
                                 String assertionXmlString) throws Exception {
    final String waParam = "wsignin1.0";
    // The whole assertion XML replaces the template's single %s placeholder.
    final String wresultParam = String.format(WS_FED_RESULT_TEMPLATE, assertionXmlString);
    // Sent exactly as given, as the wctx form field.
    final String wctxParam = "estsredirect=2&estsrequest=rQIIAZ2PP0vDQBjGSdpFQal-ACczOCRp7tI_FkTUGukgHVQEB8M1uUuPXu7i3YVYcHJ0dPATuOjg4NjRyUm6uDiKgx_DtIujILzD8z48v_fh7WwMtc5Ux3WLovCaXgs4aogkzgTl2olE6giZ0Him5Opi7Sq92zurDw7uv94f9PnF9aPR_oN3Q4bGItfK9RouQzymPHGQyi6nhvFtGDdm1atD-GxWDnd7r-bby9qHudKXSS8-VQGOsUSaCv5pLp0oLPucjY_FCPPbyjITCeWhkiQkTBSlUXZlKNKhptEI60ll3ffqgyYGkb3ZAsT2kY_tNgTQjmIfN4gHmyRG02ptsvBk_PeH7SORywhvzXkL7lggKEfm0ShXBZWYYaVK3gJdYIH936PlktJICiWIFpxRjktnHgysRkCETFUpY0xQzmbhWZcFA5RJC3a9Hw2";

    final List<NameValuePair> wsFedFormParams = new ArrayList<>(3);
    wsFedFormParams.add(new BasicNameValuePair("wa", waParam));
    wsFedFormParams.add(new BasicNameValuePair("wresult", wresultParam));
    wsFedFormParams.add(new BasicNameValuePair("wctx", wctxParam));

    final HttpPost wsFedPost = new HttpPost(MICROSOFT_ONLINE_LOGIN_SRF_URL);
    wsFedPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
    wsFedPost.setEntity(new UrlEncodedFormEntity(wsFedFormParams));
    try (CloseableHttpResponse response = client.execute(wsFedPost)) {
      if (diagnosticMode) {
        LOG.info("Received FedAuthToken from microsoft login endpoint {}, Response code: {}",
            MICROSOFT_ONLINE_LOGIN_SRF_URL,
            response.getStatusLine().getStatusCode());
      }
      String wsfedRes = IOUtils.toString(response.getEntity().getContent(), "UTF-8");
      if (diagnosticMode) {
        LOG.info("Attempting to parse fed auth token from the MS login endpoint WS-Federation response {}", wsfedRes);
      }
      // Only pages containing this quoted marker are treated as the "Remember me?" page.
      if (wsfedRes.contains("\"authenticatingmessage\"")) {
        // The response may be the "Remember me?" page instead of the page holding the fed auth token; bypass it
        String newWsFedRes = ignoreRememberMePageAndGetFedAuthToken(wsfedRes, client, diagnosticMode);
        // A null result means the config map or one of its values was missing. The original page
        // is then parsed, and parsing throws if it has no "t" input.
        if (newWsFedRes != null) {
          wsfedRes = newWsFedRes;
        }
      }
      return getFedAuthTokenFromResponse(wsfedRes);
    }
  }


  /**
   * Depending on account setup, the user may be shown a "remember me?" page after posting the SAML to the ws-federation request.
   * The page's HTML content includes a JS config map that contains 1. sFT, which is the sFTName's value, 2. sFTName, which is the name of an input in
   * the HTML form we need to post back to kmsi (kmsi = "keep me signed in") and 3. an sCtx.
   * We extract sFT, sCtx and sFTName from this JSON. Then we create a set of params to POST back to the kmsi endpoint, and get the response which also includes the fedauth token.
   *
   * @param rememberMePageHtmlContents The content of the page we were redirected to. We use this to get to the JS config map and eventually POST Params we need to send to kmsi
   * @param client          The HTTP client to use for requests
   * @param diagnosticMode  Whether diagnostic/verbose mode should be turned on; only used for logging
   * @return The kmsi response content, which contains the fed auth token, or null if the config map or its values couldn't be found
   */
  public String ignoreRememberMePageAndGetFedAuthToken(String rememberMePageHtmlContents,
                                                       CloseableHttpClient client,
                                                       boolean diagnosticMode) throws Exception {
    // Returns null when no $Config line exists; a malformed JSON line throws instead.
    Map configMap = getRememberMePageConfigMap(rememberMePageHtmlContents);
    if (configMap != null) {
      String sFT = (String)configMap.get("sFT");
      String sFTName = (String)configMap.get("sFTName");
      String ctx = (String)configMap.get("sCtx");
      // All three values must be non-blank, or no kmsi request is made and null is returned.
      if (StringUtils.isNotBlank(sFT) && StringUtils.isNotBlank(sFTName) && StringUtils.isNotBlank(ctx)) {

        if (diagnosticMode){
          LOG.info("Found the \"Remember Me\" page when we requested ws-federated auth token. Bypassing it.");
        }

        final HttpPost rememberMePost = new HttpPost(MICROSOFT_ONLINE_LOGIN_KMSI_URL);

        final List<NameValuePair> wsFedFormParams = new ArrayList<>(3);
        // The field name is taken from the page itself, not hard-coded, so it follows whatever
        // sFTName the page declares.
        wsFedFormParams.add(new BasicNameValuePair(sFTName, sFT));
        wsFedFormParams.add(new BasicNameValuePair("ctx", ctx));
        wsFedFormParams.add(new BasicNameValuePair("LoginOptions", "0"));


        rememberMePost.setHeader("Content-Type", "application/x-www-form-urlencoded");


        rememberMePost.setHeader("Accept",
            "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8");

        rememberMePost.setEntity(new UrlEncodedFormEntity(wsFedFormParams));
        try (CloseableHttpResponse response = client.execute(rememberMePost)) {
          String content = IOUtils.toString(response.getEntity().getContent(), "UTF-8");
          if (diagnosticMode){
            LOG.info("After posting to {} to bypass the \"Remember me\" page, got statusCode={}, response={}",
                MICROSOFT_ONLINE_LOGIN_KMSI_URL,
                response.getStatusLine().getStatusCode(),
                content);
          }
          return content;
        }
      }
    }
    return null;
  }

  /**
   * Get a map from the JS $Config map embedded in the "Remember me?" HTML page.
   * @param wsfedRes The HTML page contents
   * @return The parsed config map, or null if no $Config line is found
   */
  @VisibleForTesting
  Map getRememberMePageConfigMap(String wsfedRes) throws IOException{
    // The map is on a line starting with "$Config="
    String[] lines = wsfedRes.split("\\r?\\n");
    // Only the first matching line is used. The line must begin exactly with "$Config=", so
    // leading whitespace prevents a match.
    for (String line : lines){
      if (line.startsWith("$Config=")){
        String jsonToParse = line.substring("$Config=".length());
        // The rest of the line is parsed as one JSON object into an untyped map.
        return OBJECT_MAPPER.readValue(jsonToParse, Map.class);
      }
    }
    return null;
  }


  String getRequestSecurityTokenResponseXml(String username,
                                            String password,
                                            String adfsStsIssuerUri,
                                            boolean diagnosticMode,
                                            CloseableHttpClient client) throws Exception {
    // The WS-Trust 2005 username/password endpoint is appended to the issuer URI as given. An
    // issuer ending in "/" produces a double slash.
    final String wsTrust2005Endpoint = adfsStsIssuerUri + "/2005/usernamemixed";
    final String tokenXmlStrWithParams = getTokenRequestXmlTemplate(username, password, wsTrust2005Endpoint);
    if (diagnosticMode) {
      LOG.info("SAML RST about to be sent to the ADFS STS endpoint {}: {}",
          wsTrust2005Endpoint,
          tokenXmlStrWithParams.replace(password, "--password redacted--"));
    }

    final HttpPost wsTrust2005Post = new HttpPost(wsTrust2005Endpoint);
    wsTrust2005Post.setHeader("Accept", "application/soap+xml");
    wsTrust2005Post.setHeader("Content-Type", "application/soap+xml");
    wsTrust2005Post.setHeader("Cache-Control", "no-cache");
    wsTrust2005Post.setEntity(new ByteArrayEntity(tokenXmlStrWithParams.getBytes("UTF-8")));

    try (CloseableHttpResponse response = client.execute(wsTrust2005Post)) {
      final String xmlSoapResponseFromSts = IOUtils.toString(response.getEntity().getContent(), "UTF-8");
      // A blank body is rejected before XML parsing, so the error carries the HTTP status instead
      // of a parser exception.
      if (StringUtils.isBlank(xmlSoapResponseFromSts)) {
        throw new Exception(String.format("Got a blank response back from the RST from %s: Response code=%s",
            adfsStsIssuerUri,
            response.getStatusLine().getStatusCode()));
      }
      if (diagnosticMode) {
        LOG.info("Received response from ADFS STS endpoint {}, Response code: {}: {}",
            adfsStsIssuerUri, response.getStatusLine().getStatusCode(),
            xmlSoapResponseFromSts.replace(password, "--password redacted--"));
      }
      final String assertionXmlString = getAssertionStringFromRSTResponse(xmlSoapResponseFromSts, diagnosticMode);
      if (assertionXmlString != null && !StringUtils.isBlank(assertionXmlString)){
        return assertionXmlString;
      }else{
        throw new Exception("Could not get an assertion XML string. It was null/empty. Response Code was " + response.getStatusLine().getStatusCode());
      }
    }
  }

  @VisibleForTesting
  String getTokenRequestXmlTemplate(String username, String password, String wsTrust2005Endpoint){
    // Arguments fill the template's placeholders in this order: endpoint, a fresh random UUID per
    // request, username, password, the last two escaped for XML. The template's %s order must match.
    return String.format(TOKEN_REQUEST_XML_TEMPLATE,
        wsTrust2005Endpoint,
        UUID.randomUUID().toString(),
        StringEscapeUtils.escapeXml(username), StringEscapeUtils.escapeXml(password));
  }

  /**
   * Use XPath to get the assertion node from the SOAP response we got from the STS. Then turn that node into a string
   * @param rstResponseSoapXmlString The SOAP response from the STS
   * @param diagnosticMode Whether to log the extracted assertion
   * @return The assertion XML string
   */
  @VisibleForTesting
  String getAssertionStringFromRSTResponse(String rstResponseSoapXmlString, boolean diagnosticMode) throws TransformerException, XPathExpressionException, IOException, ParserConfigurationException, SAXException {
    Document document = XMLUtils.loadDocument(rstResponseSoapXmlString);

    // local-name() matches the Assertion element whatever namespace prefix the STS uses.
    Node assertionNode = XMLUtils.getNode("//*[local-name()='Assertion']", document);
    final String extractedAssertion = XMLUtils.toString(assertionNode, XMLUtils.OMIT_XML);
    if (diagnosticMode) {
      LOG.info("Extracted saml assertion from RST: {}", extractedAssertion);
    }
    return extractedAssertion;
  }

  /**
   * Use Jsoup to get the fed auth token. The token is embedded in an HTML input element
   * with ID "t". This is what we get from the login.srf ws-fed endpoint if we successfully authenticate.
   * @param fedAuthTokenResponse The raw HTML response string, which contains the fed auth token
   * @return The token
   */
  @VisibleForTesting
  String getFedAuthTokenFromResponse(String fedAuthTokenResponse) throws Exception {
    // Only the first input with id "t" is used. If it has no value attribute, Jsoup returns an
    // empty string rather than null.
    final Elements selectInputs = Jsoup.parse(fedAuthTokenResponse)
        .select("input[id=\"t\"]");
    Element selectInput = selectInputs.first();
    if (selectInput == null) {
      throw new Exception("Cannot find element with input[@id='t'] in the federated auth response" + fedAuthTokenResponse);
    }
    return selectInput.attr("value");
  }

  /**
   * @return 'Cookie:' header value, it can be used in subsequent Sharepoint API requests.
   */
  private String getCookiesFromSharepointUsingToken(String sharepointUrl,
                                                    boolean diagnosticMode,
                                                    CloseableHttpClient client,
                                                    CookieStore cookieStore,
                                                    String token) throws Exception {

    // The sign-in path is appended to the site URL as given, e.g. a site URL plus
    // "/_forms/default.aspx?wa=wsignin1.0".
    final HttpPost getCookiesPost = new HttpPost(sharepointUrl + SHAREPOINT_ONLINE_SIGNIN_PATH);
    getCookiesPost.setHeader("Content-Type", "application/soap+xml");
    getCookiesPost.setEntity(new ByteArrayEntity(("t=" + token).getBytes("UTF-8")));

    final StringBuilder cookies = new StringBuilder();
    int numCookies = 0;
    try (CloseableHttpResponse response = client.execute(getCookiesPost)) {
      final String responseText = IOUtils.toString(response.getEntity().getContent(), "UTF-8");
      if (diagnosticMode) {
        LOG.info("Received cookies from Sharepoint endpoint {}, Response code: {}, Response content: {}",
            sharepointUrl + SHAREPOINT_ONLINE_SIGNIN_PATH,
            response.getStatusLine().getStatusCode(),
            responseText);
      }

      // Cookies are read from the shared store after the response is consumed, so those set by any
      // redirect in this or earlier steps are included.
      for (Cookie cookie : cookieStore.getCookies()) {
        if (diagnosticMode) {
          LOG.info("SharePoint cookie found: {}", cookie.getName());
        }
        // Names are matched case-insensitively but written out as stored, e.g. "rtfa=a;FedAuth=b".
        if (cookie.getName().equalsIgnoreCase("rtfa") || cookie.getName().equalsIgnoreCase("fedauth")) {

          if (cookies.length() > 0) {
            cookies.append(";");
          }
          cookies.append(cookie.getName()).append("=").append(cookie.getValue());
          numCookies++;
        }
      }
    }

    // Exactly two matches are required. A store holding only one, or more than two (for example,
    // the same name stored for two domains), makes this throw.
    if (numCookies != 2) {
      throw new Exception("Could not get fedAuth and rtfa cookies from sharepoint.");
    }

    return cookies.toString();
  }
}

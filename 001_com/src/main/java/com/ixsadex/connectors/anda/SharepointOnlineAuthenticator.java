/*
 * Signs in to SharePoint Online with three POSTs over one HTTP client whose cookie store carries
 * state between them: the SOAP token request to the login host, the sign-in form that takes the
 * token and sets the cookies, and the context-info call that returns the form digest. authenticate
 * must run before the getters, which return null until then; the results are kept as strings and
 * outlive the client, which is closed when authenticate returns.
 */
package com.ixsadex.connectors.anda;

import com.ixsadex.utils.XMLUtils;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Signs in to SharePoint Online with a user name and password: a WS-Trust token from the Microsoft
 * login host, the rtFa and FedAuth cookies for that token from SharePoint, then the form digest.
 */
public class SharepointOnlineAuthenticator {

  /**
   * The token request is posted here, and the same address fills the envelope's To header.
   */
  private static final String EXT_STS_URL = ADFSAuthenticator.MICROSOFT_ONLINE_LOGIN_HOST + "/extSTS.srf";
  /**
   * Four %s slots, in order: the To address, the user name, the password, and the AppliesTo
   * address, which is the SharePoint URL the token is issued for.
   */
  private static final String TOKEN_REQUEST = "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\">"
      + "<s:Header><a:Action s:mustUnderstand=\"1\">http://schemas.xmlsoap.org/ws/2005/02/trust/RST/Issue</a:Action>"
      + "<a:To s:mustUnderstand=\"1\">%s</a:To><o:Security s:mustUnderstand=\"1\" xmlns:o=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
      + "<o:UsernameToken><o:Username>%s</o:Username><o:Password>%s</o:Password></o:UsernameToken></o:Security></s:Header>"
      + "<s:Body><t:RequestSecurityToken xmlns:t=\"http://schemas.xmlsoap.org/ws/2005/02/trust\">"
      + "<wsp:AppliesTo xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\"><a:EndpointReference><a:Address>%s</a:Address></a:EndpointReference></wsp:AppliesTo>"
      + "<t:KeyType>http://schemas.xmlsoap.org/ws/2005/05/identity/NoProofKey</t:KeyType>"
      + "<t:RequestType>http://schemas.xmlsoap.org/ws/2005/02/trust/Issue</t:RequestType>"
      + "<t:TokenType>urn:oasis:names:tc:SAML:1.0:assertion</t:TokenType></t:RequestSecurityToken></s:Body></s:Envelope>";

  /**
   * Set by authenticate only once both cookies are found; null before a successful sign-in.
   */
  private String securityCookies;
  /**
   * Null when the context-info answer holds no FormDigestValue; that does not fail the sign-in.
   */
  private String serverDigest;

  /**
   * Signs in; a refused sign-in throws a plain exception, and a sign-in without both cookies
   * SharepointOnlineMissingRequiredCookies.
   */
  public void authenticate(String username, String password, String sharepointUrl) throws Exception {
    // Kept in a variable so the cookies set on the sign-in POST can be read back afterwards; the
    // client also sends them with the context-info POST.
    BasicCookieStore cookieStore = new BasicCookieStore();
    try (CloseableHttpClient client = HttpClients.custom().setDefaultCookieStore(cookieStore).build()) {
      HttpPost tokenRequest = new HttpPost(EXT_STS_URL);
      // Each value is XML-escaped, so a password holding & or < cannot break the envelope.
      tokenRequest.setEntity(new StringEntity(String.format(TOKEN_REQUEST, EXT_STS_URL, StringEscapeUtils.escapeXml(username),
          StringEscapeUtils.escapeXml(password), StringEscapeUtils.escapeXml(sharepointUrl)), ContentType.create("application/soap+xml", "UTF-8")));
      Document tokenResponse = XMLUtils.loadDocument(execute(client, tokenRequest));
      // Matched by local name, so the token is found whatever namespace prefix the answer uses.
      Node token = XMLUtils.getNode("//*[local-name()='BinarySecurityToken']", tokenResponse);
      if (token == null) {
        // The answer's whole text, which carries the reason for the refusal, goes into the
        // message.
        throw new Exception("SharePoint Online sign-in refused: " + tokenResponse.getDocumentElement().getTextContent());
      }

      HttpPost signIn = new HttpPost(sharepointUrl + "/_forms/default.aspx?wa=wsignin1.0");
      signIn.setEntity(new StringEntity(token.getTextContent(), "UTF-8"));
      // The answer body is ignored; only the cookies this call leaves in the store matter.
      execute(client, signIn);
      String rtFa = null;
      String fedAuth = null;
      for (Cookie cookie : cookieStore.getCookies()) {
        if (cookie.getName().equals("rtFa")) {
          rtFa = cookie.getValue();
        } else if (cookie.getName().equals("FedAuth")) {
          fedAuth = cookie.getValue();
        }
      }
      if (rtFa == null || fedAuth == null) {
        throw new SharepointOnlineMissingRequiredCookies("SharePoint Online did not set the rtFa and FedAuth cookies");
      }
      securityCookies = "rtFa=" + rtFa + ";FedAuth=" + fedAuth;

      Node digest = XMLUtils.getNode("//*[local-name()='FormDigestValue']",
          XMLUtils.loadDocument(execute(client, new HttpPost(sharepointUrl + "/_api/contextinfo"))));
      serverDigest = digest == null ? null : digest.getTextContent();
    }
  }

  /**
   * Reads the body whatever the HTTP status, so a failure shows up only as an answer that lacks
   * the expected nodes; the response is closed on return.
   */
  private static String execute(CloseableHttpClient client, HttpPost post) throws Exception {
    try (CloseableHttpResponse response = client.execute(post)) {
      return EntityUtils.toString(response.getEntity(), "UTF-8");
    }
  }

  /** The "Cookie" header value: rtFa=...;FedAuth=... */
  public String getSecurityCookies() {
    return securityCookies;
  }

  public String getServerDigest() {
    return serverDigest;
  }
}

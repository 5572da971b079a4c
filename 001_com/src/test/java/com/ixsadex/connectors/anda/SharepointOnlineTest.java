/*
 * Tests SharePoint Online sign-in against the local server, whose login host StandInServers points
 * at. The tests cover getting cookies through ADFS, the crawl client and the security filter
 * signing in both directly and through ADFS, and ADFSAuthenticator's page and response parsing
 * helpers. Two accounts are used, and only the second one is asked "Remember me?".
 */
package com.ixsadex.connectors.anda;

import static crawler.common.sharepoint.StandInServers.PASSWORD;
import static crawler.common.sharepoint.StandInServers.URL;
import static crawler.common.sharepoint.StandInServers.wrapper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import crawler.common.sharepoint.client.impl.SharepointClientImpl;

import java.io.InputStream;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class SharepointOnlineTest {

  private static final String SITE = URL.substring(0, URL.length() - 1);
  private static final String ADFS = SITE + "/adfs/services/trust";
  private static final String SERVICE_ACCOUNT = "svc-crawl@corp.example.com";
  /** Asked "Remember me?" after signing in. */
  private static final String KMSI_ACCOUNT = "jdoe@corp.example.com";
  /**
   * The whole cookie string must consist of exactly two cookies, FedAuth and rtFa, in either
   * order, separated by a semicolon, each with a non-empty value.
   */
  private static final String COOKIES = "(FedAuth|rtFa)=[^;]+;(FedAuth|rtFa)=[^;]+";

  @Test
  public void adfsSignInReturnsTheSharepointCookies() throws Exception {
    assertTrue(new ADFSAuthenticator().getAuthCookies(SERVICE_ACCOUNT, PASSWORD, SITE, ADFS, false).matches(COOKIES));
    assertTrue(new ADFSAuthenticator().getAuthCookies(KMSI_ACCOUNT, PASSWORD, SITE, ADFS, true).matches(COOKIES));
    // A password holding characters that are special in XML must still sign in.
    assertTrue(new ADFSAuthenticator().getAuthCookies("asmith@corp.example.com", "R&D<2026>", SITE, ADFS, false).matches(COOKIES));
    // A wrong password must throw instead of returning cookies.
    assertThrows(Exception.class, () -> new ADFSAuthenticator().getAuthCookies(SERVICE_ACCOUNT, "wrong", SITE, ADFS, false));
  }

  @Test
  public void crawlClientSignsInBothWays() throws Exception {
    // With null the client signs in directly; with ADFS it signs in through the ADFS endpoint,
    // using the account that is asked "Remember me?".
    for (String adfs : new String[] {null, ADFS}) {
      // Online is true, the ADFS URI is the loop value, prepended IDs are removed, and the site
      // root is the only start link.
      SharepointClientImpl client = new SharepointClientImpl(wrapper(adfs == null ? SERVICE_ACCOUNT : KMSI_ACCOUNT, PASSWORD, true, adfs, true, URL));
      // The sample site holds two lists or libraries.
      assertEquals(2, client.getListOrLibraries(URL).size());
      try (InputStream content = client.getDocument(URL + "Shared Documents/plan.txt").getContent()) {
        assertEquals("Plan for next year.\n", IOUtils.toString(content, "UTF-8"));
      }
      // Each pass closes its own client before the next pass builds one.
      client.close();
    }
  }

  @Test
  public void securityFilterSignsInBothWays() {
    Map<String, Object> datasource = SharepointSecurityFilterTest.datasource("online", PASSWORD, null, false);
    datasource.put("f.sharepoint_online", true);
    datasource.put("f.username", SERVICE_ACCOUNT);
    datasource.put("f.dnsSuffix", "corp.example.com");
    ((Map<String, Object>) datasource.get("enable_security_trimming")).remove("f.ldap_host");
    // The expected user term carries the DNS suffix set above after the upper-cased login, and it
    // is followed by a SharePoint group.
    String user = "{!terms f=acls_ss}SP_ALLOW_USER_CORP\\JDOE@corp.example.com,SP_ALLOW_GROUP_TEAM MEMBERS";
    SharepointSecurityFilter securityFilter = new SharepointSecurityFilter();
    // Signing in without ADFS adds the everyone group at the end; the ADFS sign-in below gives the
    // filter without it.
    assertEquals(user + ",SP_ALLOW_GROUP_CORP\\EVERYONE", SharepointSecurityFilterTest.filter(securityFilter, datasource, "corp\\jdoe"));
    datasource.put("f.adfsStsIssuerURI", ADFS);
    datasource.put("f.adUsername", KMSI_ACCOUNT);
    datasource.put("f.adPassword", PASSWORD);
    assertEquals(user, SharepointSecurityFilterTest.filter(securityFilter, datasource, "corp\\jdoe"));
    // The same filter, once more without ADFS: nothing of the ADFS call stays.
    datasource.remove("f.adfsStsIssuerURI");
    assertEquals(user + ",SP_ALLOW_GROUP_CORP\\EVERYONE", SharepointSecurityFilterTest.filter(securityFilter, datasource, "corp\\jdoe"));
  }

  @Test
  public void rememberMePageConfigLine() throws Exception {
    ADFSAuthenticator authenticator = new ADFSAuthenticator();
    // The map is parsed from the JSON object that follows "$Config=" on its own line of the page.
    Map<?, ?> config = authenticator.getRememberMePageConfigMap("<html>\n$Config={\"sFT\":\"flow\",\"sFTName\":\"flowToken\"}\n</html>");
    assertEquals("flowToken", config.get("sFTName"));
    // A page whose $Config line is indented and holds an empty object yields null, not an empty
    // map.
    assertNull(authenticator.getRememberMePageConfigMap("<html>\n  $Config={}\n</html>"));
    // A page without the expected token input must throw.
    assertThrows(Exception.class, () -> authenticator.getFedAuthTokenFromResponse("<html><input id=\"u\" value=\"x\"></html>"));
  }

  @Test
  public void assertionIsTakenWhateverItsPrefix() throws Exception {
    // The assertion element is cut out with its own prefix, and the prefix's namespace, declared
    // only on the envelope, is copied onto it so the fragment stands alone, as the regex below
    // requires.
    String assertion = new ADFSAuthenticator().getAssertionStringFromRSTResponse("<s:Envelope xmlns:s=\"urn:s\" xmlns:x=\"urn:oasis:names:tc:SAML:1.0:assertion\">"
        + "<s:Body><x:Assertion AssertionID=\"a1\"><x:Subject>jdoe</x:Subject></x:Assertion></s:Body></s:Envelope>", false);
    assertTrue(assertion, assertion.matches("<x:Assertion [^>]*xmlns:x=\"urn:oasis:names:tc:SAML:1.0:assertion\"[^>]*><x:Subject>jdoe</x:Subject></x:Assertion>"));
  }
}

/*
 * Holds a datasource's SharePoint settings, set in one constructor call that takes all 25 values
 * by position and read later as public fields. Every field except startLinks is final. Many
 * parameters share the types String or boolean, so two of them can be swapped in a call and it
 * still compiles.
 */
package crawler.common.sharepoint.wrapper;

/**
 * A datasource's SharePoint settings, as the security filter and the crawl client read them.
 */
public class SharepointPropertiesWrapper {

  public final String username;
  public final String password;
  public final String domain;
  public final boolean avoidSslHostnameVerification;
  public final long servicesTimeout;
  public final boolean securityTrimming;
  public final boolean spSecurityTrimming;
  /**
   * This is the only field that is not final, so it can be replaced after construction. The array
   * is stored as passed, so the caller's later changes to it show here too.
   */
  public String[] startLinks;
  public final boolean diagnosticMode;
  public final boolean logSoapMessages;
  public final boolean replaceInvalidXmlEntities;
  public final boolean sharepointOnline;
  public final String ldapHost;
  public final int ldapPort;
  public final String ldapReadGroupType;
  public final String ldapSearchBase;
  public final boolean useSsl;
  public final boolean ldapFollowReferrals;
  /**
   * When this is true, SharepointUtil raises HttpClient's header logger to DEBUG and later resets
   * its level to null.
   */
  public final boolean enableHttpHeadersDebugging;
  /**
   * When this is false, lookup values keep their leading ID, as SharepointClientImplTest checks:
   * an author reads "8;#" followed by the name.
   */
  public final boolean removePrePendedIds;
  /**
   * The account that SharepointOnlineHeaderUtil passes to ADFS sign-in, together with adPassword.
   */
  public final String adUsername;
  public final String adPassword;
  public final String dnsSuffix;
  /**
   * This is passed to the ADFS sign-in. The test settings leave it null for a direct SharePoint
   * Online sign-in.
   */
  public final String adfsStsIssuerUri;
  /**
   * SharepointOnlineHeaderUtil signs in again once its cookies are at least this old. With 60000,
   * cookies taken at time t are reused until t + 60000 ms.
   */
  public final long loginCookieRefreshRateMs;

  public SharepointPropertiesWrapper(String username, String password, String domain,
      boolean avoidSslHostnameVerification, long servicesTimeout, boolean securityTrimming,
      boolean spSecurityTrimming, String[] startLinks, boolean diagnosticMode, boolean logSoapMessages,
      boolean replaceInvalidXmlEntities, boolean sharepointOnline, String ldapHost, int ldapPort,
      String ldapReadGroupType, String ldapSearchBase, boolean useSsl, boolean ldapFollowReferrals,
      boolean enableHttpHeadersDebugging, boolean removePrePendedIds, String adUsername, String adPassword,
      String dnsSuffix, String adfsStsIssuerUri, long loginCookieRefreshRateMs) {
    this.username = username;
    this.password = password;
    this.domain = domain;
    this.avoidSslHostnameVerification = avoidSslHostnameVerification;
    this.servicesTimeout = servicesTimeout;
    this.securityTrimming = securityTrimming;
    this.spSecurityTrimming = spSecurityTrimming;
    this.startLinks = startLinks;
    this.diagnosticMode = diagnosticMode;
    this.logSoapMessages = logSoapMessages;
    this.replaceInvalidXmlEntities = replaceInvalidXmlEntities;
    this.sharepointOnline = sharepointOnline;
    this.ldapHost = ldapHost;
    this.ldapPort = ldapPort;
    this.ldapReadGroupType = ldapReadGroupType;
    this.ldapSearchBase = ldapSearchBase;
    this.useSsl = useSsl;
    this.ldapFollowReferrals = ldapFollowReferrals;
    this.enableHttpHeadersDebugging = enableHttpHeadersDebugging;
    this.removePrePendedIds = removePrePendedIds;
    this.adUsername = adUsername;
    this.adPassword = adPassword;
    this.dnsSuffix = dnsSuffix;
    this.adfsStsIssuerUri = adfsStsIssuerUri;
    this.loginCookieRefreshRateMs = loginCookieRefreshRateMs;
  }
}

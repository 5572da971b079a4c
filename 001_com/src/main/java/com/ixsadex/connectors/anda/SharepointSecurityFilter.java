/*
 * Builds a search security filter for a SharePoint user from datasource settings, either taken
 * from a cache or made fresh. buildSecurityFilter reads connection, LDAP and cache options and
 * derives an MD5 cache key. On a miss it makes a short-lived HTTP client set up for NTLM
 * credentials or SharePoint Online sign-in. createSecurityFilter then gathers the user and their
 * groups for each start link, through the site's REST user list and LdapService, and turns them
 * into principals for BasicAclProcessor. The filter caches, auth scheme registry, SOAP service
 * cache and retryer live on the instance and are shared by every datasource and concurrent call.
 */
package com.ixsadex.connectors.anda;

import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.RetryerBuilder;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.SecurityFilter;
import com.ixsadex.connectors.security.AclProcessor;
import com.ixsadex.connectors.security.BasicAclProcessor;
import com.ixsadex.connectors.security.Principal;

import crawler.common.sharepoint.Retryer;
import crawler.common.sharepoint.SoapServiceCache;
import crawler.common.sharepoint.exception.SharepointNotFoundException;
import crawler.common.sharepoint.ldap.LdapService;
import crawler.common.sharepoint.service.UserGroupService;
import crawler.common.sharepoint.util.JCIFSNTLMSchemeFactory;
import crawler.common.sharepoint.util.SharepointConstants;
import crawler.common.sharepoint.util.SharepointOnlineHeaderUtil;
import crawler.common.sharepoint.util.SharepointUtil;
import crawler.common.sharepoint.wrapper.Group;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;
import crawler.common.sharepoint.wrapper.User;
import crawler.fetch.impl.sharepoint.SharepointFetcher;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.auth.DigestSchemeFactory;
import org.apache.http.impl.auth.KerberosSchemeFactory;
import org.apache.http.impl.auth.SPNegoSchemeFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements AndaSecurityFilter for SharePoint sources. One instance holds caches and a retryer
 * shared by all datasources and concurrent calls, while HTTP clients, cookie stores and
 * authenticators are made anew for each call.
 */
public class SharepointSecurityFilter implements AndaSecurityFilter {

  private transient Logger LOG = LoggerFactory.getLogger(SharepointSecurityFilter.class);

  /**
   * Per-datasource filter caches keyed by datasource id. Each inner cache takes the size and
   * expiry of the call that first created it, and later calls with other settings keep that cache
   * unchanged.
   */
  private Map<String, Cache<String, SecurityFilter>> securityFilterCache;
  /**
   * Shared by all datasources and keyed by the same MD5 key as the per-datasource caches. It is
   * created lazily under the instance lock by the first call that enables it, using that call's
   * size and expiry, and afterwards it is only emptied, never rebuilt.
   */
  private Cache<String, SecurityFilter> globalSecurityFilterCache;
  /**
   * REST query template whose two $$ placeholders getFormattedUrl fills; the rest is already
   * percent-encoded, so only the substituted user name needs encoding.
   */
  private static final String GET_USER_PROFILE_REST_URL = "/_vti_bin/listdata.svc/UserInformationList?$filter=substringof(%27$$SPDOMAIN$$%5c$$SPUSERNAME$$%27%2Ctoupper(Account))%20eq%20true";
  /**
   * Auth schemes accepted by every per-call client, with NTLM served by the JCIFS-based factory;
   * built once in the constructor and only read afterwards.
   */
  private Registry<AuthSchemeProvider> authSchemeRegistry;
  /**
   * Shared across calls and datasources; createSecurityFilter fetches UserGroupService instances
   * from it by fixed service URL.
   */
  private SoapServiceCache soapServiceCache = new SoapServiceCache();
  /**
   * Shared retry helper; newRetryerBuilder registers SharepointNotFoundException on it before
   * applying the SharePoint wait and stop strategies.
   */
  private Retryer retryer = new Retryer();

  public SharepointSecurityFilter() {
    // Wrapped so that single get, put and remove calls from concurrent buildSecurityFilter calls
    // are synchronized.
    securityFilterCache = Collections.synchronizedMap(new HashMap<String, Cache<String, SecurityFilter>>());
    authSchemeRegistry = RegistryBuilder.<AuthSchemeProvider>create().register("NTLM", new JCIFSNTLMSchemeFactory())
        .register("Basic", new BasicSchemeFactory()).register("Digest", new DigestSchemeFactory())
        .register("Negotiate", new SPNegoSchemeFactory()).register("Kerberos", new KerberosSchemeFactory())
        .build();
  }

  /**
   * Returns a global-cache hit before any network work. Otherwise it signs in, then consults or
   * fills the per-datasource cache inside a guarded block.
   */
  @Override
  public SecurityFilter buildSecurityFilter(DataSource datasource, Subject subject, javax.cache.Cache<String, SecurityFilter> cache) {

    String user = subject.getPrincipal();
    String datasourceId = datasource.getId();

    String username = datasource.getString("f.username");
    String password = datasource.getString("f.password");
    String domain = datasource.getString("f.domain");
    boolean avoidSslHostnameVerification = datasource.getBoolean("f.avoid_ssl_hostname_verification");
    @SuppressWarnings("unchecked")
    List<String> startLinks = (List<String>) datasource.getProperty("startLinks");
    boolean diagnosticMode = datasource.getBoolean("diagnosticMode", false);
    boolean enableHttpHeadersDebugging = datasource.getBoolean("f.enable_http_headers_debugging", false);
    boolean removePrePendedIds = datasource.getBoolean("f.remove_prepended_ids", true);
    boolean logSoapMessages = datasource.getBoolean("f.log_sharepoint_xml", false);
    boolean replaceInvalidXmlEntities = datasource.getBoolean("f.replace_invalid_xml_entities", false);

    @SuppressWarnings("unchecked")
    Map<String, Object> securityTrimmingContainer = (Map<String, Object>) datasource.getProperty("enable_security_trimming");
    // securityTrimming only records that the container exists. isSecurityTrimmingEnabled also
    // needs the flag inside it to be true, and it is false when either the container or the flag
    // is missing.
    boolean securityTrimming = securityTrimmingContainer != null;
    String enableSecurityTrimmingKey = "f.enable_sharepoint_security_trimming";
    boolean isSecurityTrimmingEnabled = securityTrimmingContainer == null || securityTrimmingContainer.get(enableSecurityTrimmingKey) == null ? false : (Boolean) securityTrimmingContainer.get(enableSecurityTrimmingKey);

    // Defaults used when security trimming is not enabled
    String ldapHost = null;
    int ldapPort = -1;
    String ldapReadGroupType = null;
    String ldapSearchBase = null;
    boolean useSsl = false;
    boolean enableSecurityFilterCache = true;
    boolean enableGlobalSecurityFilterCache = false;
    long cacheMaxSize = 1000L;
    long cacheExpirationTime = 7200L;
    boolean ldapFollowReferrals = true;
    // With trimming on, f.ldap_port, f.ldap_use_ssl and f.security_filter_cache are cast and
    // unboxed, so they must be present with those types. Size and expiry go through
    // String.valueOf, so an Integer, a Long or a numeric String all parse, while a missing key
    // becomes "null" and throws NumberFormatException.
    if (isSecurityTrimmingEnabled) {
      ldapHost = (String) securityTrimmingContainer.get("f.ldap_host");
      ldapPort = (Integer) securityTrimmingContainer.get("f.ldap_port");
      ldapReadGroupType = (String) securityTrimmingContainer.get("f.ldap_read_groups_type");
      ldapSearchBase = (String) securityTrimmingContainer.get("f.ldap_search_base");
      useSsl = (Boolean) securityTrimmingContainer.get("f.ldap_use_ssl");

      enableSecurityFilterCache = (Boolean) securityTrimmingContainer.get("f.security_filter_cache");
      enableGlobalSecurityFilterCache = securityTrimmingContainer.containsKey("f.global_security_filter_cache")
          ? (Boolean) securityTrimmingContainer.get("f.global_security_filter_cache")
          : false;
      cacheMaxSize = Long.valueOf(String.valueOf(securityTrimmingContainer.get("f.cache_max_size")));
      cacheExpirationTime = Long.valueOf(String.valueOf(securityTrimmingContainer.get("f.cache_expiration_time")));
      // Inside this branch isSecurityTrimmingEnabled is always true, so referrals default to on
      // when the key is absent.
      ldapFollowReferrals = securityTrimmingContainer.containsKey("f.ldap_follow_referrals")
          ? (Boolean) securityTrimmingContainer.get("f.ldap_follow_referrals") :
          isSecurityTrimmingEnabled;
    }

    String protocol = useSsl ? "ldaps://" : "ldap://";
    String ldapUrl = protocol + ldapHost + ":" + ldapPort;

    boolean sharepointOnline = datasource.getBoolean("f.sharepoint_online");
    String adUsername = datasource.getString("f.adUsername");
    String adPassword = datasource.getString("f.adPassword");
    String dnsSuffix = datasource.getString("f.dnsSuffix");
    String adfsStsIssuerUri = datasource.getString("f.adfsStsIssuerURI");
    Long loginCookieRefreshRateMs = datasource.getLong("f.loginCookieRefreshRateMs", 2 * 60 * 1000L);

    String key = datasource.getCollection() + "_" + ldapUrl + "_" + user;
    try {
      key = toMd5(key);
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(e);
    }

    if (enableGlobalSecurityFilterCache) {
      // Double-checked creation: the lock ensures that only one call builds the global cache.
      if (null == globalSecurityFilterCache) {
        synchronized (this) {
          if (null == globalSecurityFilterCache) {
            globalSecurityFilterCache = CacheBuilder.newBuilder()
                .maximumSize(cacheMaxSize)
                .expireAfterWrite(cacheExpirationTime, TimeUnit.SECONDS)
                .build();
          }
        }
      }
      SecurityFilter sf = globalSecurityFilterCache.getIfPresent(key);
      if (null != sf) {
        return sf;
      }
    }

    long servicesTimeout = datasource.getLong("f.sharepoint_services_timeout", 600000L);

    SharepointPropertiesWrapper sharepointPropertiesWrapper = new SharepointPropertiesWrapper(username,
        password, domain, avoidSslHostnameVerification, servicesTimeout, securityTrimming,
        isSecurityTrimmingEnabled, startLinks.toArray(new String[startLinks.size()]), diagnosticMode,
        logSoapMessages, replaceInvalidXmlEntities, sharepointOnline, ldapHost, ldapPort, ldapReadGroupType,
        ldapSearchBase, useSsl, ldapFollowReferrals, enableHttpHeadersDebugging, removePrePendedIds,
        adUsername, adPassword, dnsSuffix, adfsStsIssuerUri, loginCookieRefreshRateMs);

    SSLConnectionSocketFactory socketFactory;
    // NoopHostnameVerifier accepts any certificate host name, while the trust material still comes
    // from the system default SSL context.
    if (avoidSslHostnameVerification) {
      socketFactory = new SSLConnectionSocketFactory(SSLContexts.createSystemDefault(),
          NoopHostnameVerifier.INSTANCE);
    } else {
      socketFactory = SSLConnectionSocketFactory.getSocketFactory();
    }

    PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(RegistryBuilder
        .<ConnectionSocketFactory>create().register("http", PlainConnectionSocketFactory.getSocketFactory())
        .register("https", socketFactory).build());
    // These pool limits apply only to this call's client, which is closed in the finally block.
    manager.setDefaultMaxPerRoute(1000);
    manager.setMaxTotal(5000);

    BasicCredentialsProvider provider = new BasicCredentialsProvider();

    // The sign-in, its cookies and the site URL belong to this call alone: one filter serves
    // every datasource, and calls can run at the same time.
    SharepointOnlineHeaderUtil sharepointOnlineHeaderUtil = new SharepointOnlineHeaderUtil();
    SharepointOnlineAuthenticator sharePointOnlineAuthenticator = null;
    ADFSAuthenticator adfsAuthenticator = null;
    String sharePointUrlString = null;
    if (sharepointPropertiesWrapper.startLinks.length > 0) {
      try {
        URI sharePointUri = new URI(sharepointPropertiesWrapper.startLinks[0]);
        sharePointUrlString = sharePointUri.getScheme() + "://" + sharePointUri.getHost()
            + (sharePointUri.getPort() != -1 ? ":" + sharePointUri.getPort() : "");
      } catch (URISyntaxException e) {
        LOG.error("Invalid sharepoint endpoint URI {}", sharepointPropertiesWrapper.startLinks[0], e);
      }
    }

    // An effectively final copy, so that the retry lambda below can capture it.
    final String siteUrl = sharePointUrlString;
    if (sharepointPropertiesWrapper.sharepointOnline) {
      try {
        // Without an ADFS issuer, the cloud login runs here and is retried when
        // SharepointOnlineMissingRequiredCookies is thrown, besides the conditions
        // newRetryerBuilder sets up. With an issuer, only an ADFSAuthenticator is made here, and
        // its cookies are applied per request in writeSharepointOnlineHeadersIfNeeded.
        if (StringUtils.isEmpty(sharepointPropertiesWrapper.adfsStsIssuerUri)) {
          sharePointOnlineAuthenticator = newRetryerBuilder(RetryerBuilder.<SharepointOnlineAuthenticator>newBuilder())
                  .retryIfExceptionOfType(SharepointOnlineMissingRequiredCookies.class)
                  .build()
                  .call(() -> {
                    SharepointOnlineAuthenticator res = new SharepointOnlineAuthenticator();
                    res.authenticate(sharepointPropertiesWrapper.username,
                        sharepointPropertiesWrapper.password, siteUrl);
                    return res;
                  });
        } else {
          adfsAuthenticator = new ADFSAuthenticator();
        }

      } catch (Exception e) {
        throw new RuntimeException("Could not authenticate with Microsoft Office 365 Online Login Server.", e);
      }
    } else {
      // On-premises sign-in uses NT credentials for any host and port, with no workstation name.
      NTCredentials ntCredentials = new NTCredentials(username, password, null, domain);
      provider.setCredentials(AuthScope.ANY, ntCredentials);
    }

    HttpClientBuilder httpClientBuilder = HttpClients.custom().setConnectionManager(manager)
            .setUserAgent("Mozilla/5.0")
            .setDefaultAuthSchemeRegistry(authSchemeRegistry);

    // Online requests authenticate through cookies and headers, so the credentials provider is
    // attached only on-premises.
    if (!sharepointOnline) {
      httpClientBuilder = httpClientBuilder.setDefaultCredentialsProvider(provider);
    }

    BasicCookieStore basicCookieStore = new BasicCookieStore();
    // Only the ADFS path puts basicCookieStore on the client. Otherwise the builder keeps a store
    // of its own, and the clear() calls in getUserByName do not touch it.
    if (adfsAuthenticator != null) {
      httpClientBuilder.setDefaultCookieStore(basicCookieStore);
    }

    CloseableHttpClient httpClient = httpClientBuilder.build();
    try {
      // Paired with disableHttpHeadersLogs in the finally block, so header logging is switched off
      // on every exit from here.
      SharepointUtil.enableHttpHeadersLogs(sharepointPropertiesWrapper);
      SecurityFilter securityFilter = null;
      // A newly created per-datasource cache is empty, so a lookup is done only in an existing
      // one. After a miss, the new filter is stored in the global cache as well when that is
      // enabled.
      if (enableSecurityFilterCache) {
        Cache<String, SecurityFilter> datasourceCache = securityFilterCache.get(datasourceId);
        if (datasourceCache == null) {
          datasourceCache = CacheBuilder.newBuilder()
              .maximumSize(cacheMaxSize)
              .expireAfterWrite(cacheExpirationTime, TimeUnit.SECONDS)
              .build();
          securityFilterCache.put(datasourceId, datasourceCache);
        } else {
          securityFilter = datasourceCache.getIfPresent(key);
        }

        if (securityFilter == null) {
          securityFilter = createSecurityFilter(httpClient, sharepointPropertiesWrapper, user, sharepointOnlineHeaderUtil,
            sharePointOnlineAuthenticator, adfsAuthenticator, basicCookieStore, siteUrl);

          if (enableGlobalSecurityFilterCache) {
            globalSecurityFilterCache.put(key, securityFilter);
          }

          datasourceCache.put(key, securityFilter);
        }
      } else {
        // Turning the cache off for this datasource drops its own cache and also empties the shared
        // global cache, which stays in place for calls that use it at the same time.
        Cache<String, SecurityFilter> datasourceCache = securityFilterCache.get(datasourceId);
        if (datasourceCache != null) {
          datasourceCache.cleanUp();
          securityFilterCache.remove(datasourceId);
        }

        if (globalSecurityFilterCache != null) {
          synchronized (this) {
            if (globalSecurityFilterCache != null) {
              globalSecurityFilterCache.cleanUp();
              globalSecurityFilterCache.invalidateAll();
            }
          }
        }

        // With caching off, a filter is built on every call.
        securityFilter = createSecurityFilter(httpClient, sharepointPropertiesWrapper, user, sharepointOnlineHeaderUtil,
            sharePointOnlineAuthenticator, adfsAuthenticator, basicCookieStore, siteUrl);
      }
      LOG.info("Security filter for user: {} = {}", user, securityFilter.getFilter());

      return securityFilter;
    } catch (Exception e) {
      LOG.error("Error on Sharepoint security trimming", e);
      try {
        return createSecurityFilter(httpClient, sharepointPropertiesWrapper, user, sharepointOnlineHeaderUtil,
            sharePointOnlineAuthenticator, adfsAuthenticator, basicCookieStore, siteUrl);
      } catch (Exception exception) {
        LOG.error("Error when creating security filter", exception);
        return new SecurityFilter("-*:*");
      }
    } finally {
      if (sharepointPropertiesWrapper != null) {
        SharepointUtil.disableHttpHeadersLogs(sharepointPropertiesWrapper);
      }
      HttpClientUtils.closeQuietly(httpClient);
    }
  }

  /**
   * URLEncoder writes spaces as '+', so those are swapped for %20; for example, user "j doe" ends
   * up as J%20DOE.
   */
  private String getFormattedUrl(URL startLinkUrl, String domain, String queryUser) throws UnsupportedEncodingException {
    // Protocol, host and port are used; the start link's path is not. For domain "corp" and user
    // "jdoe", the filter reads substringof('CORP\JDOE',toupper(Account)) eq true. The user's quotes
    // are doubled, as OData escapes them, and the user is URL-encoded.
    return startLinkUrl.getProtocol()
        + "://"
        + startLinkUrl.getHost()
        + (startLinkUrl.getPort() != -1 ? ":" + startLinkUrl.getPort() : "")
        + GET_USER_PROFILE_REST_URL.replace("$$SPDOMAIN$$", domain.toUpperCase())
        .replace("$$SPUSERNAME$$", URLEncoder.encode(queryUser.toUpperCase().replace("'", "''"), "UTF-8").replace("+", "%20"));
  }

  /**
   * Looks up the user in the site's user information list and parses the XML answer. On a non-200
   * status, an empty parse or any error, it returns a synthetic user instead. The cookie store is
   * cleared before the lookup and after each response, so cookies a response sets are dropped
   * before the next request.
   */
  private User getUserByName(String startLink, CloseableHttpClient httpClient, String queryUser, String domain,
                             boolean diagnosticMode, SharepointPropertiesWrapper sharepointPropertiesWrapper,
                             SharepointOnlineHeaderUtil sharepointOnlineHeaderUtil,
                             SharepointOnlineAuthenticator sharePointOnlineAuthenticator, ADFSAuthenticator adfsAuthenticator,
                             BasicCookieStore basicCookieStore, String sharePointUrlString) throws Exception {
    basicCookieStore.clear();

    URL startLinkUrl = new URL(startLink);

    HttpGet request = new HttpGet(getFormattedUrl(startLinkUrl, domain, queryUser));

    HttpEntity entity = null;
    InputStream entityContentStream = null;
    try {
      // Headers are written inside the lambda, so every retry attempt gets them again. Attempts
      // repeat on the exceptions newRetryerBuilder registers, SharepointNotFoundException among
      // them.
      HttpResponse httpResponse = newRetryerBuilder(RetryerBuilder.<HttpResponse>newBuilder()).build().call(() -> {
        writeSharepointOnlineHeadersIfNeeded(request, sharepointPropertiesWrapper, sharepointOnlineHeaderUtil,
            sharePointOnlineAuthenticator, adfsAuthenticator, sharePointUrlString);
        HttpResponse response = httpClient.execute(request);
        basicCookieStore.clear();
        return response;
      });
      entity = httpResponse.getEntity();
      int status = httpResponse.getStatusLine().getStatusCode();

      if (status == 200) {
        entityContentStream = entity.getContent();
        User user = SharepointXmlParser.getUserFromXml(entityContentStream, domain);

        if (user != null) {
          if (diagnosticMode) {
            LOG.info("User found: {}", user);
          }
          return user;
        }
      }

    } catch (Throwable e) {
      LOG.error("HTTP GET request error", e);
    } finally {
      if (entityContentStream != null) {
        entityContentStream.close();
      }

      if (entity != null) {
        EntityUtils.consume(entity);
      }

      request.releaseConnection();
    }

    // Example: domain "corp" and user "jdoe" give the name "CORP\jdoe" and nameInAcl
    // "SP_ALLOW_USER_CORP\jdoe"; only the domain is upper-cased here.
    User user = new User();
    user.name = domain.toUpperCase() + "\\" + queryUser;
    user.loginName = user.name;
    user.nameInAcl = "SP_ALLOW_USER_" + user.name;

    return user;
  }

  /**
   * Collects the user's principals and hands them to BasicAclProcessor: the user, the groups found
   * for each start link, and usually an EVERYONE group. A new LdapService is made and initialised
   * on every call.
   */
  private SecurityFilter createSecurityFilter(CloseableHttpClient httpClient, SharepointPropertiesWrapper sharepointPropertiesWrapper, String queryUserFromRequest,
      SharepointOnlineHeaderUtil sharepointOnlineHeaderUtil, SharepointOnlineAuthenticator sharePointOnlineAuthenticator,
      ADFSAuthenticator adfsAuthenticator, BasicCookieStore basicCookieStore, String sharePointUrlString) throws Exception {
    LdapService service = new LdapService(sharepointPropertiesWrapper);
    service.init();
    List<Principal> entitlements = new ArrayList<Principal>();

    String domain = null;
    String queryUser;
    // Example: "corp\jdoe" splits at the first backslash into domain "CORP" and user "jdoe". A
    // plain "jdoe", or "\jdoe" with an empty prefix, falls back to the datasource domain below.
    if (queryUserFromRequest.contains("\\")) {
      domain = StringUtils.upperCase(queryUserFromRequest.substring(0, queryUserFromRequest.indexOf("\\")));
      queryUser = queryUserFromRequest.substring(queryUserFromRequest.indexOf("\\") + 1);
    } else {
      queryUser = queryUserFromRequest;
    }

    if (StringUtils.isEmpty(domain)) {
      LOG.debug("Couldn't find a domain for samaccountname={} from userInformationListIndex. " +
              "Defaulting to the domain name from the Sharepoint Datasource configuration.", queryUser);
      domain = StringUtils.upperCase(sharepointPropertiesWrapper.domain);
    }

    // The whole user principal is upper-cased, e.g. "CORP\JDOE", unlike the synthetic name built
    // in getUserByName.
    entitlements.add(new Principal(domain + "\\" + queryUser.toUpperCase(), "USER"));
    // Groups are collected for each start link and appended without removing duplicates, so a
    // group found through several links appears several times.
    for (String startLink : sharepointPropertiesWrapper.startLinks) {
      Matcher matcher = null;
      // List and library links are reduced to the concatenation of their pattern's first two
      // groups; other links are used as given.
      if ((matcher = SharepointFetcher.validatePattern(SharepointFetcher.LIST_PATTERN, startLink)) != null) {
        startLink = matcher.group(1) + matcher.group(2);
      } else if ((matcher = SharepointFetcher.validatePattern(SharepointFetcher.LIBRARY_PATTERN, startLink)) != null) {
        startLink = matcher.group(1) + matcher.group(2);
      }

      User user = null;
      // When this is off, user stays null and findAllGroups receives only the plain user name.
      if (sharepointPropertiesWrapper.spSecurityTrimming) {
        // The service for this link comes from the shared soapServiceCache under the fixed service
        // URL, and it is set on the LDAP service before the user lookup.
        UserGroupService userGroupService = soapServiceCache.getService(SharepointUtil.fixServiceURL(startLink), new UserGroupService(SharepointUtil.fixServiceURL(startLink), sharepointPropertiesWrapper));
        service.setUserGroupService(userGroupService);
        user = getUserByName(startLink, httpClient, queryUser, domain, sharepointPropertiesWrapper.diagnosticMode, sharepointPropertiesWrapper,
            sharepointOnlineHeaderUtil, sharePointOnlineAuthenticator, adfsAuthenticator, basicCookieStore, sharePointUrlString);
      }

      List<Group> groups = service.findAllGroups(user, queryUser, sharepointPropertiesWrapper.spSecurityTrimming);

      for (Group group : groups) {
        String name = group.nameInAcl.toUpperCase();
        entitlements.add(new Principal(name, "GROUP"));
      }
    }

    // EVERYONE is left out only for SharePoint Online with ADFS; on-premises and cloud-login
    // sources both get it.
    if (!sharepointPropertiesWrapper.sharepointOnline || adfsAuthenticator == null) {
      entitlements.add(new Principal(StringUtils.upperCase(domain) + "\\EVERYONE", "GROUP"));
    }

    Map<String, String> principalSuffixMap = new HashMap<>();
    // For online sources, "@" plus the DNS suffix is passed to BasicAclProcessor for USER
    // principals; groups get no suffix entry.
    if (sharepointPropertiesWrapper.sharepointOnline) {
      principalSuffixMap.put("USER", "@" + sharepointPropertiesWrapper.dnsSuffix);
    }

    AclProcessor aclProcessor = new BasicAclProcessor("acls_ss", "SP", principalSuffixMap);
    return aclProcessor.buildSearchFilter(entitlements);
  }

  /**
   * Hex MD5 of the key's bytes in the platform default charset. Each byte is masked with 0xff, so
   * a byte of -1 prints as "ff" rather than a sign-extended value, and the result is always 32
   * lowercase hex characters.
   */
  public String toMd5(String key) throws NoSuchAlgorithmException {
    MessageDigest messageDigest = MessageDigest.getInstance("MD5");
    messageDigest.update(key.getBytes());
    byte[] digest = messageDigest.digest();
    StringBuffer stringBuffer = new StringBuffer();

    for (byte digestByte : digest) {
      stringBuffer.append(String.format("%02x", digestByte & 0xff));
    }

    return stringBuffer.toString();
  }

  /**
   * The cloud-login authenticator takes precedence. With neither authenticator (on-premises), the
   * request is left unchanged and NTLM comes from the credentials provider. It runs once per retry
   * attempt in getUserByName.
   */
  private void writeSharepointOnlineHeadersIfNeeded(HttpRequestBase request, SharepointPropertiesWrapper sharepointPropertiesWrapper,
      SharepointOnlineHeaderUtil sharepointOnlineHeaderUtil, SharepointOnlineAuthenticator sharePointOnlineAuthenticator,
      ADFSAuthenticator adfsAuthenticator, String sharePointUrlString) throws ExecutionException, RetryException {
    if (sharePointOnlineAuthenticator != null) {
      sharepointOnlineHeaderUtil.setCookies(sharePointOnlineAuthenticator.getSecurityCookies(),
          sharePointOnlineAuthenticator.getServerDigest());
      sharepointOnlineHeaderUtil.writeHeadersToRequest(request);
    } else if (adfsAuthenticator != null) {
      sharepointOnlineHeaderUtil.setAdfsCookies(adfsAuthenticator, sharepointPropertiesWrapper,
          sharePointUrlString);
      sharepointOnlineHeaderUtil.writeHeadersToRequest(request);
    }
  }

  /**
   * Registers SharepointNotFoundException on the shared retryer on every call, then adds the
   * SharePoint wait and stop strategies to whatever the retryer's builder sets up.
   */
  private <S> RetryerBuilder<S> newRetryerBuilder(RetryerBuilder<S> builder) {
    retryer.addExceptionClass(SharepointNotFoundException.class);
    return retryer.newRetryerBuilder(builder)
            .withWaitStrategy(SharepointConstants.SHAREPOINT_WAIT_STRATEGY)
            .withStopStrategy(SharepointConstants.SHAREPOINT_STOP_STRATEGY);
  }

  @Override
  public String getTypeName() {
    return "sharepoint";
  }
}

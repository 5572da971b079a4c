/*
 * Connects a crawler to SharePoint sites, using SOAP services for site, list, permission and
 * metadata queries and one pooled Apache HttpClient for file downloads. The constructor picks the
 * authentication mode: NTLM credentials for on-premises servers, or an online authenticator whose
 * cookies are written onto each download request. getUsersAndGroupsFromSite() fills per-site user,
 * group and site-admin maps in parallel. The ACL-aware methods look these maps up by
 * topParentSite, so with security trimming they must run after that load. Each SOAP call passes
 * its endpoint to a shared service cache, and close() shuts down that cache and the connection
 * pool.
 */
package crawler.common.sharepoint.client.impl;

import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.RetryerBuilder;
import com.google.common.base.Stopwatch;
import com.ixsadex.connectors.anda.ADFSAuthenticator;
import com.ixsadex.connectors.anda.SharepointOnlineAuthenticator;
import com.ixsadex.connectors.anda.SharepointOnlineMissingRequiredCookies;
import com.ixsadex.utils.CustomRedirectStrategy;

import crawler.common.sharepoint.InputStreamWrapper;
import crawler.common.sharepoint.Retryer;
import crawler.common.sharepoint.SoapServiceCache;
import crawler.common.sharepoint.client.SharepointClient;
import crawler.common.sharepoint.dto.SharepointDocument;
import crawler.common.sharepoint.exception.SharepointHttpException;
import crawler.common.sharepoint.exception.SharepointNotFoundException;
import crawler.common.sharepoint.service.ListsService;
import crawler.common.sharepoint.service.SiteDataService;
import crawler.common.sharepoint.service.UserGroupService;
import crawler.common.sharepoint.service.WebsService;
import crawler.common.sharepoint.stubs.sitedata.ObjectType;
import crawler.common.sharepoint.util.JCIFSNTLMSchemeFactory;
import crawler.common.sharepoint.util.SharepointConstants;
import crawler.common.sharepoint.util.SharepointOnlineHeaderUtil;
import crawler.common.sharepoint.util.SharepointUtil;
import crawler.common.sharepoint.wrapper.Group;
import crawler.common.sharepoint.wrapper.ListOrLibrary;
import crawler.common.sharepoint.wrapper.SharepointItem;
import crawler.common.sharepoint.wrapper.SharepointListItemDocument;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;
import crawler.common.sharepoint.wrapper.SinceTokenResponse;
import crawler.common.sharepoint.wrapper.Site;
import crawler.common.sharepoint.wrapper.User;
import crawler.fetch.impl.sharepoint.SharepointFetcher;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.HttpClientConnectionManager;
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
import org.eclipse.jetty.util.ConcurrentHashSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the HTTP client, the authenticators and the permission maps for the whole crawl, and every
 * public method shares them.
 */
public class SharepointClientImpl implements SharepointClient {

    private static final Logger LOG = LoggerFactory.getLogger(SharepointClientImpl.class);

    /**
     * System property that sets the thread-pool size used while loading users and groups; it
     * defaults to 16, and an unparsable value is logged and ignored.
     */
    private static final String PERMISSIONS_FETCH_CONCURRENCY_PROP =
        "anda.sharepoint.permissionsFetchConcurrency";

    private CloseableHttpClient httpClient;
    private HttpClientConnectionManager manager;
    private SharepointPropertiesWrapper sharepointPropertiesWrapper;
    /**
     * Outer key is the slash-terminated site URL loaded by getUsersAndGroupsFromSite; the inner
     * maps are filled by UserGroupService and read back through topParentSite.
     */
    private Map<String, Map<String, User>> users;
    private Map<String, Map<String, Group>> groups;
    /**
     * A single map shared by every site, passed as-is to each SiteDataService content call.
     */
    private ConcurrentHashMap<String, Map<String, Object>> nestedGroups;
    /**
     * One instance serves all retrying calls; newRetryerBuilder registers
     * SharepointNotFoundException on it each time it builds.
     */
    private Retryer retryer = new Retryer();
    /**
     * Site administrators per site URL, filled together with users and groups and handed to every
     * content query.
     */
    private Map<String, Set<SharepointItem>> siteAdmins;
    /**
     * Each SOAP method builds a new service object and hands it to this cache with the raw
     * endpoint, then calls whatever service the cache returns.
     */
    private SoapServiceCache soapServiceCache = new SoapServiceCache();
    private SharepointOnlineHeaderUtil sharepointOnlineHeaderUtil = new SharepointOnlineHeaderUtil();
    private ADFSAuthenticator adfsAuthenticator;
    private SharepointOnlineAuthenticator sharePointOnlineAuthenticator;
    /**
     * Scheme, host and optional port of the first start link; it stays null if there are no start
     * links or the first one fails to parse.
     */
    private String sharePointUrlString;
    /**
     * Attached to the HTTP client only in online ADFS mode; getDocument clears it around every
     * request.
     */
    private BasicCookieStore basicCookieStore;

    /**
     * Builds the HTTP stack once, and the choice of authentication mode made here is fixed for the
     * life of the client.
     */
    public SharepointClientImpl(SharepointPropertiesWrapper sharepointPropertiesWrapper) {
        this.sharepointPropertiesWrapper = sharepointPropertiesWrapper;
        this.users = new ConcurrentHashMap<>();
        this.groups = new ConcurrentHashMap<>();
        this.nestedGroups = new ConcurrentHashMap<>();
        this.siteAdmins = new ConcurrentHashMap<>();


        if(sharepointPropertiesWrapper.startLinks.length > 0) {
            try {
                URI sharePointUri = new URI(sharepointPropertiesWrapper.startLinks[0]);
                this.sharePointUrlString = sharePointUri.getScheme() + "://" + sharePointUri.getHost() + (sharePointUri.getPort() != -1 ? (":" + sharePointUri.getPort()) : "");
            } catch (URISyntaxException e) {
                // Only logged: construction goes on with a null base URL, which the online
                // authenticators then receive.
                LOG.error("Invalid sharepoint endpoint URI {}", sharepointPropertiesWrapper.startLinks[0], e);
            }
        }

        // Stays empty in online mode, where authentication is carried by cookies and headers
        // rather than credentials.
        CredentialsProvider provider = new BasicCredentialsProvider();

        // NTLM uses the JCIFS-based factory; the other schemes are HttpClient's own.
        Registry<AuthSchemeProvider> authSchemeRegistry = RegistryBuilder.<AuthSchemeProvider>create()
                .register("NTLM", new JCIFSNTLMSchemeFactory())
                .register(AuthSchemes.BASIC, new BasicSchemeFactory())
                .register(AuthSchemes.DIGEST, new DigestSchemeFactory())
                .register(AuthSchemes.SPNEGO, new SPNegoSchemeFactory())
                .register(AuthSchemes.KERBEROS, new KerberosSchemeFactory())
                .build();

        if(sharepointPropertiesWrapper.sharepointOnline) {
            try {
                // An empty issuer URI selects direct online login, retried while
                // SharepointOnlineMissingRequiredCookies is thrown. Otherwise an ADFS
                // authenticator is created here but used only later, per request, in
                // writeSharepointOnlineHeadersIfNeeded.
                if(StringUtils.isEmpty(sharepointPropertiesWrapper.adfsStsIssuerUri)) {
                    sharePointOnlineAuthenticator = newRetryerBuilder(RetryerBuilder.<SharepointOnlineAuthenticator>newBuilder()).retryIfExceptionOfType(SharepointOnlineMissingRequiredCookies.class).build().call(() -> {
                        SharepointOnlineAuthenticator res = new SharepointOnlineAuthenticator();
                        res.authenticate(sharepointPropertiesWrapper.username, sharepointPropertiesWrapper.password, sharePointUrlString);
                        return res;
                    });
                } else {
                    adfsAuthenticator = new ADFSAuthenticator();
                }
            } catch (Exception e) {
                // Any failure, including running out of retries, aborts construction.
                throw new RuntimeException("Could not authenticate with Microsoft Office 365 Online Login Server.", e);
            }
        } else {
            // The workstation is null and the domain comes from the properties; AuthScope.ANY
            // offers these credentials to every host.
            NTCredentials ntCredentials = new NTCredentials(sharepointPropertiesWrapper.username, sharepointPropertiesWrapper.password, null, sharepointPropertiesWrapper.domain);
            provider.setCredentials(AuthScope.ANY, ntCredentials);
        }
        // When avoidSslHostnameVerification is set, certificates are still checked against the
        // system default SSL context, but the host name is not matched.
        SSLConnectionSocketFactory socketFactory = sharepointPropertiesWrapper.avoidSslHostnameVerification
            ? new SSLConnectionSocketFactory(SSLContexts.createSystemDefault(), NoopHostnameVerifier.INSTANCE)
            : SSLConnectionSocketFactory.getSocketFactory();
        PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
            .register("http", PlainConnectionSocketFactory.getSocketFactory())
            .register("https", socketFactory)
            .build());
        // High limits let the parallel permission loads and document fetches share one pool
        // without waiting on each other.
        manager.setDefaultMaxPerRoute(1000);
        manager.setMaxTotal(5000);
        this.manager = manager;
        basicCookieStore = new BasicCookieStore();
        HttpClientBuilder builder = HttpClients.custom()
                .setConnectionManager(this.manager)
                .setUserAgent("Mozilla/5.0")
                .setDefaultAuthSchemeRegistry(authSchemeRegistry)
                .setRedirectStrategy(new CustomRedirectStrategy())
                .setDefaultCredentialsProvider(provider);

        // The cookie store is attached only for online ADFS; in every other mode the builder
        // creates its own store, so the clears in getDocument act on a store the client doesn't
        // read.
        if(sharepointPropertiesWrapper.sharepointOnline && adfsAuthenticator != null) {
            builder.setDefaultCookieStore(basicCookieStore);
        }

        this.httpClient = builder
                .build();

    }

    /**
     * Applies the shared Retryer's policy to any typed RetryerBuilder, so HEAD, GET and login all
     * retry the same way.
     */
    private <S> RetryerBuilder<S> newRetryerBuilder(RetryerBuilder<S> builder) {
        retryer.addExceptionClass(SharepointNotFoundException.class);
        return retryer.newRetryerBuilder(builder);
    }

    @Override
    public List<Site> getSites(String endpoint) throws Exception {
        // fixServiceURL normalises the address the service calls, while the cache key stays the
        // endpoint exactly as the caller passed it.
        return this.soapServiceCache.getService(endpoint, new WebsService(SharepointUtil.fixServiceURL(endpoint), sharepointPropertiesWrapper)).getSites();
    }

    @Override
    public List<Site> getSitesFromSiteCollections(String endpoint) throws Exception {
        return this.soapServiceCache.getService(endpoint, new SiteDataService(SharepointUtil.fixServiceURL(endpoint), sharepointPropertiesWrapper)).getSitesFromSiteCollections();
    }

    @Override
    public List<ListOrLibrary> getListOrLibraries(String endpoint) throws Exception {
        return this.soapServiceCache.getService(endpoint, new SiteDataService(SharepointUtil.fixServiceURL(endpoint), sharepointPropertiesWrapper)).getListsOrLibraries();
    }

    @Override
    public SinceTokenResponse getListItemChangesSinceToken(String endpoint, String id, String token, int batchSize) throws Exception {
        // Passes the list id, the caller's change token and the batch size straight through to the
        // Lists service, which returns the changes together with the next token.
        return this.soapServiceCache.getService(endpoint, new ListsService(SharepointUtil.fixServiceURL(endpoint), sharepointPropertiesWrapper)).getListItemChangesSinceToken(id, token, batchSize);
    }

    @Override
    public List<SharepointListItemDocument> getAttachments(String endpoint, String listId, String listItemsId) throws Exception {
        return this.soapServiceCache.getService(endpoint, new ListsService(SharepointUtil.fixServiceURL(endpoint), sharepointPropertiesWrapper)).getAttachments(listId, listItemsId);
    }

    /**
     * Sends a HEAD request first to check that the file exists and to collect its headers; the GET
     * that streams the content is deferred into the returned SharepointDocument. A 404 and every
     * other failure come back wrapped in SharepointHttpException. Any status other than 200 or 404
     * ends at the final throw.
     */
    @Override
    public SharepointDocument getDocument(final String url) throws Exception {
        // Clearing before the request stops cookies from an earlier request from riding along with
        // this one.
        if(basicCookieStore != null && sharepointPropertiesWrapper.sharepointOnline) {
            basicCookieStore.clear();
        }
        // This check runs before the try block, so an unencodable path throws a plain Exception
        // rather than a SharepointHttpException.
        final String encodedUrl = SharepointUtil.encodePath(url);

        if (encodedUrl == null)
            throw new Exception("Could not encode path " + url);

        final HttpHead headRequest = new HttpHead(encodedUrl);
        Stopwatch documentSw = Stopwatch.createStarted();
        int status = -1;
        try {
            final HttpResponse httpResponse;
            // Headers are written inside the retried lambda, so each attempt carries freshly
            // fetched cookies or digest.
            if(SharepointConstants.RETRY_ENABLED) {
                httpResponse = newRetryerBuilder(RetryerBuilder.<HttpResponse>newBuilder()).build().call(() -> {
                    writeSharepointOnlineHeadersIfNeeded(headRequest);
                    HttpResponse response = httpClient.execute(headRequest);
                    if(basicCookieStore != null && sharepointPropertiesWrapper.sharepointOnline) {
                        basicCookieStore.clear();
                    }
                    return response;
                });
            } else {
                writeSharepointOnlineHeadersIfNeeded(headRequest);
                httpResponse = httpClient.execute(headRequest);
                if(basicCookieStore != null && sharepointPropertiesWrapper.sharepointOnline) {
                    basicCookieStore.clear();
                }
            }

            if (httpResponse == null || httpResponse.getStatusLine() == null) {
                throw new Exception("Could not get http response from " + url + ". Response was null.");
            }

            status = httpResponse.getStatusLine().getStatusCode();
            // Thrown inside the try, so the catch below wraps it; callers see
            // SharepointHttpException with the not-found exception as its cause.
            if (status == 404) {
                throw new SharepointNotFoundException("Url "+encodedUrl+" not found");
            }

            if (status == 200) {
                // This lambda runs only when the document's content is requested, and it repeats
                // the HEAD sequence with GET. On 200 the request travels with the stream inside
                // InputStreamWrapper, keeping the connection open for reading. Any other status
                // releases the connection and yields null.
                return new SharepointDocument(() -> {
                    if(sharepointPropertiesWrapper.diagnosticMode) {
                        LOG.info("Get document: {}", encodedUrl);
                    }
                    HttpGet getRequest = new HttpGet(encodedUrl);
                    HttpResponse getResponse;
                    if(SharepointConstants.RETRY_ENABLED) {
                        getResponse = newRetryerBuilder(RetryerBuilder.<HttpResponse>newBuilder()).build().call(() -> {
                            writeSharepointOnlineHeadersIfNeeded(getRequest);
                            HttpResponse response = httpClient.execute(getRequest);
                            if(basicCookieStore != null && sharepointPropertiesWrapper.sharepointOnline) {
                                basicCookieStore.clear();
                            }
                            return response;
                        });
                    } else {
                        writeSharepointOnlineHeadersIfNeeded(getRequest);
                        getResponse = httpClient.execute(getRequest);
                        if(basicCookieStore != null && sharepointPropertiesWrapper.sharepointOnline) {
                            basicCookieStore.clear();
                        }
                    }
                    int getStatusCode = getResponse.getStatusLine().getStatusCode();
                    if(getStatusCode == 200) {
                        return new InputStreamWrapper(getRequest, getResponse.getEntity().getContent());
                    } else {
                        getRequest.releaseConnection();
                        return null;
                    }
                }, httpResponse.getAllHeaders());
            }
        } catch (Throwable e) {
            String message = "Error when retrieving document for URL: "+encodedUrl;
            LOG.error(ExceptionUtils.getFullStackTrace(e));
            LOG.error(message, e);
            throw new SharepointHttpException(message, e);
        } finally {
            // Releases only the HEAD request's connection; the deferred GET owns a separate
            // request.
            headRequest.releaseConnection();
            LOG.info("Get document {} took {}", url, documentSw.elapsed(TimeUnit.MILLISECONDS));
        }
        // Reached when the HEAD status is neither 200 nor 404, for example 401 or 500, and reports
        // that status.
        throw new SharepointHttpException("Unreachable "+ encodedUrl+", HTTP status: "+status);
    }

    /**
     * Direct online login copies the authenticator's security cookies and server digest into the
     * shared header helper before writing them. ADFS has the helper fetch cookies with the
     * properties and base URL. On-premises mode adds nothing, because NTLM is negotiated by the
     * client.
     */
    private void writeSharepointOnlineHeadersIfNeeded(HttpRequestBase request) throws ExecutionException, RetryException {
        if(sharePointOnlineAuthenticator != null) {
            this.sharepointOnlineHeaderUtil.setCookies(sharePointOnlineAuthenticator.getSecurityCookies(), sharePointOnlineAuthenticator.getServerDigest());
            this.sharepointOnlineHeaderUtil.writeHeadersToRequest(request);
        } else if(adfsAuthenticator != null) {
            this.sharepointOnlineHeaderUtil.setAdfsCookies(adfsAuthenticator, this.sharepointPropertiesWrapper, this.sharePointUrlString);
            this.sharepointOnlineHeaderUtil.writeHeadersToRequest(request);
        }
    }

    /**
     * With securityTrimming, topParentSite must already be a key in users and groups, otherwise
     * IllegalStateException. Without it, empty maps are passed. The ACLs and metadata land in the
     * caller's maps.
     */
    public void getContentByListOrSite(String endpoint, final String topParentSite, ObjectType objectType, String objectId, String folderUrl, String itemId, boolean retrieveChildItems, boolean securityOnly, Map<String, Object> metadata, Map<String, Object> acls, SharepointPropertiesWrapper sharepointPropertiesWrapper) throws Exception {
        Map<String, User> siteUsers = sharepointPropertiesWrapper.securityTrimming ? this.users.get(topParentSite) : new HashMap<String, User>();
        Map<String, Group> siteGroups = sharepointPropertiesWrapper.securityTrimming ? this.groups.get(topParentSite) : new HashMap<String, Group>();
        if(null == siteUsers || null == siteGroups)
            throw new IllegalStateException("Unknown top-level parent site: " + topParentSite);
        this.soapServiceCache.getService(endpoint,
            new SiteDataService(SharepointUtil.fixServiceURL(endpoint), sharepointPropertiesWrapper))
            .getContentBySiteOrList(objectType, objectId, folderUrl, itemId, retrieveChildItems, securityOnly, metadata, acls, siteUsers, siteGroups, this.nestedGroups, this.siteAdmins);
    }

    @Override
    public void getUsersAndGroupsFromSite() throws Exception {
        // Expands every start link into the sites of its collection and loads users and groups for
        // each one on a thread pool, waiting until all tasks have finished.
        final String[] startLinks = this.sharepointPropertiesWrapper.startLinks;
        int concurrency = 16;
        final String concurrencyProp = System.getProperty(PERMISSIONS_FETCH_CONCURRENCY_PROP);
        if (null != concurrencyProp) {
            try {
                concurrency = Integer.parseInt(concurrencyProp.trim());
            } catch (Exception e) {
                LOG.warn("Invalid {} specified: {}; using the default-value of {}",
                    PERMISSIONS_FETCH_CONCURRENCY_PROP, concurrencyProp, concurrency, e);
                // use the default value set above
            }
        }
        // newFixedThreadPool throws IllegalArgumentException if the property parsed to zero or a
        // negative number.
        final ExecutorService exec = Executors.newFixedThreadPool(concurrency);
        try {
            final List<Future<?>> futures = new ArrayList<>();
            for (final String startLink : startLinks) {
                String startLinkSite = startLink;
                Matcher matcher;
                // List and library links are reduced to their site URL, made of capture groups 1
                // and 2 of the matching pattern.
                if ((matcher = SharepointFetcher.validatePattern(SharepointFetcher.LIST_PATTERN, startLink)) != null) {
                    startLinkSite = matcher.group(1) + matcher.group(2);
                } else if ((matcher = SharepointFetcher.validatePattern(SharepointFetcher.LIBRARY_PATTERN, startLink)) != null) {
                    startLinkSite = matcher.group(1) + matcher.group(2);
                }
                // The trailing slash makes the URL match Site.url values and the keys later looked
                // up as topParentSite.
                if (!startLinkSite.endsWith("/"))
                    startLinkSite += "/";

                final List<Site> sites = new ArrayList<>();

                // If the link is not a site collection, or the call fails, the start link alone is
                // still processed below.
                try {
                    sites.addAll(this.getSitesFromSiteCollections(startLinkSite));
                } catch (Exception e) {
                    LOG.warn("Failed to fetch sites for possible site-collection: {}", startLinkSite, e);
                }

                // Adds the start link itself when the collection did not return it, so its own
                // users and groups are loaded too.
                boolean foundStartLink = false;
                for (final Site s : sites) {
                    foundStartLink |= s.url.equals(startLinkSite);
                }
                if (!foundStartLink) {
                    final Site s = new Site();
                    s.url = startLinkSite;
                    sites.add(s);
                }

                // One task per site; each task catches its own exceptions, so a failing site is
                // logged and the others go on.
                for (final Site site : sites) {
                    futures.add(exec.submit(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                SharepointClientImpl.this.getUsersAndGroupsFromSite(site.url);
                            } catch (Exception e) {
                                LOG.warn("Failed to load users and groups for site: {}", site.url, e);
                            }
                        }
                    }));
                }
            }
            // Waits for every task before the pool is shut down; shutdown in finally lets running
            // tasks finish.
            for (final Future<?> future : futures) {
                future.get();
            }
        } finally {
            exec.shutdown();
        }
    }

    /**
     * Two start links can resolve to the same site, so tasks may run for one endpoint at the same
     * time. The double-checked creation under a lock on each outer map gives them one shared inner
     * map instead of letting one overwrite the other.
     */
    private void getUsersAndGroupsFromSite(String endpoint) throws Exception {
        LOG.info("Loading site users and groups for '{}'...", endpoint);
        Map<String, User> siteUsers = this.users.get(endpoint);
        if (null == siteUsers) {
            synchronized (this.users) {
                if (null == (siteUsers = this.users.get(endpoint))) {
                    this.users.put(endpoint, siteUsers = new ConcurrentHashMap<String, User>());
                }
            }
        }
        Map<String, Group> siteGroups = this.groups.get(endpoint);
        if (null == siteGroups) {
            synchronized (this.groups) {
                if (null == (siteGroups = this.groups.get(endpoint))) {
                    this.groups.put(endpoint, siteGroups = new ConcurrentHashMap<String, Group>());
                }
            }
        }
        Set<SharepointItem> siteAdminSet = this.siteAdmins.get(endpoint);
        if (null == siteAdminSet) {
            synchronized (this.siteAdmins) {
                if (null == (siteAdminSet = this.siteAdmins.get(endpoint))) {
                    this.siteAdmins.put(endpoint, siteAdminSet = new ConcurrentHashSet<SharepointItem>());
                }
            }
        }
        UserGroupService userGroupService = this.soapServiceCache.getService(endpoint, new UserGroupService(SharepointUtil.fixServiceURL(endpoint), sharepointPropertiesWrapper));
        // AD users and groups, together with site admins, are filled first, and then the site's
        // own groups are added into the same group map.
        userGroupService.getUsersAndAdGroupsCollectionFromSite(siteUsers, siteGroups, siteAdminSet);
        userGroupService.getGroupCollectionFromSite(siteGroups);
    }

    /**
     * Reads one list item's metadata; with security trimming it also gathers the item's ACLs into
     * a local map and stores them flattened under "acls_ss".
     */
    @Override
    public void getListItemMetadata(String endpoint, final String topParentSite, String parentId, String id, Map<String, Object> metadata) throws Exception {
        Map<String, User> siteUsers = sharepointPropertiesWrapper.securityTrimming ? this.users.get(topParentSite) : new HashMap<String, User>();
        Map<String, Group> siteGroups = sharepointPropertiesWrapper.securityTrimming ? this.groups.get(topParentSite) : new HashMap<String, Group>();
        // siteGroups can only be null when trimming is on, so in practice both checks require the
        // site to have been loaded by getUsersAndGroupsFromSite.
        if((sharepointPropertiesWrapper.securityTrimming && null == siteUsers) || (null == siteGroups))
            throw new IllegalStateException("Unknown top-level parent site: " + topParentSite);

        Map<String, Object> acls = new HashMap<>();
        // parentId serves as the list id, the folder URL is empty, and child items and
        // security-only mode are both off.
        this.soapServiceCache.getService(endpoint, new SiteDataService(SharepointUtil.fixServiceURL(endpoint), sharepointPropertiesWrapper)).getContentByListItem(ObjectType.LIST_ITEM, parentId, "", id, false, false, metadata, acls, siteUsers, siteGroups, this.nestedGroups, this.siteAdmins);
        if(sharepointPropertiesWrapper.securityTrimming) {
            metadata.put("acls_ss", SharepointUtil.aclsToMetadata(acls));
        }
    }

    @Override
    public Map<String,Object> getSiteMetadata(String endpoint, final String topParentSite) throws Exception {
        Map<String,Object> metadata = new HashMap<>();
        final Map<String, Object> acls = new HashMap<>();
        // Queries the site object itself: object id, folder and item are all empty, and child
        // items are not retrieved.
        this.getContentByListOrSite(SharepointUtil.fixServiceURL(endpoint), topParentSite, ObjectType.SITE, "", "", "", false, false, metadata, acls, sharepointPropertiesWrapper);
        // The site GUID moves from key "ID" to key "gui"; if the service returned no "ID", no
        // "gui" is added.
        String guid = (String) metadata.remove("ID");
        if(guid!=null) {
            metadata.put("gui", guid);
        }
        if(sharepointPropertiesWrapper.securityTrimming) {
            metadata.put("acls_ss", SharepointUtil.aclsToMetadata(acls));
        }
        return metadata;
    }

    @Override
    public Map<String, Object> getBasicListMetadata(String endpoint, String id) throws Exception {
        // Returns the Lists service's metadata map for the given list id without ACLs or key
        // renaming.
        return this.soapServiceCache.getService(endpoint, new ListsService(SharepointUtil.fixServiceURL(endpoint), sharepointPropertiesWrapper)).getListMetadata(id);
    }

    @Override
    public Map<String, Object> getListMetadata(String endpoint, final String topParentSite,
        String id) throws Exception {
        // ACLs are fetched only with security trimming; metadata is passed as null there, so that
        // call fills only the acls map.
        final Map<String, Object> acls = new HashMap<>();
        final Map<String, Object> metadata = this.getBasicListMetadata(SharepointUtil.fixServiceURL(endpoint), id);
        if(sharepointPropertiesWrapper.securityTrimming) {
            this.getContentByListOrSite(SharepointUtil.fixServiceURL(endpoint), topParentSite, ObjectType.LIST, id, "", "", false, false, null, acls, sharepointPropertiesWrapper);
            metadata.put("acls_ss", SharepointUtil.aclsToMetadata(acls));
        }
        // Drops "Name" and renames "ID" to "gui", the same key getSiteMetadata uses.
        metadata.remove("Name");
        String guid = (String) metadata.remove("ID");
        if(guid!=null) {
            metadata.put("gui", guid);
        }

        return metadata;
    }

    /**
     * Runs a security-only site query with null maps and keeps no result; it serves only to fail
     * if the credentials are rejected.
     */
    public void validateSiteCredentials(String endpoint) throws Exception {
        this.soapServiceCache.getService(endpoint, new SiteDataService(SharepointUtil.fixServiceURL(endpoint), sharepointPropertiesWrapper)).getContentBySiteOrList(ObjectType.SITE, null, null, null, true, true, null, null, null, null, null, null);
    }

    /**
     * Builds the slash-terminated site URL from the match, resolves the list id from the link,
     * then reads full list metadata with that site as topParentSite. With trimming this needs
     * users and groups already loaded for that site.
     */
    private void validateListCredentials(Matcher matcher, String startLink) throws Exception {
        String siteUrl = matcher.group(1) + matcher.group(2);
        siteUrl = siteUrl.endsWith("/") ? siteUrl : (siteUrl + "/");
        String id = this.getListIdByUrl(siteUrl, startLink);
        this.getListMetadata(siteUrl, siteUrl, id);
    }

    @Override
    public void validateCredentials() throws Exception {
        final String[] startLinks = sharepointPropertiesWrapper.startLinks;
        for (final String startLink : startLinks) {
            Matcher matcher;
            if ((matcher = SharepointFetcher.validatePattern(SharepointFetcher.LIST_PATTERN, startLink)) != null) {
                validateListCredentials(matcher, startLink);
            } else if ((matcher = SharepointFetcher.validatePattern(SharepointFetcher.LIBRARY_PATTERN, startLink)) != null) {
                validateListCredentials(matcher, startLink);
            } else {
                validateSiteCredentials(startLink);
            }
        }
    }

    /**
     * Normalises the start links, rejects duplicates, and rejects any link that lies inside
     * another. It writes the links back sorted, and with one or no links it returns without
     * normalising anything.
     */
    @Override
    public void validateLinks() throws Exception {
        String[] startLinks = sharepointPropertiesWrapper.startLinks;
        if (startLinks.length <= 1)
            return;

        final Set<String> linksSet = new TreeSet<String>();
        for (String startLink : startLinks) {
            // Only the trimmed, slash-completed form is compared and stored back.
            startLink = startLink.trim();
            if (SharepointFetcher.validatePattern(SharepointFetcher.LIST_PATTERN, startLink) == null
                    && SharepointFetcher.validatePattern(SharepointFetcher.LIBRARY_PATTERN, startLink) == null
                    && !startLink.endsWith("/"))
                startLink = startLink + "/";

            if (linksSet.contains(startLink))
                throw new Exception("Duplicated startlink: " + startLink);
            else
                linksSet.add(startLink);
        }
        // From here on, startLinks holds the sorted, normalised links rather than the configured
        // order.
        sharepointPropertiesWrapper.startLinks = linksSet.toArray(new String[0]);

        // In sorted order a link nested in another follows it. For example "/sites/a/" precedes
        // "/sites/a/b/", which starts with it and is rejected. The trailing slash keeps
        // "/sites/ab/" from matching "/sites/a/".
        final Iterator<String> linksIterator = linksSet.iterator();
        String baseLink = linksIterator.next();
        while (linksIterator.hasNext()) {
            final String currentStartLink = linksIterator.next();
            if (currentStartLink.startsWith(baseLink)) {
                throw new Exception(currentStartLink + " is contained in " + baseLink);
            }
            baseLink = currentStartLink;
        }
    }

    @Override
    public void close() {
        // Closes the SOAP service cache first and then shuts down the connection pool the HTTP
        // client uses.
        soapServiceCache.close();
        manager.shutdown();
    }

    @Override
    public String getListIdByUrl(String endpoint, String stringListUrl) throws Exception {
        // stringListUrl must be absolute, or new URL throws MalformedURLException; only its path
        // is normalised and sent to the SiteData service to resolve the list id.
        URL listUrl = new URL(stringListUrl);
        String relativeListUrl = listUrl.getPath();

        return this.soapServiceCache.getService(endpoint, new SiteDataService(SharepointUtil.fixServiceURL(endpoint), sharepointPropertiesWrapper)).getListIdByUrl(SharepointUtil.fixRelativeListUrl(relativeListUrl));
    }

}

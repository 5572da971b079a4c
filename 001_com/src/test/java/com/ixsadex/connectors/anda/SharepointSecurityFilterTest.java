/*
 * Tests SharepointSecurityFilter end to end against the local SharePoint and directory servers.
 * The datasource method builds the configuration map the filter reads, and filter runs it for one
 * user and returns the Solr terms query string. The tests check the terms for nested and direct
 * group reads, without trimming, against crawled item ACLs, and through the filter caches.
 */
package com.ixsadex.connectors.anda;

import static crawler.common.sharepoint.StandInServers.LDAP_PORT;
import static crawler.common.sharepoint.StandInServers.PASSWORD;
import static crawler.common.sharepoint.StandInServers.TASKS;
import static crawler.common.sharepoint.StandInServers.URL;
import static crawler.common.sharepoint.StandInServers.wrapper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.models.DataSource;

import crawler.common.sharepoint.client.impl.SharepointClientImpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import standin.DirectoryServer;

public class SharepointSecurityFilterTest {

  private static final String JDOE = "corp\\jdoe";
  /**
   * Every allowing filter starts with this: a terms query on acls_ss, followed by comma-separated
   * ACL names.
   */
  private static final String TERMS = "{!terms f=acls_ss}";

  /** An on-premises datasource with security trimming, LDAP and both caches as asked. */
  static Map<String, Object> datasource(String id, String password, String readGroupsType, boolean cache) {
    Map<String, Object> trimming = new HashMap<>();
    trimming.put("f.enable_sharepoint_security_trimming", true);
    trimming.put("f.ldap_host", "localhost");
    trimming.put("f.ldap_port", LDAP_PORT);
    trimming.put("f.ldap_read_groups_type", readGroupsType);
    trimming.put("f.ldap_search_base", DirectoryServer.BASE_DN);
    trimming.put("f.ldap_use_ssl", false);
    // Both cache switches follow the one flag, so a test turns caching on or off as a whole.
    trimming.put("f.security_filter_cache", cache);
    trimming.put("f.global_security_filter_cache", cache);
    trimming.put("f.cache_max_size", 100);
    trimming.put("f.cache_expiration_time", 600);
    Map<String, Object> datasource = new HashMap<>();
    datasource.put("id", id);
    datasource.put("collection", "documents");
    datasource.put("f.username", "svc-crawl");
    datasource.put("f.password", password);
    datasource.put("f.domain", "corp");
    // The site root is the only start link.
    datasource.put("startLinks", Collections.singletonList(URL));
    datasource.put("enable_security_trimming", trimming);
    return datasource;
  }

  static String filter(SharepointSecurityFilter securityFilter, Map<String, Object> datasource, String user) {
    return securityFilter.buildSecurityFilter(new DataSource(datasource), new Subject(user), null).getFilter();
  }

  @Test
  public void filterHoldsTheUserItsGroupsAndEveryone() {
    // Nested group reading adds CORP\STAFF, which the direct read in the next assertion lacks.
    assertEquals(TERMS + "SP_ALLOW_USER_CORP\\JDOE,SP_ALLOW_GROUP_CORP\\ENGINEERING,SP_ALLOW_GROUP_CORP\\STAFF,"
        + "SP_ALLOW_GROUP_TEAM MEMBERS,SP_ALLOW_GROUP_CORP\\EVERYONE",
        filter(new SharepointSecurityFilter(), datasource("nested", PASSWORD, "nested", false), JDOE));
    // The login is given upper-cased here and yields the same upper-cased user term as "corp\jdoe"
    // above.
    assertEquals(TERMS + "SP_ALLOW_USER_CORP\\JDOE,SP_ALLOW_GROUP_CORP\\ENGINEERING,SP_ALLOW_GROUP_TEAM MEMBERS,"
        + "SP_ALLOW_GROUP_CORP\\EVERYONE", filter(new SharepointSecurityFilter(), datasource("direct", PASSWORD, "direct", false), "CORP\\JDOE"));
    // Removing the trimming block leaves only the user term and the everyone group, with no other
    // groups.
    Map<String, Object> withoutTrimming = datasource("off", PASSWORD, "nested", false);
    withoutTrimming.remove("enable_security_trimming");
    assertEquals(TERMS + "SP_ALLOW_USER_CORP\\JDOE,SP_ALLOW_GROUP_CORP\\EVERYONE",
        filter(new SharepointSecurityFilter(), withoutTrimming, JDOE));
  }

  @Test
  public void crawledAclsShareATermWithTheFilterOnlyWhereTheUserMayRead() throws Exception {
    // Drops the terms prefix and splits the rest into single ACL names.
    List<String> terms = Arrays.asList(filter(new SharepointSecurityFilter(), datasource("acls", PASSWORD, "nested", false), JDOE)
        .substring(TERMS.length()).split(","));
    SharepointClientImpl client = new SharepointClientImpl(wrapper(PASSWORD, URL));
    // Loads the site's users and groups before any item ACLs are read.
    client.getUsersAndGroupsFromSite();
    Map<String, Object> readable = new HashMap<>();
    client.getListItemMetadata(URL, URL, TASKS, "3", readable);
    Map<String, Object> unreadable = new HashMap<>();
    client.getListItemMetadata(URL, URL, TASKS, "2", unreadable);
    client.close();
    // Item 3 shares at least one term with the user's filter, and item 2 shares none.
    assertFalse(Collections.disjoint(terms, (List<?>) readable.get("acls_ss")));
    assertTrue(Collections.disjoint(terms, (List<?>) unreadable.get("acls_ss")));
  }

  @Test
  public void cachesAnswerUntilTheCacheIsTurnedOffAndAFailureDeniesAll() {
    SharepointSecurityFilter securityFilter = new SharepointSecurityFilter();
    // Built with the right password, so the caches hold this user's filter.
    String first = filter(securityFilter, datasource("a", PASSWORD, "nested", true), JDOE);
    // With a wrong password, only a cached filter can answer.
    assertEquals(first, filter(securityFilter, datasource("a", "wrong", "nested", true), JDOE));
    // Datasource b never signed in successfully, so only a cache not bound to datasource a can
    // give this filter.
    assertEquals(first, filter(securityFilter, datasource("b", "wrong", "nested", true), JDOE));
    // With caching off, the failed sign-in yields "-*:*", a query that matches no document.
    assertEquals("-*:*", filter(securityFilter, datasource("a", "wrong", "nested", false), JDOE));
    // After the uncached call, turning caching on again no longer brings back the earlier filter.
    assertEquals("-*:*", filter(securityFilter, datasource("a", "wrong", "nested", true), JDOE));
  }
}

/*
 * Tests SharepointClientImpl against the local SharePoint server that StandInServers starts. The
 * tests cover start link checks, credentials, site discovery, list IDs, change tokens,
 * attachments, document download, and site, list and item metadata with their sorted acls_ss
 * terms. Each test builds its client through the client method, which stores it in a field so that
 * the After method closes it, even after a failed assertion.
 */
package crawler.common.sharepoint.client.impl;

import static crawler.common.sharepoint.StandInServers.DOCUMENTS;
import static crawler.common.sharepoint.StandInServers.PASSWORD;
import static crawler.common.sharepoint.StandInServers.TASKS;
import static crawler.common.sharepoint.StandInServers.URL;
import static crawler.common.sharepoint.StandInServers.wrapper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import crawler.common.sharepoint.dto.SharepointDocument;
import crawler.common.sharepoint.exception.SharepointHttpException;
import crawler.common.sharepoint.exception.SharepointNotFoundException;
import crawler.common.sharepoint.wrapper.ListOrLibrary;
import crawler.common.sharepoint.wrapper.SharepointListItemDocument;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;
import crawler.common.sharepoint.wrapper.Site;
import crawler.common.sharepoint.wrapper.SinceTokenResponse;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Test;

public class SharepointClientImplTest {

  /**
   * A list's view page; it resolves to the TASKS ID.
   */
  private static final String LIST = URL + "Lists/Tasks/AllItems.aspx";
  /**
   * A library's view page, with a percent-encoded space in its path.
   */
  private static final String LIBRARY = URL + "Shared%20Documents/Forms/AllItems.aspx";
  /**
   * The site administrator's term; it sorts after the other user terms, so it comes last in every
   * acls_ss asserted here.
   */
  private static final String ADMIN = "SP_ALLOW_USER_CORP\\SPADMIN";

  private SharepointClientImpl client;

  /**
   * Stores the client for the After method, so it must be used for every client a test builds.
   */
  private SharepointClientImpl client(SharepointPropertiesWrapper wrapper) {
    client = new SharepointClientImpl(wrapper);
    return client;
  }

  @After
  public void close() {
    client.close();
  }

  @Test
  public void validateLinksRefusesDuplicatedAndNestedLinks() throws Exception {
    // A list page and a subsite of the same site are accepted together.
    client(wrapper(PASSWORD, LIST, URL + "projects/")).validateLinks();
    // Links that differ only in a trailing slash count as duplicates.
    Exception duplicated = assertThrows(Exception.class, () -> client(wrapper(PASSWORD, URL + "projects", URL + "projects/")).validateLinks());
    assertTrue(duplicated.getMessage().startsWith("Duplicated startlink"));
    // A subsite beneath another start link is refused, with a message naming both links.
    Exception nested = assertThrows(Exception.class, () -> client(wrapper(PASSWORD, URL, URL + "projects/")).validateLinks());
    assertEquals(URL + "projects/ is contained in " + URL, nested.getMessage());
  }

  @Test
  public void validateCredentials() throws Exception {
    // Credentials are checked on a client whose start links are a site, a list page and a library
    // page.
    client(wrapper(PASSWORD, URL, LIST, LIBRARY)).getUsersAndGroupsFromSite();
    client.validateCredentials();
    // Closed here, before the field is reused for the wrong-password client that the After method
    // closes.
    client.close();
    // A wrong password fails with an HTTP exception instead of returning.
    assertThrows(SharepointHttpException.class, () -> client(wrapper("wrong", URL)).validateCredentials());
  }

  @Test
  public void sites() throws Exception {
    // getSites lists only the sites below URL, while getSitesFromSiteCollections also puts the
    // root itself first.
    assertEquals(Arrays.asList(URL + "projects/"), urls(client(wrapper(PASSWORD, URL)).getSites(URL)));
    assertEquals(Arrays.asList(URL, URL + "projects/"), urls(client.getSitesFromSiteCollections(URL)));
  }

  @Test
  public void listsAndListIds() throws Exception {
    List<ListOrLibrary> lists = client(wrapper(PASSWORD, URL)).getListOrLibraries(URL);
    // Both list IDs are expected, in this order.
    assertEquals(Arrays.asList(TASKS, DOCUMENTS), lists.stream().map(list -> list.id).collect(Collectors.toList()));
    // Both the list view page and the library Forms page resolve to their own list's ID.
    assertEquals(TASKS, client.getListIdByUrl(URL, LIST));
    assertEquals(DOCUMENTS, client.getListIdByUrl(URL, LIBRARY));
  }

  @Test
  public void listItemChangesSinceToken() throws Exception {
    // With a null token, every item is returned and there are no deletions.
    SinceTokenResponse all = client(wrapper(PASSWORD, URL)).getListItemChangesSinceToken(URL, TASKS, null, 100);
    assertEquals(Arrays.asList("1", "2", "3"), all.items.stream().map(item -> item.id).collect(Collectors.toList()));
    // A list item with no file has a null URL.
    assertNull(all.items.get(0).url);
    assertTrue(all.deletedIds.isEmpty());
    // Passing the returned token yields only later changes: an updated item, the deletion of item
    // 3, and a new token.
    SinceTokenResponse since = client.getListItemChangesSinceToken(URL, TASKS, all.changeToken, 100);
    assertEquals("Budget 2027", since.items.get(0).metadata.get("Title"));
    assertEquals(Arrays.asList("3"), since.deletedIds);
    assertNotEquals(all.changeToken, since.changeToken);
    // In a library, an item's URL is its file's URL, with the space percent-encoded.
    assertEquals(URL + "Shared%20Documents/report.txt",
        client.getListItemChangesSinceToken(URL, DOCUMENTS, null, 100).items.get(0).url);
  }

  @Test
  public void attachments() throws Exception {
    List<SharepointListItemDocument> attachments = client(wrapper(PASSWORD, URL)).getAttachments(URL, TASKS, "1");
    assertEquals(URL + "Lists/Tasks/Attachments/1/agenda.txt", attachments.get(0).url);
    // An item without attachments yields an empty list, not an error.
    assertTrue(client.getAttachments(URL, TASKS, "2").isEmpty());
  }

  @Test
  public void documents() throws Exception {
    // The document URL is given with a raw space.
    SharepointDocument document = client(wrapper(PASSWORD, URL)).getDocument(URL + "Shared Documents/report.txt");
    // 28 is the byte count of the content asserted below, with its trailing newline included.
    assertEquals("28", header(document, "Content-Length"));
    try (InputStream content = document.getContent()) {
      assertEquals("Quarterly report: on track.\n", IOUtils.toString(content, "UTF-8"));
    }
    // A missing file surfaces as SharepointHttpException, with SharepointNotFoundException as its
    // cause.
    SharepointHttpException missing = assertThrows(SharepointHttpException.class, () -> client.getDocument(URL + "Shared Documents/missing.txt"));
    assertTrue(missing.getCause() instanceof SharepointNotFoundException);
  }

  @Test
  public void metadataAndAcls() throws Exception {
    // Users and groups are loaded first, as in every ACL test here.
    client(wrapper(PASSWORD, URL)).getUsersAndGroupsFromSite();
    Map<String, Object> site = client.getSiteMetadata(URL, URL);
    assertEquals("{C1D2E3F4-A5B6-4C7D-8E9F-0A1B2C3D4E5F}", site.get("gui"));
    // The terms are sorted, so group terms come before user terms, because "SP_ALLOW_GROUP" sorts
    // before "SP_ALLOW_USER".
    assertEquals(Arrays.asList("SP_ALLOW_GROUP_CORP\\ENGINEERING", "SP_ALLOW_GROUP_TEAM MEMBERS", "SP_ALLOW_USER_CORP\\ASMITH",
        "SP_ALLOW_USER_CORP\\JDOE", ADMIN), site.get("acls_ss"));
    Map<String, Object> list = client.getListMetadata(URL, URL, TASKS);
    assertEquals(TASKS, list.get("gui"));
    // List metadata carries no Name key.
    assertFalse(list.containsKey("Name"));
    // The Tasks list's terms equal the site's terms.
    assertEquals(site.get("acls_ss"), list.get("acls_ss"));
    // The basic call takes no page URL and still gives the list's Title.
    assertEquals("Tasks", client.getBasicListMetadata(URL, TASKS).get("Title"));
  }

  @Test
  public void itemAclsHoldMembersWithViewListItemsAndGroupMembers() throws Exception {
    client(wrapper(PASSWORD, URL)).getUsersAndGroupsFromSite();
    Map<String, Object> item = new HashMap<>();
    client.getListItemMetadata(URL, URL, TASKS, "2", item);
    // Item 2 is readable by a single user besides the administrator.
    assertEquals(Arrays.asList("SP_ALLOW_USER_CORP\\ASMITH", ADMIN), item.get("acls_ss"));
    assertEquals("Ann Smith", item.get("Author"));
    // The same map is reused, so item 1's acls_ss replaces item 2's.
    client.getListItemMetadata(URL, URL, TASKS, "1", item);
    assertEquals(Arrays.asList("SP_ALLOW_GROUP_CORP\\ENGINEERING", "SP_ALLOW_GROUP_TEAM MEMBERS", "SP_ALLOW_USER_CORP\\JDOE", ADMIN),
        item.get("acls_ss"));
  }

  @Test
  public void removePrePendedIdsOffKeepsLookupIds() throws Exception {
    // Here removePrePendedIds is false, which is the fifth wrapper argument.
    client(wrapper("svc-crawl", PASSWORD, false, null, false, URL)).getUsersAndGroupsFromSite();
    Map<String, Object> item = new HashMap<>();
    client.getListItemMetadata(URL, URL, TASKS, "2", item);
    // The lookup value keeps its "8;#" ID prefix.
    assertEquals("8;#Ann Smith", item.get("Author"));
  }

  @Test
  public void missingAnswerIsAnHttpError() throws Exception {
    // Item 99 does not exist. The server answers HTTP 500, and the client reports it as
    // SharepointHttpException with that status in its message.
    SharepointHttpException fault = assertThrows(SharepointHttpException.class, () -> client(wrapper(PASSWORD, URL)).getAttachments(URL, TASKS, "99"));
    assertTrue(fault.getMessage().contains("HTTP status 500"));
  }

  private static List<String> urls(List<Site> sites) {
    return sites.stream().map(site -> site.url).collect(Collectors.toList());
  }

  private static String header(SharepointDocument document, String name) {
    // Header names are compared ignoring case, and get() throws when the header is absent.
    return Arrays.stream(document.getHeaders()).filter(h -> h.getName().equalsIgnoreCase(name)).findFirst().get().getValue();
  }
}

/*
 * Tests the SharePoint URL helpers: the fetcher's list and library start-link patterns, which give
 * the site URL as groups 1 and 2 together, the list and service URL fixes, and encodePath, which
 * must encode a URL exactly once.
 */
package crawler.common.sharepoint.util;

import static crawler.fetch.impl.sharepoint.SharepointFetcher.LIBRARY_PATTERN;
import static crawler.fetch.impl.sharepoint.SharepointFetcher.LIST_PATTERN;
import static crawler.fetch.impl.sharepoint.SharepointFetcher.validatePattern;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.regex.Matcher;

import org.junit.Test;

public class SharepointUtilTest {

  @Test
  public void startLinkPatternsGiveTheSiteUrl() {
    Matcher list = validatePattern(LIST_PATTERN, "http://sp:8080/sites/team/Lists/Tasks/AllItems.aspx");
    assertEquals("http://sp:8080/sites/team/", list.group(1) + list.group(2));
    list = validatePattern(LIST_PATTERN, "http://sp/Lists/Tasks");
    assertEquals("http://sp/", list.group(1) + list.group(2));
    Matcher library = validatePattern(LIBRARY_PATTERN, "https://sp/sites/team/Shared%20Documents/Forms/AllItems.aspx");
    assertEquals("https://sp/sites/team/", library.group(1) + library.group(2));
    // Null means no match: a site link lacks the list part, and a list link is not a library link.
    assertNull(validatePattern(LIST_PATTERN, "http://sp/sites/team/"));
    assertNull(validatePattern(LIBRARY_PATTERN, "http://sp/sites/team/Lists/Tasks/AllItems.aspx"));
  }

  @Test
  public void listAndServiceUrls() throws Exception {
    assertEquals("/sites/team/Lists/Tasks", SharepointUtil.fixRelativeListUrl("/sites/team/Lists/Tasks/AllItems.aspx"));
    // The list URL comes back decoded, with %20 as a space, and cut back to its list folder.
    assertEquals("/Shared Documents", SharepointUtil.fixRelativeListUrl("/Shared%20Documents/Forms/AllItems.aspx"));
    assertEquals("http://sp/sites/team/", SharepointUtil.fixServiceURL("http://sp/sites/team/default.aspx"));
    assertEquals("http://sp/sites/team/", SharepointUtil.fixServiceURL(SharepointUtil.fixServiceURL("http://sp/sites/team")));
  }

  @Test
  public void encodePathEncodesOnce() {
    // Spaces and é are percent-encoded as UTF-8, but + is kept as it is.
    assertEquals("http://sp:8080/Shared%20Documents/a+b%C3%A9.txt", SharepointUtil.encodePath("http://sp:8080/Shared Documents/a+bé.txt"));
    // Already encoded text stays as it is, so %20 does not become %2520.
    assertEquals("http://sp:8080/Shared%20Documents/a+b.txt", SharepointUtil.encodePath("http://sp:8080/Shared%20Documents/a+b.txt"));
    // A path without a scheme and host gives null.
    assertNull(SharepointUtil.encodePath("Shared Documents/a.txt"));
  }
}

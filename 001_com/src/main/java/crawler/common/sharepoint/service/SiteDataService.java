/*
 * Calls a site's SiteData.asmx to list webs and lists, find a list's id from its URL, and read an
 * object's content. getContentBySiteOrList parses the GetContentResult text as a second XML
 * document, copies metadata from it, and builds an ACL map of upper-cased terms to names from its
 * permissions, using the caller's user and group maps, a shared cache of SharePoint group members,
 * and the site's administrators.
 */
package crawler.common.sharepoint.service;

import com.ixsadex.utils.XMLUtils;

import crawler.common.sharepoint.stubs.sitedata.ObjectType;
import crawler.common.sharepoint.wrapper.Group;
import crawler.common.sharepoint.wrapper.ListOrLibrary;
import crawler.common.sharepoint.wrapper.SharepointItem;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;
import crawler.common.sharepoint.wrapper.Site;
import crawler.common.sharepoint.wrapper.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A site's SiteData service: its webs, lists, and the content, metadata and ACLs of its objects.
 */
public class SiteDataService extends SharepointSoapService {

  /** The ViewListItems right of a permission mask. */
  private static final long VIEW_LIST_ITEMS = 0x1L;

  public SiteDataService(String siteUrl, SharepointPropertiesWrapper wrapper) {
    super(siteUrl, wrapper, "_vti_bin/SiteData.asmx", SOAP_NAMESPACE);
  }

  /** Every site of the site collection. */
  public List<Site> getSitesFromSiteCollections() throws Exception {
    List<Site> sites = new ArrayList<>();
    for (Element web : elements(call("GetSite", ""), "_sWebWithTime")) {
      sites.add(WebsService.site(text(web, "Url")));
    }
    return sites;
  }

  public List<ListOrLibrary> getListsOrLibraries() throws Exception {
    List<ListOrLibrary> lists = new ArrayList<>();
    for (Element element : elements(call("GetListCollection", ""), "_sList")) {
      ListOrLibrary list = new ListOrLibrary();
      // The list's id is taken from InternalName, and its url is the default view's URL.
      list.id = text(element, "InternalName");
      list.title = text(element, "Title");
      list.url = text(element, "DefaultViewUrl");
      lists.add(list);
    }
    return lists;
  }

  /** The id of the list at that server-relative URL. */
  public String getListIdByUrl(String relativeUrl) throws Exception {
    // Null when the answer has no strListID element.
    return text(call("GetURLSegments", param("strURL", relativeUrl)), "strListID");
  }

  public void getContentByListItem(ObjectType objectType, String objectId, String folderUrl, String itemId,
      boolean retrieveChildItems, boolean securityOnly, Map<String, Object> metadata, Map<String, Object> acls,
      Map<String, User> siteUsers, Map<String, Group> siteGroups, ConcurrentHashMap<String, Map<String, Object>> nestedGroups,
      Map<String, Set<SharepointItem>> siteAdmins) throws Exception {
    getContentBySiteOrList(objectType, objectId, folderUrl, itemId, retrieveChildItems, securityOnly, metadata, acls,
        siteUsers, siteGroups, nestedGroups, siteAdmins);
  }

  /**
   * Calls GetContent; fills metadata, when given, with the object's metadata, and acls, when given,
   * with a term for each member whose mask holds ViewListItems, the members of its SharePoint
   * groups, and the site's administrators.
   */
  public void getContentBySiteOrList(ObjectType objectType, String objectId, String folderUrl, String itemId,
      boolean retrieveChildItems, boolean securityOnly, Map<String, Object> metadata, Map<String, Object> acls,
      Map<String, User> siteUsers, Map<String, Group> siteGroups, ConcurrentHashMap<String, Map<String, Object>> nestedGroups,
      Map<String, Set<SharepointItem>> siteAdmins) throws Exception {
    Document answer = call("GetContent", param("objectType", objectType.value()) + param("objectId", objectId)
        + param("folderUrl", folderUrl) + param("itemId", itemId) + param("retrieveChildItems", retrieveChildItems)
        + param("securityOnly", securityOnly));
    // With neither map given the call is still made, but its answer is not parsed.
    if (metadata == null && acls == null) {
      return;
    }
    // GetContentResult holds XML as text, so it is loaded as a document of its own.
    Document content = XMLUtils.loadDocument(text(answer, "GetContentResult"));
    if (metadata != null) {
      // List items carry ows_ row attributes; other object types carry Metadata elements whose
      // attributes are copied as they are.
      if (objectType == ObjectType.LIST_ITEM) {
        for (Element row : elements(content, "row")) {
          metadata.putAll(rowMetadata(row));
        }
      } else {
        for (Element element : elements(content, "Metadata")) {
          metadata.putAll(attributes(element));
        }
      }
    }
    if (acls != null) {
      for (Element permission : elements(content, "permission")) {
        // Only bit 0x1 decides: mask 5 gives 5 & 1 = 1 and passes, mask 4 gives 0 and is skipped.
        if ((Long.parseLong(permission.getAttribute("mask")) & VIEW_LIST_ITEMS) == 0) {
          continue;
        }
        String memberId = permission.getAttribute("memberid");
        // Users are checked first, so an id present in both maps is taken as a user; ids in
        // neither map add nothing.
        if (siteUsers.containsKey(memberId)) {
          addTerm(acls, siteUsers.get(memberId));
        } else if (siteGroups.containsKey(memberId)) {
          Group group = siteGroups.get(memberId);
          addTerm(acls, group);
          // A domain group's nameInAcl is its login name, "DOMAIN\name" or a claim with "|", which a
          // SharePoint group's name may not hold.
          if (StringUtils.containsNone(group.nameInAcl, "\\|")) {
            // computeIfAbsent on the shared map reads each group's members once across calls; if
            // the read throws, nothing is stored and a later call tries again.
            acls.putAll(nestedGroups.computeIfAbsent(group.name, this::groupMembers));
          }
        }
      }
      // Administrators are looked up by this service's site URL and added to every ACL built here,
      // whatever the permissions grant.
      Set<SharepointItem> admins = siteAdmins.get(siteUrl);
      if (admins != null) {
        for (SharepointItem admin : admins) {
          addTerm(acls, admin);
        }
      }
    }
  }

  private Map<String, Object> groupMembers(String groupName) {
    Map<String, User> users = new HashMap<>();
    Map<String, Group> groups = new HashMap<>();
    // A short-lived UserGroupService on the same site is opened and closed for each lookup; its
    // checked exceptions are wrapped because computeIfAbsent's function cannot throw them.
    try (UserGroupService userGroupService = new UserGroupService(siteUrl, wrapper)) {
      userGroupService.getUserCollectionFromGroup(groupName, users, groups);
    } catch (Exception e) {
      throw new IllegalStateException("Could not read the members of group " + groupName, e);
    }
    Map<String, Object> members = new HashMap<>();
    users.values().forEach(user -> addTerm(members, user));
    groups.values().forEach(group -> addTerm(members, group));
    return members;
  }

  private static void addTerm(Map<String, Object> acls, SharepointItem item) {
    // A user's term is its nameInAcl as it stands; a group's gets SP_ALLOW_GROUP_. A group with
    // name and nameInAcl Readers gives the key SP_ALLOW_GROUP_READERS with value Readers, and a
    // repeated key overwrites the earlier value.
    String term = item instanceof User ? item.nameInAcl : "SP_ALLOW_GROUP_" + item.nameInAcl;
    acls.put(term.toUpperCase(), item.name);
  }
}

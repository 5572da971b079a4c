package crawler.common.sharepoint.service;

import crawler.common.sharepoint.wrapper.Group;
import crawler.common.sharepoint.wrapper.SharepointItem;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;
import crawler.common.sharepoint.wrapper.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A site's UserGroup service: its users, domain groups and SharePoint groups.
 */
public class UserGroupService extends SharepointSoapService {

  public UserGroupService(String siteUrl, SharepointPropertiesWrapper wrapper) {
    super(siteUrl, wrapper, "_vti_bin/UserGroup.asmx", SOAP_NAMESPACE + "directory/");
  }

  /** The site's users and domain groups keyed by ID, and its administrators. */
  public void getUsersAndAdGroupsCollectionFromSite(Map<String, User> users, Map<String, Group> groups,
      Set<SharepointItem> admins) throws Exception {
    readUsers(call("GetUserCollectionFromSite", ""), users, groups, admins);
  }

  /** The site's SharePoint groups keyed by ID. */
  public void getGroupCollectionFromSite(Map<String, Group> groups) throws Exception {
    for (Group group : readGroups(call("GetGroupCollectionFromSite", ""))) {
      groups.put(group.id, group);
    }
  }

  /** The SharePoint groups that a user is a member of. */
  public List<Group> getGroupCollectionFromUser(String loginName) throws Exception {
    return readGroups(call("GetGroupCollectionFromUser", param("userLoginName", loginName)));
  }

  /** The users and domain groups of a SharePoint group, keyed by ID. */
  public void getUserCollectionFromGroup(String groupName, Map<String, User> users, Map<String, Group> groups)
      throws Exception {
    readUsers(call("GetUserCollectionFromGroup", param("groupName", groupName)), users, groups, null);
  }

  /** A domain group's nameInAcl is its login name, a user's "SP_ALLOW_USER_" and its login name. */
  private static void readUsers(Document answer, Map<String, User> users, Map<String, Group> groups,
      Set<SharepointItem> admins) {
    for (Element element : elements(answer, "User")) {
      String loginName = element.getAttribute("LoginName");
      SharepointItem item;
      if ("True".equalsIgnoreCase(element.getAttribute("IsDomainGroup"))) {
        Group group = new Group();
        group.nameInAcl = loginName;
        groups.put(element.getAttribute("ID"), group);
        item = group;
      } else {
        User user = new User();
        user.loginName = loginName;
        user.nameInAcl = "SP_ALLOW_USER_" + loginName;
        users.put(element.getAttribute("ID"), user);
        item = user;
      }
      item.id = element.getAttribute("ID");
      item.name = element.getAttribute("Name");
      if (admins != null && "True".equalsIgnoreCase(element.getAttribute("IsSiteAdmin"))) {
        admins.add(item);
      }
    }
  }

  private static List<Group> readGroups(Document answer) {
    List<Group> groups = new ArrayList<>();
    for (Element element : elements(answer, "Group")) {
      Group group = new Group();
      group.id = element.getAttribute("ID");
      group.name = element.getAttribute("Name");
      group.nameInAcl = group.name;
      groups.add(group);
    }
    return groups;
  }
}

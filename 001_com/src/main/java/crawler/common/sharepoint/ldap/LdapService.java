package crawler.common.sharepoint.ldap;

import crawler.common.sharepoint.service.UserGroupService;
import crawler.common.sharepoint.wrapper.Group;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;
import crawler.common.sharepoint.wrapper.User;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;

import org.apache.commons.lang.StringUtils;

/**
 * A user's groups: from Active Directory over LDAP, and from SharePoint.
 */
public class LdapService {

  private final SharepointPropertiesWrapper wrapper;
  /**
   * Open only between init and the first findAllGroups, which takes it and clears it.
   */
  private DirContext context;
  /**
   * Must be set before findAllGroups is called with trimming on and a non-null user.
   */
  private UserGroupService userGroupService;

  public LdapService(SharepointPropertiesWrapper wrapper) {
    this.wrapper = wrapper;
  }

  /** Connects and binds as DOMAIN\\username when an LDAP host is set. */
  public void init() throws NamingException {
    if (!StringUtils.isEmpty(wrapper.ldapHost)) {
      context = connect();
    }
  }

  private DirContext connect() throws NamingException {
    Hashtable<String, String> environment = new Hashtable<>();
    environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    environment.put(Context.PROVIDER_URL, (wrapper.useSsl ? "ldaps://" : "ldap://") + wrapper.ldapHost + ":" + wrapper.ldapPort);
    environment.put(Context.SECURITY_AUTHENTICATION, "simple");
    environment.put(Context.SECURITY_PRINCIPAL, wrapper.domain + "\\" + wrapper.username);
    environment.put(Context.SECURITY_CREDENTIALS, wrapper.password);
    // True chases referrals to other servers; false ignores them.
    environment.put(Context.REFERRAL, wrapper.ldapFollowReferrals ? "follow" : "ignore");
    return new InitialDirContext(environment);
  }

  public void setUserGroupService(UserGroupService userGroupService) {
    this.userGroupService = userGroupService;
  }

  /**
   * The user's LDAP groups as DOMAIN\sAMAccountName, with the groups of those groups when the read
   * type is "nested", and, with SharePoint trimming, the user's SharePoint groups.
   */
  public List<Group> findAllGroups(User user, String queryUser, boolean spSecurityTrimming) throws Exception {
    List<Group> groups = new ArrayList<>();
    if (!StringUtils.isEmpty(wrapper.ldapHost)) {
      // The connection that init opened serves one call; a later call opens its own.
      DirContext connection = context != null ? context : connect();
      context = null;
      SearchControls controls = new SearchControls();
      controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
      controls.setReturningAttributes(new String[] {"memberOf"});
      Set<String> names = new LinkedHashSet<>();
      try {
        // The user name goes in as a filter argument, which JNDI escapes, so characters such as *
        // or ( in it match literally.
        NamingEnumeration<SearchResult> results = connection.search(wrapper.ldapSearchBase, "(sAMAccountName={0})",
            new Object[] {queryUser}, controls);
        // Only the first match is used; a user who is not found yields no LDAP groups.
        if (results.hasMore()) {
          addGroups(connection, results.next().getAttributes(), names, new LinkedHashSet<String>());
        }
      } finally {
        // Closed in finally, so a failed search does not leave the connection open.
        connection.close();
      }
      for (String name : names) {
        groups.add(group(name));
      }
    }
    if (spSecurityTrimming && user != null) {
      groups.addAll(userGroupService.getGroupCollectionFromUser(user.loginName));
    }
    return groups;
  }

  private void addGroups(DirContext connection, Attributes attributes, Set<String> names, Set<String> seen)
      throws NamingException {
    Attribute memberOf = attributes.get("memberOf");
    for (int i = 0; memberOf != null && i < memberOf.size(); i++) {
      String dn = (String) memberOf.get(i);
      // Keyed by lower-cased DN, so a group met twice, or a membership cycle, is looked up once
      // and the recursion ends.
      if (seen.add(dn.toLowerCase())) {
        Attributes group = connection.getAttributes(new LdapName(dn), new String[] {"sAMAccountName", "memberOf"});
        // For domain corp and sAMAccountName Sales the name is CORP\Sales; the LinkedHashSet drops
        // repeats and keeps first-seen order.
        names.add(wrapper.domain.toUpperCase() + "\\" + group.get("sAMAccountName").get());
        // Only the read type nested climbs into the groups' own memberOf; any other value keeps
        // just the direct groups.
        if ("nested".equalsIgnoreCase(wrapper.ldapReadGroupType)) {
          addGroups(connection, group, names, seen);
        }
      }
    }
  }

  private static Group group(String name) {
    Group group = new Group();
    group.name = name;
    group.nameInAcl = name;
    return group;
  }
}

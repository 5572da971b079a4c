/*
 * Loads a JSON config from the file in args[1]. It then either prints the filter of each security
 * filter whose type name equals the config's "type", or builds one SharePoint client from the
 * config and walks each start link's sites, lists and items. The walk prints metadata, document
 * sizes and one round of changes since a token. The client's three checks run before the walk, and
 * close runs in finally. Any exception in either command prints its text with the root cause
 * message and exits with status 1.
 */
package example;

import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.anda.AndaSecurityFilter;
import com.ixsadex.connectors.anda.SharepointOnlineSecurityFilter;
import com.ixsadex.connectors.anda.SharepointSecurityFilter;
import com.ixsadex.connectors.models.DataSource;

import crawler.common.sharepoint.client.impl.SharepointClientImpl;
import crawler.common.sharepoint.dto.SharepointDocument;
import crawler.common.sharepoint.wrapper.ListOrLibrary;
import crawler.common.sharepoint.wrapper.SharepointListItemDocument;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;
import crawler.common.sharepoint.wrapper.Site;
import crawler.common.sharepoint.wrapper.SinceTokenResponse;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Does the host's part: "filter CONFIG USER" prints the user's security filter, "crawl CONFIG"
 * reads the sites of the start links, as the host's crawler would, and prints what it found.
 */
public class Example {

  @SuppressWarnings("unchecked")
  public static void main(String[] args) throws Exception {
    Map<String, Object> config = new ObjectMapper().readValue(new File(args[1]), Map.class);
    try {
      if (args[0].equals("filter")) {
        // Only a filter whose getTypeName equals the config's "type" prints, so an unknown type
        // prints nothing and exits normally.
        for (AndaSecurityFilter filter : new AndaSecurityFilter[] {new SharepointSecurityFilter(), new SharepointOnlineSecurityFilter()}) {
          if (filter.getTypeName().equals(config.get("type"))) {
            System.out.println(filter.buildSecurityFilter(new DataSource(config), new Subject(args[2]), null).getFilter());
          }
        }
      } else {
        crawl(config);
      }
    } catch (Exception e) {
      // getRootCauseMessage reports only the innermost cause, so exceptions wrapped in between are
      // not shown.
      System.out.println("Error: " + e + (e.getCause() == null ? "" : "; cause: " + ExceptionUtils.getRootCauseMessage(e)));
      System.exit(1);
    }
  }

  @SuppressWarnings("unchecked")
  private static void crawl(Map<String, Object> config) throws Exception {
    DataSource datasource = new DataSource(config);
    // The presence of this nested map alone sets the first trimming argument; the second also
    // needs its f.enable_sharepoint_security_trimming entry to be Boolean true, not the string
    // "true".
    Map<String, Object> trimming = (Map<String, Object>) config.get("enable_security_trimming");
    // A missing startLinks list makes toArray below throw a NullPointerException, which main
    // prints as an error.
    List<String> startLinks = (List<String>) config.get("startLinks");
    // The crawl reads no LDAP setting.
    SharepointClientImpl client = new SharepointClientImpl(new SharepointPropertiesWrapper(datasource.getString("f.username"),
        datasource.getString("f.password"), datasource.getString("f.domain"), datasource.getBoolean("f.avoid_ssl_hostname_verification"),
        datasource.getLong("f.sharepoint_services_timeout", 600000L), trimming != null,
        trimming != null && Boolean.TRUE.equals(trimming.get("f.enable_sharepoint_security_trimming")),
        startLinks.toArray(new String[0]), datasource.getBoolean("diagnosticMode", false), datasource.getBoolean("f.log_sharepoint_xml", false),
        datasource.getBoolean("f.replace_invalid_xml_entities", false), datasource.getBoolean("f.sharepoint_online"), null, -1, null, null,
        false, true, datasource.getBoolean("f.enable_http_headers_debugging", false), datasource.getBoolean("f.remove_prepended_ids", true),
        datasource.getString("f.adUsername"), datasource.getString("f.adPassword"), datasource.getString("f.dnsSuffix"),
        datasource.getString("f.adfsStsIssuerURI"), datasource.getLong("f.loginCookieRefreshRateMs", 120000L)));
    try {
      // These checks run in this order before the walk; if one throws, nothing is crawled, but
      // finally still closes the client.
      client.validateLinks();
      client.getUsersAndGroupsFromSite();
      client.validateCredentials();
      for (String startLink : startLinks) {
        for (Site site : client.getSitesFromSiteCollections(startLink)) {
          System.out.println("Site " + site.url + " " + new TreeMap<>(client.getSiteMetadata(site.url, site.url)));
          for (ListOrLibrary list : client.getListOrLibraries(site.url)) {
            System.out.println("  List " + list.title + " " + new TreeMap<>(client.getListMetadata(site.url, site.url, list.id)));
            // The first read passes a null token and 100 as the limit; only this response's items
            // are walked, and its changeToken starts the second read.
            SinceTokenResponse items = client.getListItemChangesSinceToken(site.url, list.id, null, 100);
            for (SharepointListItemDocument item : items.items) {
              Map<String, Object> metadata = new TreeMap<>();
              client.getListItemMetadata(site.url, site.url, list.id, item.id, metadata);
              System.out.println("    Item " + item.id + " " + metadata);
              List<SharepointListItemDocument> documents = new ArrayList<>();
              // An item with its own URL is fetched as a Document; otherwise each of its
              // attachments is fetched and printed as an Attachment.
              if (item.url != null) {
                documents.add(item);
              } else {
                documents.addAll(client.getAttachments(site.url, list.id, item.id));
              }
              for (SharepointListItemDocument document : documents) {
                System.out.println("      " + (item.url == null ? "Attachment " : "Document ") + document.url + ": "
                    + size(client.getDocument(document.url)) + " bytes");
              }
            }
            // Reading again with the returned token shows what changed since the first read:
            // changed items with their metadata, deleted ids and the following token.
            SinceTokenResponse changes = client.getListItemChangesSinceToken(site.url, list.id, items.changeToken, 100);
            List<String> changed = new ArrayList<>();
            changes.items.forEach(item -> changed.add(item.id + " " + new TreeMap<>(item.metadata)));
            System.out.println("    Since token " + items.changeToken + ": changed " + changed + ", deleted "
                + changes.deletedIds + ", new token " + changes.changeToken);
          }
        }
      }
    } finally {
      client.close();
    }
  }

  /**
   * The whole content is loaded into memory only to count its bytes; try-with-resources closes the
   * stream even if reading fails.
   */
  private static int size(SharepointDocument document) throws Exception {
    try (InputStream content = document.getContent()) {
      return IOUtils.toByteArray(content).length;
    }
  }
}

/*
 * Declares what a SharePoint crawler reads: sites, lists and libraries, item changes since a
 * change token, attachments, a document's content, the metadata of sites, lists and items, and
 * site users and groups, plus checks of credentials and links. Every method except close declares
 * that it may throw.
 */
package crawler.common.sharepoint.client;

import crawler.common.sharepoint.dto.SharepointDocument;
import crawler.common.sharepoint.wrapper.ListOrLibrary;
import crawler.common.sharepoint.wrapper.SharepointListItemDocument;
import crawler.common.sharepoint.wrapper.SinceTokenResponse;
import crawler.common.sharepoint.wrapper.Site;

import java.util.List;
import java.util.Map;

/**
 * Reads sites, lists, items, documents, metadata and ACLs from SharePoint.
 */
public interface SharepointClient {

  List<Site> getSites(String endpoint) throws Exception;

  List<Site> getSitesFromSiteCollections(String endpoint) throws Exception;

  List<ListOrLibrary> getListOrLibraries(String endpoint) throws Exception;

  SinceTokenResponse getListItemChangesSinceToken(String endpoint, String id, String token, int batchSize) throws Exception;

  List<SharepointListItemDocument> getAttachments(String endpoint, String listId, String listItemsId) throws Exception;

  SharepointDocument getDocument(String url) throws Exception;

  /**
   * Returns nothing, so what it reads stays inside the implementation.
   */
  void getUsersAndGroupsFromSite() throws Exception;

  /**
   * Returns nothing; its results go into the metadata map the caller passes in.
   */
  void getListItemMetadata(String endpoint, String topParentSite, String parentId, String id, Map<String, Object> metadata) throws Exception;

  Map<String, Object> getSiteMetadata(String endpoint, String topParentSite) throws Exception;

  Map<String, Object> getBasicListMetadata(String endpoint, String id) throws Exception;

  Map<String, Object> getListMetadata(String endpoint, String topParentSite, String id) throws Exception;

  void validateCredentials() throws Exception;

  void validateLinks() throws Exception;

  String getListIdByUrl(String endpoint, String stringListUrl) throws Exception;

  void close();
}

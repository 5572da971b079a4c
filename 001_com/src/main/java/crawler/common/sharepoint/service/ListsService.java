/*
 * Calls a site's Lists.asmx operations and maps their answers into crawl items. Change tracking
 * works in rounds: the caller passes back the changeToken of one answer to fetch only what changed
 * after it, and reads the deleted ids and the changed rows from the same answer.
 */
package crawler.common.sharepoint.service;

import crawler.common.sharepoint.wrapper.SharepointListItemDocument;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;
import crawler.common.sharepoint.wrapper.SinceTokenResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A site's Lists service: a list's items, their changes and attachments, and the list's metadata.
 */
public class ListsService extends SharepointSoapService {

  public ListsService(String siteUrl, SharepointPropertiesWrapper wrapper) {
    super(siteUrl, wrapper, "_vti_bin/Lists.asmx", SOAP_NAMESPACE);
  }

  /** The items changed since the token (every item when there is none), the ids deleted, and the new token. */
  public SinceTokenResponse getListItemChangesSinceToken(String listId, String token, int batchSize) throws Exception {
    // Scope=Recursive takes in items inside subfolders; with no token the changeToken element is
    // left out.
    Document answer = call("GetListItemChangesSinceToken", param("listName", listId) + param("rowLimit", batchSize)
        + "<queryOptions><QueryOptions><ViewAttributes Scope=\"Recursive\"/></QueryOptions></queryOptions>"
        + (token == null ? "" : param("changeToken", token)));
    SinceTokenResponse response = new SinceTokenResponse();
    for (Element changes : elements(answer, "Changes")) {
      // When there are several Changes elements, the last one's token wins.
      response.changeToken = changes.getAttribute("LastChangeToken");
      for (Element change : elements(changes, "Id")) {
        // Only Ids whose ChangeType is Delete are recorded; other change types are skipped here.
        if ("Delete".equals(change.getAttribute("ChangeType"))) {
          response.deletedIds.add(change.getTextContent());
        }
      }
    }
    for (Element row : elements(answer, "row")) {
      SharepointListItemDocument item = new SharepointListItemDocument();
      item.metadata = rowMetadata(row);
      item.id = row.getAttribute("ows_ID");
      // Null when the row has no ows_EncodedAbsUrl, because getAttribute would give an empty
      // string.
      item.url = row.hasAttribute("ows_EncodedAbsUrl") ? row.getAttribute("ows_EncodedAbsUrl") : null;
      response.items.add(item);
    }
    return response;
  }

  /** A document for each of the item's attachments. */
  public List<SharepointListItemDocument> getAttachments(String listId, String itemId) throws Exception {
    List<SharepointListItemDocument> attachments = new ArrayList<>();
    for (Element attachment : elements(call("GetAttachmentCollection", param("listName", listId)
        + param("listItemID", itemId)), "Attachment")) {
      SharepointListItemDocument document = new SharepointListItemDocument();
      // Each attachment carries its parent item's id; its URL is the element's text.
      document.id = itemId;
      document.url = attachment.getTextContent();
      attachments.add(document);
    }
    return attachments;
  }

  /** The attributes of the list's List element. */
  public Map<String, Object> getListMetadata(String listId) throws Exception {
    // get(0) throws when the answer holds no List element.
    return attributes(elements(call("GetList", param("listName", listId)), "List").get(0));
  }
}

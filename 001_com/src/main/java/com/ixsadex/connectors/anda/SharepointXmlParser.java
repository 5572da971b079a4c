package com.ixsadex.connectors.anda;

import com.ixsadex.utils.XMLUtils;

import crawler.common.sharepoint.wrapper.User;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;

/**
 * Reads the answers of SharePoint's listdata.svc.
 */
public class SharepointXmlParser {

  /** The first entry of a UserInformationList feed as a user, null when there is none. */
  public static User getUserFromXml(InputStream xml, String domain) throws Exception {
    Document feed = XMLUtils.loadDocument(IOUtils.toString(xml, "UTF-8"));
    if (XMLUtils.getNode("//*[local-name()='entry']", feed) == null) {
      return null;
    }
    User user = new User();
    user.id = XMLUtils.getNode("(//*[local-name()='entry'])[1]//*[local-name()='Id']", feed).getTextContent();
    user.name = XMLUtils.getNode("(//*[local-name()='entry'])[1]//*[local-name()='Account']", feed).getTextContent();
    user.loginName = user.name;
    user.nameInAcl = "SP_ALLOW_USER_" + user.name;
    return user;
  }
}

/*
 * Calls one site's Webs SOAP service to list the sites beneath it. Each returned Web element's Url
 * attribute becomes a Site whose URL always ends in a slash.
 */
package crawler.common.sharepoint.service;

import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;
import crawler.common.sharepoint.wrapper.Site;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A site's Webs service.
 */
public class WebsService extends SharepointSoapService {

  public WebsService(String siteUrl, SharepointPropertiesWrapper wrapper) {
    super(siteUrl, wrapper, "_vti_bin/Webs.asmx", SOAP_NAMESPACE);
  }

  /** The sites below this one. */
  public List<Site> getSites() throws Exception {
    List<Site> sites = new ArrayList<>();
    for (Element web : elements(call("GetWebCollection", ""), "Web")) {
      sites.add(site(web.getAttribute("Url")));
    }
    return sites;
  }

  static Site site(String url) {
    Site site = new Site();
    site.url = url.endsWith("/") ? url : url + "/";
    return site;
  }
}

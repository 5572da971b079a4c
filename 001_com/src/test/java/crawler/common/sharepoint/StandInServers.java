package crawler.common.sharepoint;

import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;

import java.io.File;

import standin.DirectoryServer;
import standin.SharepointServer;

/**
 * Starts the SharePoint and Active Directory stand-ins once for all tests, with the login host
 * pointed at them, and builds settings for the sample site.
 */
public class StandInServers {

  public static final String URL;
  public static final int LDAP_PORT;
  public static final String PASSWORD = "Secret1";
  public static final String TASKS = "{3F2A6C1E-5B7D-4E21-9C3A-1D2E3F4A5B6C}";
  public static final String DOCUMENTS = "{8D4B2E7F-1A3C-4B5D-8E6F-7A8B9C0D1E2F}";

  static {
    try {
      SharepointServer sharepoint = new SharepointServer(new File("../stubs/sharepoint"));
      sharepoint.start(0);
      URL = "http://localhost:" + sharepoint.getPort() + "/";
      System.setProperty("anda.sharepoint.microsoftOnlineLoginHost", "http://localhost:" + sharepoint.getPort());
      LDAP_PORT = DirectoryServer.start("../stubs/directory.ldif", 0).getListenPort();
    } catch (Exception e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  /** Settings with security trimming; on SharePoint Online, ADFS signs in when adfsUri is set. */
  public static SharepointPropertiesWrapper wrapper(String username, String password, boolean online, String adfsUri,
      boolean removePrePendedIds, String... startLinks) {
    return new SharepointPropertiesWrapper(username, password, "CORP", false, 10000, true, true, startLinks, false,
        false, false, online, null, 0, null, null, false, true, false, removePrePendedIds, username, password,
        "corp.example.com", adfsUri, 60000);
  }

  public static SharepointPropertiesWrapper wrapper(String password, String... startLinks) {
    return wrapper("svc-crawl", password, false, null, true, startLinks);
  }
}

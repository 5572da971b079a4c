package standin;

import java.io.File;

/**
 * Starts the stand-ins: StandIns SHAREPOINT_DATA_FOLDER LDIF HTTP_PORT LDAP_PORT.
 */
public class StandIns {

  public static void main(String[] args) throws Exception {
    SharepointServer sharepoint = new SharepointServer(new File(args[0]));
    sharepoint.start(Integer.parseInt(args[2]));
    DirectoryServer.start(args[1], Integer.parseInt(args[3]));
    System.out.println("SharePoint and sign-in on http://localhost:" + sharepoint.getPort() + "/, Active Directory on ldap://localhost:" + args[3]);
  }
}

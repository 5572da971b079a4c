/*
 * Starts an in-memory LDAP server on the loopback address at the given port, loading the LDIF
 * before it listens.
 */
package standin;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;

import java.net.InetAddress;

/**
 * Stand-in for Active Directory: UnboundID's in-memory LDAP server, loaded from an LDIF whose
 * entries carry sAMAccountName and memberOf, that takes a DOMAIN\name bind as a bind of the entry
 * with that sAMAccountName.
 */
public class DirectoryServer {

  public static final String BASE_DN = "dc=corp,dc=example,dc=com";

  public static InMemoryDirectoryServer start(String ldif, int port) throws Exception {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
    // Schema checking is off, so entries with any attributes load, unlike Active Directory, which
    // checks entries against its schema.
    config.setSchema(null);
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port, null));
    InMemoryDirectoryServer[] server = new InMemoryDirectoryServer[1];
    config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
      @Override
      public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
        String name = request.getRequest().getBindDN();
        if (name.contains("\\")) {
          SearchResultEntry entry = server[0].searchForEntry(BASE_DN, SearchScope.SUB,
              Filter.createEqualityFilter("sAMAccountName", name.substring(name.indexOf('\\') + 1)));
          if (entry != null) {
            request.setRequest(new SimpleBindRequest(entry.getDN(), request.getRequest().getPassword().getValue()));
          }
        }
      }
    });
    server[0] = new InMemoryDirectoryServer(config);
    server[0].importFromLDIF(true, ldif);
    server[0].startListening();
    return server[0];
  }
}

/*
 * Requests pass through one handler: sign-in paths first, then authentication, then contextinfo,
 * SOAP, user lookup and files. Sign-in state lives in the token map. Each token is removed when
 * used, so it works once. Tokens never expire, unlike Microsoft's, which do.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.util.Base64;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Stand-in for SharePoint (on premises and Online) and for the Microsoft and ADFS sign-in, which
 * can't be had here: an HTTP server that answers from a data folder.
 * <ul>
 * <li>A SOAP POST to PATH/_vti_bin/SERVICE.asmx gets the operation's response element from the
 * file DATA/PATH/_vti_bin/SERVICE.asmx/OPERATION[.KEY].xml in an envelope, where KEY is the values
 * of the parameters in {@link #KEYS}, and {{server}} in it this server's URL; no file is a SOAP
 * fault.</li>
 * <li>Any other GET or HEAD gets the file under DATA at that path; listdata.svc's user lookup the
 * file UserInformationList.ACCOUNT.xml.</li>
 * <li>These need NTLM, checked against DATA/accounts.txt ("name password [kmsi]" a line), or a
 * FedAuth cookie that the sign-in below issued.</li>
 * <li>Sign-in: /extSTS.srf, /adfs/services/trust/2005/usernamemixed, /login.srf, /kmsi (the
 * "Remember me?" page, for accounts marked kmsi), SITE/_forms/default.aspx and SITE/_api/contextinfo.</li>
 * </ul>
 */
public class SharepointServer {

  /** The parameters whose values select an operation's answer. */
  private static final Map<String, String[]> KEYS = new HashMap<>();

  static {
    KEYS.put("GetContent", new String[] {"objectType", "objectId", "itemId"});
    KEYS.put("GetURLSegments", new String[] {"strURL"});
    KEYS.put("GetListItemChangesSinceToken", new String[] {"listName", "changeToken"});
    KEYS.put("GetAttachmentCollection", new String[] {"listName", "listItemID"});
    KEYS.put("GetList", new String[] {"listName"});
    KEYS.put("GetGroupCollectionFromUser", new String[] {"userLoginName"});
    KEYS.put("GetUserCollectionFromGroup", new String[] {"groupName"});
  }

  private static final String SOAP_12 = "http://www.w3.org/2003/05/soap-envelope";

  private final File data;
  /** Account name, lower-cased, to its line in accounts.txt. */
  private final Map<String, String[]> accounts = new HashMap<>();
  private final Map<String, byte[]> challenges = new ConcurrentHashMap<>();
  private final Set<String> ntlmConnections = ConcurrentHashMap.newKeySet();
  /** Issued tokens, assertion ids and flow tokens, to their account. */
  private final Map<String, String> tokens = new ConcurrentHashMap<>();
  private final Set<String> fedAuthCookies = ConcurrentHashMap.newKeySet();
  private final SecureRandom random = new SecureRandom();
  private HttpServer server;

  public SharepointServer(File data) throws IOException {
    this.data = data;
    for (String line : Files.readAllLines(new File(data, "accounts.txt").toPath())) {
      String[] account = line.trim().split("\\s+");
      if (account.length >= 2) {
        accounts.put(account[0].toLowerCase(), account);
      }
    }
  }

  public void start(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", exchange -> {
      try {
        handle(exchange);
      } catch (Exception e) {
        send(exchange, 500, "text/plain", e.toString());
      } finally {
        exchange.close();
      }
    });
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  private void handle(HttpExchange exchange) throws Exception {
    String path = exchange.getRequestURI().getPath();
    String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
    // The token is issued without regard to the site it is asked for, unlike the Microsoft and
    // ADFS token services, which issue it for the requested address.
    if (path.equals("/extSTS.srf") || path.equals("/adfs/services/trust/2005/usernamemixed")) {
      issueToken(exchange, path.equals("/extSTS.srf"), parse(body));
    } else if (path.equals("/login.srf") || path.equals("/kmsi")) {
      Map<String, String> form = form(body);
      String id = path.equals("/kmsi") ? form.get("flowToken") : match("AssertionID=\"([^\"]+)\"", form.get("wresult"));
      loginPage(exchange, id == null ? null : tokens.remove(id), path.equals("/login.srf"));
    } else if (path.endsWith("/_forms/default.aspx")) {
      // Any issued token signs in on any site path, and the server never drops the FedAuth cookie
      // it then issues, unlike SharePoint Online, whose cookies expire.
      if (tokens.remove(body.replaceFirst("^t=", "")) == null) {
        send(exchange, 403, "text/plain", "Unknown token");
        return;
      }
      String fedAuth = UUID.randomUUID().toString();
      fedAuthCookies.add(fedAuth);
      exchange.getResponseHeaders().add("Set-Cookie", "FedAuth=" + fedAuth + "; path=/; HttpOnly");
      exchange.getResponseHeaders().add("Set-Cookie", "rtFa=" + UUID.randomUUID() + "; path=/; HttpOnly");
      send(exchange, 200, "text/html", "<html><body>Signed in</body></html>");
    } else if (!authenticated(exchange)) {
      return;
    } else if (path.endsWith("/_api/contextinfo")) {
      send(exchange, 200, "application/xml", "<d:GetContextWebInformation xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\">"
          + "<d:FormDigestValue>0x" + UUID.randomUUID() + "</d:FormDigestValue></d:GetContextWebInformation>");
    } else if (path.endsWith(".asmx") && exchange.getRequestMethod().equals("POST")) {
      soap(exchange, path, parse(body));
    } else if (path.endsWith("/listdata.svc/UserInformationList")) {
      // Only the first quoted value in the OData filter picks the answer file; the rest of the
      // filter and query is ignored, unlike SharePoint, which evaluates it.
      String filter = URLDecoder.decode(exchange.getRequestURI().getRawQuery(), "UTF-8");
      file(exchange, path + "." + key(match("'([^']*)'", filter)) + ".xml");
    } else {
      file(exchange, path);
    }
  }

  private void soap(HttpExchange exchange, String path, Document request) throws IOException {
    Element operation = firstElement(request.getElementsByTagNameNS("*", "Body").item(0));
    StringBuilder name = new StringBuilder(operation.getLocalName());
    for (String parameter : KEYS.getOrDefault(operation.getLocalName(), new String[0])) {
      for (Node child = operation.getFirstChild(); child != null; child = child.getNextSibling()) {
        if (parameter.equals(child.getLocalName()) && !child.getTextContent().isEmpty()) {
          name.append('.').append(key(child.getTextContent()));
        }
      }
    }
    File answer = new File(data, path + "/" + name + ".xml");
    // The answer is always a SOAP 1.1 envelope, whatever version the request used, unlike ASMX
    // services, which answer in the request's version.
    String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>";
    if (answer.isFile()) {
      String content = new String(Files.readAllBytes(answer.toPath()), StandardCharsets.UTF_8);
      send(exchange, 200, "text/xml; charset=utf-8", envelope
          + content.replace("{{server}}", "http://" + exchange.getRequestHeaders().getFirst("Host")) + "</soap:Body></soap:Envelope>");
    } else {
      send(exchange, 500, "text/xml; charset=utf-8", envelope + "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>No answer for "
          + name + "</faultstring></soap:Fault></soap:Body></soap:Envelope>");
    }
  }

  private void file(HttpExchange exchange, String path) throws IOException {
    File file = new File(data, path);
    if (!file.isFile()) {
      send(exchange, 404, "text/plain", "Not found");
    } else if (exchange.getRequestMethod().equals("HEAD")) {
      exchange.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
      exchange.sendResponseHeaders(200, -1);
    } else {
      byte[] content = Files.readAllBytes(file.toPath());
      exchange.sendResponseHeaders(200, content.length);
      exchange.getResponseBody().write(content);
    }
  }

  /** NTLM: a Type 2 challenge for a Type 1 message; a Type 3 message's LMv2 response checked. */
  private boolean authenticated(HttpExchange exchange) throws IOException {
    // Authentication is kept per remote address and port and is never dropped, rather than lasting
    // only as long as the connection, as IIS does for NTLM.
    String connection = exchange.getRemoteAddress().toString();
    String cookies = String.valueOf(exchange.getRequestHeaders().get("Cookie"));
    Matcher fedAuth = Pattern.compile("FedAuth=([^;,\\]\\s]+)").matcher(cookies);
    if (ntlmConnections.contains(connection) || (fedAuth.find() && fedAuthCookies.contains(fedAuth.group(1)))) {
      return true;
    }
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    if (authorization != null && authorization.startsWith("NTLM ")) {
      byte[] message = Base64.decode(authorization.substring(5));
      if (message[8] == 1) {
        byte[] challenge = new byte[8];
        random.nextBytes(challenge);
        challenges.put(connection, challenge);
        exchange.getResponseHeaders().set("WWW-Authenticate",
            "NTLM " + Base64.encode(new Type2Message(new Type1Message(message), challenge, null).toByteArray()));
        send(exchange, 401, "text/plain", "Unauthorized");
        return false;
      }
      Type3Message type3 = new Type3Message(message);
      String[] account = accounts.get((type3.getDomain() + "\\" + type3.getUser()).toLowerCase());
      byte[] challenge = challenges.remove(connection);
      byte[] lm = type3.getLMResponse();
      // Only the LMv2 response in the LM field is checked; the NT response field, which Windows
      // checks, is not read.
      if (account != null && challenge != null && lm != null && lm.length == 24 && Arrays.equals(lm,
          NtlmPasswordAuthentication.getLMv2Response(type3.getDomain(), type3.getUser(), account[1], challenge,
              Arrays.copyOfRange(lm, 16, 24)))) {
        ntlmConnections.add(connection);
        return true;
      }
    }
    exchange.getResponseHeaders().set("WWW-Authenticate", "NTLM");
    send(exchange, 401, "text/plain", "Unauthorized");
    return false;
  }

  /** The WS-Trust answer of the Microsoft login host (a compact token) or of ADFS (a SAML assertion). */
  private void issueToken(HttpExchange exchange, boolean compact, Document request) throws IOException {
    String name = request.getElementsByTagNameNS("*", "Username").item(0).getTextContent();
    String[] account = accounts.get(name.toLowerCase());
    if (account == null || !account[1].equals(request.getElementsByTagNameNS("*", "Password").item(0).getTextContent())) {
      send(exchange, 500, "application/soap+xml", "<S:Envelope xmlns:S=\"" + SOAP_12 + "\"><S:Body><S:Fault><S:Reason>"
          + "<S:Text>Invalid user name or password</S:Text></S:Reason></S:Fault></S:Body></S:Envelope>");
      return;
    }
    String token = UUID.randomUUID().toString();
    tokens.put(token, account[0]);
    String issued = compact
        ? "<wsse:BinarySecurityToken xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\" Id=\"Compact0\">t="
            + token + "</wsse:BinarySecurityToken>"
        : "<saml:Assertion MajorVersion=\"1\" MinorVersion=\"1\" AssertionID=\"" + token + "\" Issuer=\"http://localhost/adfs/services/trust\">"
            + "<saml:AttributeStatement><saml:Subject><saml:NameIdentifier>" + account[0]
            + "</saml:NameIdentifier></saml:Subject></saml:AttributeStatement></saml:Assertion>";
    send(exchange, 200, "application/soap+xml", "<s:Envelope xmlns:s=\"" + SOAP_12 + "\" xmlns:saml=\"urn:oasis:names:tc:SAML:1.0:assertion\"><s:Body>"
        + "<t:RequestSecurityTokenResponse xmlns:t=\"http://schemas.xmlsoap.org/ws/2005/02/trust\"><t:RequestedSecurityToken>"
        + issued + "</t:RequestedSecurityToken></t:RequestSecurityTokenResponse></s:Body></s:Envelope>");
  }

  /** The page holding the token in the input "t"; first the "Remember me?" page for a kmsi account. */
  private void loginPage(HttpExchange exchange, String name, boolean mayAskToRemember) throws IOException {
    if (name == null) {
      send(exchange, 200, "text/html", "<html><body>Sign-in failed</body></html>");
      return;
    }
    String token = UUID.randomUUID().toString();
    tokens.put(token, name);
    String[] account = accounts.get(name.toLowerCase());
    if (mayAskToRemember && account.length > 2 && account[2].equals("kmsi")) {
      send(exchange, 200, "text/html", "<html><body><div id=\"authenticatingmessage\">Stay signed in?</div><script>\n$Config="
          + "{\"sFT\":\"" + token + "\",\"sFTName\":\"flowToken\",\"sCtx\":\"ctx\"}\n</script></body></html>");
    } else {
      send(exchange, 200, "text/html", "<html><body><form method=\"POST\"><input type=\"hidden\" name=\"t\" id=\"t\" value=\""
          + token + "\"></form></body></html>");
    }
  }

  private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", contentType);
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int n; (n = in.read(buffer)) > 0; ) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }

  private static Document parse(String xml) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
  }

  private static Element firstElement(Node parent) {
    Node child = parent.getFirstChild();
    while (!(child instanceof Element)) {
      child = child.getNextSibling();
    }
    return (Element) child;
  }

  private static Map<String, String> form(String body) throws IOException {
    Map<String, String> form = new HashMap<>();
    for (String pair : body.split("&")) {
      String[] nameValue = pair.split("=", 2);
      form.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
    }
    return form;
  }

  private static String match(String regex, String text) {
    Matcher matcher = Pattern.compile(regex).matcher(text == null ? "" : text);
    return matcher.find() ? matcher.group(1) : null;
  }

  /** A value as a part of a file name: characters other than letters, digits, - and _ become _. */
  private static String key(String value) {
    return String.valueOf(value).replaceAll("[^A-Za-z0-9_-]", "_");
  }
}

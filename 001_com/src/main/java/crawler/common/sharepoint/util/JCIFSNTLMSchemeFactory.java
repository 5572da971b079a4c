/*
 * Gives HttpClient an NTLM scheme whose messages are built by jcifs instead of HttpClient's own
 * engine. Each create call returns a new NTLMScheme. Its engine first encodes a negotiate (type 1)
 * message from fixed flags. Then, given the server's base64 challenge (type 2), it decodes that
 * challenge and answers with a base64 type 3 message built from the challenge and the credentials.
 */
package crawler.common.sharepoint.util;

import java.io.IOException;

import jcifs.ntlmssp.NtlmFlags;
import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.impl.auth.NTLMEngine;
import org.apache.http.impl.auth.NTLMEngineException;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.protocol.HttpContext;

/**
 * NTLM for HttpClient, with the messages computed by jcifs.
 */
public class JCIFSNTLMSchemeFactory implements AuthSchemeProvider {

  /**
   * These flags are asked for in the negotiate message: 56- and 128-bit keys, NTLM2 session
   * security, always-sign, and the server's target name.
   */
  private static final int TYPE_1_FLAGS = NtlmFlags.NTLMSSP_NEGOTIATE_56 | NtlmFlags.NTLMSSP_NEGOTIATE_128
      | NtlmFlags.NTLMSSP_NEGOTIATE_NTLM2 | NtlmFlags.NTLMSSP_NEGOTIATE_ALWAYS_SIGN
      | NtlmFlags.NTLMSSP_REQUEST_TARGET;

  @Override
  public AuthScheme create(HttpContext context) {
    return new NTLMScheme(new NTLMEngine() {
      @Override
      public String generateType1Msg(String domain, String workstation) {
        return Base64.encode(new Type1Message(TYPE_1_FLAGS, domain, workstation).toByteArray());
      }

      @Override
      public String generateType3Msg(String username, String password, String domain, String workstation,
          String challenge) throws NTLMEngineException {
        try {
          Type2Message type2 = new Type2Message(Base64.decode(challenge));
          // The challenge's own flags are reused for the answer, but with both target-type bits
          // cleared.
          int flags = type2.getFlags() & ~(NtlmFlags.NTLMSSP_TARGET_TYPE_DOMAIN | NtlmFlags.NTLMSSP_TARGET_TYPE_SERVER);
          return Base64.encode(new Type3Message(type2, password, domain, username, workstation, flags).toByteArray());
        } catch (IOException e) {
          // A challenge that jcifs cannot parse is reported as the NTLMEngineException that the
          // engine interface declares.
          throw new NTLMEngineException("Invalid NTLM type 2 message", e);
        }
      }
    });
  }
}

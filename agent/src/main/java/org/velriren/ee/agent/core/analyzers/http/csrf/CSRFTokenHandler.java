/*
 * Injects a CSRF token into HTML responses and checks it on incoming parameters. Each call
 * resolves a per-application TokenConfig (token name, optional fixed value, block-GETs flag), with
 * global ConfigProperty values as defaults, and that config selects a cached TokenInjector. The
 * injector's provider yields either a fixed 16-character token or a random one kept in the
 * session. The injector either splices that token into a prebuilt csrf.js script or writes it into
 * forms and the script. isAllowed compares the submitted parameter with the same provider's token.
 */
package org.velriren.ee.agent.core.analyzers.http.csrf;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.velriren.ee.agent.core.analyzers.dataflow.DetectionEvidence;
import org.velriren.ee.agent.core.analyzers.attack.AttackAnalyzer;
import org.velriren.ee.commons.IOUtils;
import org.velriren.ee.commons.StringUtils;
import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.analyzers.HttpResponse;
import org.velriren.ee.commons.analyzers.ResponseContent;
import org.velriren.ee.commons.analyzers.Session;
import org.velriren.ee.commons.analyzers.http.CSRFProperty;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.config.ConfigProperty;

public class CSRFTokenHandler implements CSRFHandler {
  /**
   * Placeholders in csrf.js: the first two are filled once per injector with the token name and
   * block-GETs flag, the third with the token for each response.
   */
  private static final String tokenNameParam = "hdiv-token-name";
  private static final String tokenGetParam = "hdiv-token-get";
  private static final String tokenValueMarker = "hdiv-token-value";
  /**
   * Responses get the token only if they contain a closing body tag, matched case-insensitively
   * with optional spaces.
   */
  private static final Pattern bodyClosePattern = Pattern.compile("<\\s*\\/\\s*body\\s*>", Pattern.CASE_INSENSITIVE);
  protected final AttackAnalyzer exclusionAnalyzer;

  /**
   * One injector per distinct TokenConfig, so applications with identical settings share one; the
   * HashMap is only touched inside the synchronized getInjector.
   */
  private final Map<TokenConfig, TokenInjector> injectorCache = new HashMap<TokenConfig, TokenInjector>();

  public CSRFTokenHandler(AttackAnalyzer attackAnalyzer) {
    this.exclusionAnalyzer = attackAnalyzer;
    getInjector(new TokenConfig(null));
  }

  /**
   * Configs are resolved afresh on each call, so changed settings give a new key and a new
   * injector while older entries stay cached.
   */
  private synchronized TokenInjector getInjector(TokenConfig tokenConfig) {
    TokenInjector injector = injectorCache.get(tokenConfig);
    if (injector == null) {
      injector = createProvider(tokenConfig);
      injectorCache.put(tokenConfig, injector);
    }
    return injector;
  }

  private TokenInjector createProvider(TokenConfig tokenConfig) {
    TokenProvider provider;
    // A configured fixed value wins; otherwise tokens are generated per session.
    if (tokenConfig.value != null)
      provider = new FixedTokenProvider(tokenConfig.value);
    else
      provider = new SessionTokenProvider(tokenConfig.name);

    return new TokenInjector(provider, tokenConfig.name, tokenConfig.blockGets);
  }

  private static byte[] toBytes(String s) {
    try {
      return s.getBytes(TokenProvider.charsetName);
    } catch (UnsupportedEncodingException e) {
      return s.getBytes();
    }
  }

  class FixedTokenProvider implements TokenProvider {
    private final String token;
    private final byte[] tokenBytes;

    public FixedTokenProvider(String token) {
      super();
      // Forces exactly 16 characters: longer values are cut and shorter ones are left-padded with
      // spaces, e.g. "abc" becomes 13 spaces then "abc".
      this.token = token.length() > 16 ? token.substring(0, 16) : padLeft(token, 16);
      this.tokenBytes = toBytes(this.token);
    }

    @Override
    public String getToken(HttpRequest httpRequest) {
      return token;
    }

    @Override
    public byte[] getTokenBytes(HttpRequest httpRequest) {
      return tokenBytes;
    }

    public String padLeft(String s, int count) {
      return String.format("%1$" + count + "s", s);
    }
  }

  class SessionTokenProvider implements TokenProvider {

    private final Session.SessionAttribute attribute;
    private final SecureRandom random = new SecureRandom();

    public SessionTokenProvider(String name) {
      // The session slot is keyed by the token name, so different names keep separate tokens.
      this.attribute = Session.CSRF_TOKEN.toAttribute(name);
    }

    @Override
    public String getToken(HttpRequest httpRequest) {
      return getOrCreateToken(httpRequest);
    }

    @Override
    public byte[] getTokenBytes(HttpRequest httpRequest) {
      return toBytes(getOrCreateToken(httpRequest));
    }

    /**
     * Creates the token on first use and reuses it for the session, so getToken and getTokenBytes
     * agree.
     */
    private String getOrCreateToken(HttpRequest httpRequest) {
      String token = httpRequest.getSessionAttribute(attribute);
      if (token != null)
        return token;
      token = generateToken();
      httpRequest.setSessionAttribute(attribute, token);
      return token;
    }

    private String generateToken() {
      // Eight random bytes give 16 uppercase hex characters, the length the fixed provider
      // enforces.
      byte[] randBytes = new byte[8];
      StringBuilder sb = new StringBuilder();
      random.nextBytes(randBytes);

      for (int i = 0; i < randBytes.length; ++i) {
        // Hex-encode each random byte as two uppercase digits.
        byte b = (byte) ((randBytes[i] & 0xF0) >> 4);
        if (b < 10) {
          sb.append((char) ('0' + b));
        } else {
          sb.append((char) ('A' + (b - 10)));
        }

        b = (byte) (randBytes[i] & 0x0F);
        if (b < 10) {
          sb.append((char) ('0' + b));
        } else {
          sb.append((char) ('A' + (b - 10)));
        }
      }
      return sb.toString();
    }
  }

  interface TokenProvider {
    String charsetName = "ISO-8859-1";

    byte[] getTokenBytes(HttpRequest httpRequest);

    String getToken(HttpRequest httpRequest);
  }

  /**
   * Prebuilds the script tag with name and flag substituted, plus its UTF-8 bytes and the
   * placeholder position, so each response only needs the token inserted.
   */
  static class TokenInjector {
    private String scriptTag;
    private String formInput;
    private int tokenOffset;
    private byte[] contentBytes;
    Pattern formClosePattern = Pattern.compile("(?i)<\\s*\\/\\s*form\\s*>");

    private TokenProvider provider;

    public TokenInjector(TokenProvider provider, String tokenName, boolean blockGets) {
      try {
        this.provider = provider;
        // If reading csrf.js fails, the exception is only printed and the script fields stay null;
        // mergeTokenBytes then returns null.
        String content = IOUtils.toString(IOUtils.getJarEntryInputStream("csrf.js"));
        content = content.replace(tokenNameParam, tokenName);
        content = content.replace(tokenGetParam, Boolean.toString(blockGets));
        this.scriptTag = "<script>" + content + "</script>";
        this.contentBytes = scriptTag.getBytes("UTF-8");
        // A character index used as a byte offset into contentBytes, which holds while the text
        // before the placeholder encodes to one byte per character.
        this.tokenOffset = scriptTag.indexOf(tokenValueMarker);
        formInput = "<input type=\"hidden\" name=\"" + tokenName + "\" value=\"" + tokenValueMarker + "\">";
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    /**
     * Splices the token over the first placeholder. With 1000 script bytes, the placeholder at 200
     * and a 16-byte token, bytes 0..199 are copied, the token fills 200..215 and script bytes from
     * 216 follow. That makes 1000 bytes in all, since the placeholder is also 16 characters.
     */
    byte[] mergeTokenBytes(HttpRequest request) {
      byte[] tokenBytes = provider.getTokenBytes(request);
      if (tokenBytes == null || contentBytes == null)
        return null;

      byte[] result = new byte[contentBytes.length + tokenBytes.length - tokenValueMarker.length()];
      System.arraycopy(contentBytes, 0, result, 0, tokenOffset); // start content, up to token
      System.arraycopy(tokenBytes, 0, result, tokenOffset, tokenBytes.length); // token itself
      System.arraycopy(contentBytes, tokenOffset + tokenValueMarker.length(), result, tokenOffset + tokenBytes.length, contentBytes.length
          - (tokenOffset + tokenValueMarker.length())); // remainder of script
      return result;
    }

    void injectTokenIntoResponse(HttpRequest request, ResponseContent content) {
      // Each closing form tag gains a hidden input carrying the token, then the script is appended
      // after all content with every placeholder replaced.
      String token = provider.getToken(request);
      if (token != null) {
        ResponseContent.Data data = content.get();
        // Inject into form
        String str = data.asString();
        String replacement = formInput.replace(tokenValueMarker, token) + "</form>";
        Matcher matcher = formClosePattern.matcher(str);
        // quoteReplacement keeps a "$" or "\" in the token or name from being read as a group
        // reference or escape.
        str = matcher.replaceAll(Matcher.quoteReplacement(replacement));
        // Inject into final response
        data.set(str + scriptTag.replace(tokenValueMarker, token));
      }
    }
  }

  @Override
  public boolean isAllowed(DetectionEvidence evidence) {
    Map parameters = evidence.getHttpRequest().getParameterMap();
    // Requests without parameters pass with no token check.
    if (parameters.isEmpty())
      return true;
    TokenConfig tokenConfig = new TokenConfig(evidence.getApplication().getName());
    String[] value = (String[]) parameters.get(tokenConfig.name);
    // With the session provider this call also creates and stores a token when the session has
    // none.
    String expected = getInjector(tokenConfig).provider.getToken(evidence.getHttpRequest());
    // Blocked when a token is expected and the parameter is absent or StringUtils.inList rejects
    // its values; a null expected token lets every request through.
    if (expected != null && (value == null || !StringUtils.inList(value, expected)))
      return false;
    return true;
  }

  @Override
  public void processResponse(Application app, HttpRequest request, HttpResponse response, ResponseContent content) {
    ResponseContent.Data data = content.get();
    if (bodyClosePattern.matcher(data.asString()).find()) {
      String applName = app.getName();
      TokenInjector injector = getInjector(new TokenConfig(applName));
      // The per-application INLINE setting, defaulting to the global flag, chooses rewriting the
      // text over appending the prebuilt script bytes.
      if (getProperty(CSRFProperty.INLINE, exclusionAnalyzer, applName, ConfigProperty.INLINE_CSRF_TOKEN.isEnabled())) {
        injector.injectTokenIntoResponse(request, content);
      } else {
        byte[] merged = injector.mergeTokenBytes(request);
        // Null when there is no token or no script; the response then stays unchanged.
        if (merged != null)
          data.append(merged);
      }
    }
  }
  
  private <E> E getProperty(CSRFProperty prop, AttackAnalyzer aa, String appName, E defaultValue) {
    // Looks the setting up by the property's name for this application, passing the global default
    // along; E follows that default's type.
    return aa.getConfigValue(appName, prop.propertyName, defaultValue);
  }

  @Override
  public void removeTokenParameter(Application application, HttpRequest httpRequest) {
    Map parameters = httpRequest.getParameterMap();
    // An empty parameter map is left alone; otherwise the configured name is removed.
    if (!parameters.isEmpty()) {
      TokenConfig tokenConfig = new TokenConfig(application.getName());
      httpRequest.removeParameter(tokenConfig.name);
    }
  }

  class TokenConfig {
    String name, value;
    boolean blockGets;

    public TokenConfig(String appName) {
      name = getProperty(CSRFProperty.TOKEN_NAME, exclusionAnalyzer, appName, ConfigProperty.CSRF_TOKEN_NAME.getValue());
      value = getProperty(CSRFProperty.TOKEN_VALUE, exclusionAnalyzer, appName, ConfigProperty.CSRF_TOKEN_VALUE.getValue());
      blockGets = getProperty(CSRFProperty.BLOCK_GETS, exclusionAnalyzer, appName, ConfigProperty.CSRF_BLOCK_GETS.isEnabled());
    }

    /**
     * Compares value, blockGets and name, the three inputs that shape an injector; the enclosing
     * handler is not compared.
     */
    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      TokenConfig other = (TokenConfig) obj;
      if (value == null) {
        if (other.value != null)
          return false;
      } else if (!value.equals(other.value))
        return false;
      if (blockGets != other.blockGets)
        return false;
      if (name == null) {
        if (other.name != null)
          return false;
      } else if (!name.equals(other.name))
        return false;
      return true;
    }

    @Override
    public int hashCode() {
      // Uses the same three fields as equals; 1231 and 1237 are the values Boolean.hashCode gives
      // for true and false.
      final int prime = 31;
      int result = 1;
      result = prime * result + ((value == null) ? 0 : value.hashCode());
      result = prime * result + (blockGets ? 1231 : 1237);
      result = prime * result + ((name == null) ? 0 : name.hashCode());
      return result;
    }

  }
}

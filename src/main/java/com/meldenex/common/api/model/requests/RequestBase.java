package com.meldenex.common.api.model.requests;

import android.text.TextUtils;
import android.util.Base64;

import com.meldenex.common.IAppSettings;
import com.meldenex.common.api.model.responses.ResponseBase;

import java.io.File;
import java.nio.charset.Charset;
import java.text.Normalizer;
import java.util.HashMap;

import org.json.JSONException;

/**
 * Base for one HTTP call. Subclasses supply the URL, body, headers, params and response parsing. A
 * null from the body, header or param methods means none.
 */
public abstract class RequestBase {

  public static final String POST = "POST";
  public static final String GET = "GET";
  public static final String BLOBS = "blobs";

  private final String method;
  private IAppSettings appSettings;
  private String login;
  private String password;

  public RequestBase(String method, IAppSettings appSettings) {
    this.method = method;
    this.appSettings = appSettings;
  }

  public String getMethod() {
    return method;
  }

  /**
   * Provide application settings for request construction
   * (URL construction for example)
   *
   * @return - application settings class
   */
  public IAppSettings getAppSettings() {
    return appSettings;
  }

  public abstract String getURL();

  /**
   * Parses json received from server
   *
   * @param json - response json
   * @return - {@link ResponseBase} object
   * @throws JSONException
   */
  public abstract ResponseBase parseResponse(String json) throws JSONException;

  /**
   * Returns a body string for POST request type
   */
  public abstract String getHTTPBody();

  /**
   * Override to return additional HTTP headers
   *
   * @return - an HashMap of HTTP headers
   */
  public abstract HashMap<String, String> getHTTPHeaders();

  /**
   * Override to provide GET params
   *
   * @return - a collection of GET params
   */
  public abstract HashMap<String, String> getHTTPParams();


  /**
   * Override this method and return a valid file object to save server output to file
   *
   * @return - file or null
   */
  public File getOutputToFile() {
    // The default null keeps the server output in memory rather than in a file.
    return null;
  }

  /**
   * Sets login and password for request authorization
   */
  public void setLoginAndPassword(String login, String password) {
    this.login = login;
    this.password = password;
  }

  public String getAuthorizationHeader() {
    // A header is produced only when both login and password are non-empty; otherwise the request
    // carries no authorization.
    return (!TextUtils.isEmpty(login) && !TextUtils.isEmpty(password)) ? createAuthorizationString(login, password) : null;
  }

  private String createAuthorizationString(String login, String password) {
    // Builds "login:password" and NFD-decomposes it. All non-ASCII code points are then stripped,
    // so accents are dropped: "café:pw" becomes "cafe:pw". Characters with no ASCII base vanish
    // entirely. NO_WRAP keeps the Base64 on one line, as a header value must.
    return String.format("Basic %s", Base64.encodeToString(Normalizer.normalize(String.format("%s:%s", login, password), Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "").getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP));
  }
}

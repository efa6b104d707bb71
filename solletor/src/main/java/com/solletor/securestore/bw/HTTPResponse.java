package com.solletor.securestore.bw;

/**
 * The content and status code of one reply from the secure store server.
 */
public class HTTPResponse
{
  private String content;
  private int responseCode;

  /**
   * Both values are stored as given, and content may be null.
   */
  public HTTPResponse(String content, int responseCode)
  {
    this.content = content;
    this.responseCode = responseCode;
  }

  public String getContent() { return content; }
}

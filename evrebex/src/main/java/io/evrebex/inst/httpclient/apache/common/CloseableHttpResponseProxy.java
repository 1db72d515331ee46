package io.evrebex.inst.httpclient.apache.common;

import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.message.BasicHttpResponse;

/**
 * Basic response that can be used where a CloseableHttpResponse is expected; closing it does
 * nothing.
 */
public class CloseableHttpResponseProxy extends BasicHttpResponse implements CloseableHttpResponse {

  /**
   * Closing does nothing, so there is no connection or stream behind this response to release.
   */
  public CloseableHttpResponseProxy(StatusLine statusline) {
    super(statusline);
  }

  @Override
  public void close() {}
}

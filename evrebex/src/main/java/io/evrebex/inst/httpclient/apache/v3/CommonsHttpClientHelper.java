/*
 * Decides whether a 3.x request is ignored: a null method or unreadable URI counts as ignored,
 * otherwise IgnoreUtils.excludeOperation judges the URI path.
 */
package io.evrebex.inst.httpclient.apache.v3;

import io.evrebex.inst.runtime.util.IgnoreUtils;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.URIException;

public class CommonsHttpClientHelper {

  public static boolean ignoreRequest(HttpMethod httpMethod) {
    if (httpMethod == null) {
      return true;
    }
    try {
      return IgnoreUtils.excludeOperation(httpMethod.getURI().getPath());
    } catch (URIException e) {
      return true;
    }
  }

}

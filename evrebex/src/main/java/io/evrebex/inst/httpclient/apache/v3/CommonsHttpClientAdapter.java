/*
 * Adapts a Commons HttpClient 3.x HttpMethod to the shared HttpClientAdapter contract. The request
 * side reads the name, headers, URI and body of the method given to the constructor. wrap copies a
 * received response into an HttpResponseWrapper, and unwrap writes a wrapper back into that same
 * method's private HttpMethodBase fields by reflection. Read and reflection failures are logged
 * and become ZERO_BYTE or null rather than exceptions.
 */
package io.evrebex.inst.httpclient.apache.v3;

import io.evrebex.agent.bootstrap.util.StringUtil;
import io.evrebex.inst.httpclient.common.HttpClientAdapter;
import io.evrebex.inst.httpclient.common.HttpResponseWrapper;
import io.evrebex.inst.runtime.log.LogManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HeaderGroup;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.StatusLine;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.RequestEntity;

public class CommonsHttpClientAdapter implements HttpClientAdapter<HttpMethod, HttpMethod> {

  private final HttpMethod httpMethod;

  public CommonsHttpClientAdapter(HttpMethod httpMethod) {
    this.httpMethod = httpMethod;
  }

  @Override
  public String getMethod() {
    return httpMethod.getName();
  }

  @Override
  public byte[] getRequestBytes() {
    // Only entity-enclosing methods such as POST or PUT carry a body, so any other method, or one
    // with no entity, yields ZERO_BYTE.
    if (!(httpMethod instanceof EntityEnclosingMethod)) {
      return ZERO_BYTE;
    } else {
      try {
        RequestEntity entity = ((EntityEnclosingMethod) httpMethod).getRequestEntity();
        if (entity == null) {
          return ZERO_BYTE;
        }
        // The entity is serialized into an in-memory buffer to get its bytes; any write failure is
        // logged and ZERO_BYTE returned.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        entity.writeRequest(bos);
        return bos.toByteArray();
      } catch (Exception e) {
        LogManager.warn("CHC.getRequestBytes", "getRequestBytes error", e);
        return ZERO_BYTE;
      }
    }
  }

  @Override
  public String getRequestContentType() {
    return getRequestHeader("Content-Type");
  }

  @Override
  public String getRequestHeader(String name) {
    Header header = httpMethod.getRequestHeader(name);
    return header != null ? header.getValue() : null;
  }

  @Override
  public void setRequestHeader(String name, String value) {
    httpMethod.setRequestHeader(name, value);
  }

  @Override
  public URI getUri() {
    try {
      // The library's URI is converted through its string form; a URI that can't be read or parsed
      // gives null.
      return new URI(httpMethod.getURI().toString());
    } catch (URIException | URISyntaxException e) {
      return null;
    }
  }

  @Override
  public HttpResponseWrapper wrap(HttpMethod response) {
    StatusLine statusLine = response.getStatusLine();
    // Without a status line there is no response to capture.
    if (statusLine == null) {
      return null;
    }
    Header[] responseHeaders = response.getResponseHeaders();
    List<HttpResponseWrapper.StringTuple> headers = new ArrayList<>();
    if (responseHeaders != null) {
      for (Header header : responseHeaders) {
        // Headers with an empty name are dropped, and values are copied as they are.
        if (!StringUtil.isEmpty(header.getName())) {
          headers.add(new HttpResponseWrapper.StringTuple(header.getName(), header.getValue()));
        }
      }
    }
    byte[] responseBody = ZERO_BYTE;
    // A failed body read is logged and leaves ZERO_BYTE, so the wrapper is still built.
    try {
      byte[] body = response.getResponseBody();
      if (body != null) {
        responseBody = body;
      }
    } catch (Exception e) {
      LogManager.warn("CHC.wrap", "getResponseBody error", e);
    }

    HttpResponseWrapper wrapper =
        new HttpResponseWrapper(statusLine.toString(), responseBody,
            new HttpResponseWrapper.StringTuple("en", "US"), headers);
    // Code and reason come from the parsed status line, so "HTTP/1.1 404 Not Found" gives 404 and
    // "Not Found".
    wrapper.setStatusCode(statusLine.getStatusCode());
    wrapper.setReason(statusLine.getReasonPhrase());
    return wrapper;
  }

  @Override
  public HttpMethod unwrap(HttpResponseWrapper wrapped) {
    // Only HttpMethodBase declares the fields written below; other implementations are returned
    // unchanged.
    if (!(httpMethod instanceof HttpMethodBase)){
      return httpMethod;
    }
    try {
      // do assignment in HttpMethodBase
      HttpMethodBase base = (HttpMethodBase) httpMethod;

      // status line
      String statusLineStr = wrapped.getStatusLine();
      if (statusLineStr != null) {
        StatusLine statusLine = new StatusLine(statusLineStr);
        setField(HttpMethodBase.class, base, "statusLine", statusLine);
      }

      // headers
      List<HttpResponseWrapper.StringTuple> headers = wrapped.getHeaders();
      if (headers != null) {
        // Wrapped headers are appended to the existing response header group, so headers already
        // there remain; a new group is created only when the field is null.
        HeaderGroup headerGroup =
            (HeaderGroup) getField(HttpMethodBase.class, base, "responseHeaders");
        if(headerGroup == null ){
          headerGroup = new HeaderGroup();
          setField(HttpMethodBase.class, base, "responseHeaders", headerGroup);
        }

        for (HttpResponseWrapper.StringTuple tuple : headers) {
          headerGroup.addHeader(new Header(tuple.name(), tuple.value()));
        }
      }

      // body: set both the responseBody bytes and the responseStream in the base class
      byte[] content = wrapped.getContent();
      if (content != null) {
        // Both the byte array and a fresh stream over it are set, so readers of either one see the
        // same content.
        setField(HttpMethodBase.class, base, "responseBody", content);
        setField(HttpMethodBase.class, base, "responseStream", new ByteArrayInputStream(content));
      }

      // connection: clear responseConnection and force close
      setField(HttpMethodBase.class, base, "responseConnection", null);
      setField(HttpMethodBase.class, base, "connectionCloseForced", true);
    } catch (Exception e) {
      // A failure part way through is logged; fields already written keep their new values, and
      // the method is still returned.
      LogManager.warn("CHC.unwrap", "unwrap error", e);
    }
    return httpMethod;
  }

  private void setField(Class<?> clazz, Object target, String fieldName, Object value)
      throws Exception {
    // getDeclaredField finds only fields declared on clazz itself, so clazz must be the declaring
    // class, here HttpMethodBase; access checks are lifted before writing.
    Field field = clazz.getDeclaredField(fieldName);
    field.setAccessible(true);
    field.set(target, value);
  }

  private Object getField(Class<?> clazz, Object target, String fieldName) throws Exception {
    Field field = clazz.getDeclaredField(fieldName);
    field.setAccessible(true);
    return field.get(target);
  }

  public boolean skipRemoteStorageRequest(){
    // ignore sp req
  return ignoreUserAgent(getRequestHeader("User-Agent"));
  }

  private static boolean ignoreUserAgent(String userAgent){
    // True only when a User-Agent header is present and contains "sp"; a missing header means the
    // request is not skipped.
    return userAgent != null && userAgent.contains("sp");
  }

}

package io.evrebex.example.javax;

import com.ning.http.client.AsyncHttpClient;

import feign.Feign;
import feign.Param;
import feign.RequestLine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.OkHttp3ClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
 * POST /http/{client}: sends the request body to the upstream's /echo (-Dexample.http.upstream,
 * default http://127.0.0.1:8092) with one HTTP client library, and answers "status body" of the
 * upstream's answer (502 and the failure when the call fails). Clients: okhttp, commons3 (Commons
 * HttpClient 3), httpclient4, ning, resttemplate (on OkHttp), feign (on OkHttp, GET /echo?q=body).
 */
public class HttpClientsServlet extends HttpServlet {
    private static final OkHttpClient OK_HTTP = new OkHttpClient();
    private static AsyncHttpClient ning;

    interface EchoApi {
        @RequestLine("GET /echo?q={q}")
        String echo(@Param("q") String q);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String body = new String(read(req.getInputStream()), StandardCharsets.UTF_8);
        String base = System.getProperty("example.http.upstream", "http://127.0.0.1:8092");
        String url = base + "/echo";
        String client = req.getPathInfo() == null ? "" : req.getPathInfo().substring(1);
        String answer;
        try {
            answer = call(client, base, url, body);
            resp.setStatus(200);
        } catch (Exception e) {
            answer = "failed: " + e;
            resp.setStatus(502);
        }
        resp.setContentType("text/plain;charset=UTF-8");
        resp.getWriter().write(answer);
    }

    private static String call(String client, String base, String url, String body) throws Exception {
        switch (client) {
            case "okhttp": {
                // newBuilder() copies the interceptors of the shared client
                OkHttpClient okHttp = OK_HTTP.newBuilder().build();
                Request request = new Request.Builder().url(url)
                        .post(RequestBody.create(MediaType.parse("text/plain"), body)).build();
                try (Response response = okHttp.newCall(request).execute()) {
                    return response.code() + " " + response.body().string();
                }
            }
            case "commons3": {
                PostMethod post = new PostMethod(url);
                post.setRequestEntity(new StringRequestEntity(body, "text/plain", "UTF-8"));
                try {
                    int status = new HttpClient().executeMethod(post);
                    return status + " " + post.getResponseBodyAsString();
                } finally {
                    post.releaseConnection();
                }
            }
            case "httpclient4": {
                HttpPost post = new HttpPost(url);
                post.setEntity(new StringEntity(body, StandardCharsets.UTF_8));
                try (CloseableHttpClient httpClient = HttpClients.createDefault();
                     CloseableHttpResponse response = httpClient.execute(post)) {
                    return response.getStatusLine().getStatusCode() + " " + EntityUtils.toString(response.getEntity());
                }
            }
            case "ning": {
                com.ning.http.client.Response response = ning().preparePost(url).setBody(body).execute().get();
                return response.getStatusCode() + " " + response.getResponseBody();
            }
            case "resttemplate": {
                ResponseEntity<String> response = new RestTemplate(new OkHttp3ClientHttpRequestFactory())
                        .postForEntity(url, body, String.class);
                return response.getStatusCodeValue() + " " + response.getBody();
            }
            case "feign":
                return "200 " + Feign.builder().client(new feign.okhttp.OkHttpClient()).target(EchoApi.class, base).echo(body);
            default:
                throw new IllegalArgumentException("no client " + client);
        }
    }

    private static synchronized AsyncHttpClient ning() {
        if (ning == null) {
            ning = new AsyncHttpClient();
        }
        return ning;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}

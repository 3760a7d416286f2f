/*
 * Shared HTTP base for the web-service wrappers. Each instance builds one Apache HttpClient,
 * routed through a proxy when the static settings ask for it, plus a context that keeps cookies
 * between its calls. The get, put, post and delete helpers add JSON and application headers and
 * hand the request to execute. execute reads the whole body and records the cookies, then returns
 * the body for status 200 or throws WebServiceException otherwise. The static proxy settings are
 * read only in the constructor, so they must be set before an instance is created.
 */
package com.quatatec.remotepollclient.api;

import com.quatatec.common.utils.ApplicationPermissionUtils;
import com.quatatec.remotepollclient.api.models.BadRequestError;
import com.quatatec.remotepollclient.utility.RPJsonUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.message.BasicHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseApi {
    private HttpClient httpClient;
    /**
     * Reused for every request of this instance, so cookies set by one response go out with later
     * requests.
     */
    private HttpClientContext context; // Context to store cookie
    private RequestConfig config;
    private HttpHost target;
    /**
     * Copy of the cookie store taken after the most recent execute; null before any request.
     */
    private List<Cookie> cookies;

    protected final static Logger LOGGER = LoggerFactory.getLogger(BaseApi.class);

    /**
     * Read only when an instance is constructed; changing them later does not affect clients
     * already built.
     */
    public static boolean useProxy = false;
    public static String proxyHost = null;
    public static int proxyPort = 80;

    public BaseApi(){
        // The proxy config sets a 5000 ms connect timeout and a 5000 ms connection-request
        // timeout; the direct config sets only the connection-request timeout and leaves the
        // connect timeout at the library default.
        if(useProxy) {
            config = RequestConfig.custom()
                    .setConnectTimeout(5000)
                    .setConnectionRequestTimeout(5000)
                    .setProxy(new HttpHost(proxyHost, proxyPort))
                    .build();

        } else {
            config = RequestConfig.custom()
                    .setConnectionRequestTimeout(5000)
                    .build();
        }

        // Persistent connections are kept at most 5 seconds before they are discarded.
        HttpClientBuilder builder = HttpClientBuilder.create()
                .setDefaultRequestConfig(config)
                .setConnectionTimeToLive(5, TimeUnit.SECONDS);

        // Create HTTPClient with proxy
        if(useProxy) {
            // The proxy client is built with its own route planner; builder is used only for the
            // direct client, where useSystemProperties picks up JVM networking properties.
            DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(new HttpHost(proxyHost, proxyPort));
            httpClient = HttpClients.custom().setDefaultRequestConfig(config).setRoutePlanner(routePlanner).build();
        } else {
            httpClient = builder.useSystemProperties().build();
        }

        context = HttpClientContext.create();
    }

    /**
     * Passes "" as the request body, which execute only puts into its log messages.
     */
    protected String get(String url,String apiVersion, String appId) throws WebServiceException {

        HttpGet httpGet = new HttpGet(url);
        httpGet.setHeaders(buildHeaders(apiVersion, appId));

        return execute(httpGet, "");
    }

    /**
     * The same JSON goes into the entity and into execute, so a failure log can show what was
     * sent.
     */
    protected String put(String url, String json, String apiVersion, String appId) throws WebServiceException {

        HttpPut httpPut = new HttpPut(url);
        httpPut.setHeaders(buildHeaders(apiVersion, appId));
        httpPut.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));

        return execute(httpPut, json);
    }

    protected String post(String url, String json, String apiVersion, String appId) throws WebServiceException {

        HttpPost httpPost = new HttpPost(url);
        httpPost.setHeaders(buildHeaders(apiVersion, appId));
        httpPost.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));

        return execute(httpPost, json);
    }

    protected String delete(String url, String apiVersion, String appId) throws WebServiceException {

        HttpDelete httpDelete = new HttpDelete(url);
        httpDelete.setHeaders(buildHeaders(apiVersion, appId));

        return execute(httpDelete, "");
    }

    /**
     * Any status other than 200 counts as a failure, so 201 or 204 also throw; for 400 and 412 the
     * body is parsed into BadRequestError, and for other codes that field stays null.
     */
    protected String execute(HttpUriRequest httpUriRequest, String requestBody) throws WebServiceException {
        // execute the request

        String response = null;

        try {
            HttpResponse httpResponse = httpClient.execute(httpUriRequest, context);
            int httpStatusCode = httpResponse.getStatusLine().getStatusCode();
            // Cookies are copied after every response, failed ones included, so getCookies
            // reflects the latest exchange.
            CookieStore cookieStore = context.getCookieStore();
            cookies = cookieStore.getCookies();

            // A response with no body, such as 204, reads as empty. The APIs answer in UTF-8.
            BufferedReader in = new BufferedReader(new InputStreamReader(httpResponse.getEntity() == null
                    ? InputStream.nullInputStream() : httpResponse.getEntity().getContent(), StandardCharsets.UTF_8));

            StringBuilder responseBuffer = new StringBuilder();
            String output;

            // readLine drops line breaks, so a multi-line body is joined into one line; for
            // example "{\n}" becomes "{}", which still parses as JSON.
            while ((output = in.readLine()) != null) {
                responseBuffer.append(output);
            }
            in.close();

            if (httpStatusCode != 200) {
                BadRequestError badRequestError = null;

                if (httpStatusCode == 400 || httpStatusCode == 412) {
                    // If this body cannot be parsed, the IOException is handled by the catch below
                    // and the exception thrown there carries no status code.
                    badRequestError = RPJsonUtils.convertToObject(responseBuffer.toString(), BadRequestError.class);
                }

                WebServiceException exception = new WebServiceException();
                exception.setStatusCode(httpStatusCode);
                exception.setBadRequestError(badRequestError);

                LOGGER.error("Call " + httpUriRequest.getURI() + " failed with status of " + httpStatusCode + " and body of " + responseBuffer.toString() + " with requestBody: (if applicable) " + requestBody);

                throw exception;
            }
            
            response = responseBuffer.toString();
            
        } catch (IOException e) {
            LOGGER.error("Failed to make request to " + httpUriRequest.getURI().getPath() + " with requestBody: (if applicable) " + requestBody , e);
            throw new WebServiceException();
        }

		return response;
    }

    public List<Cookie> getCookies() {
        return cookies;
    }

    /**
     * Joins cookies as name=value pairs, each followed by ";"; cookies a=1 and b=2 give
     * "a=1;b=2;". cookies is null until execute has run.
     */
    public String getCookieString() {
        StringBuilder stringBuilder = new StringBuilder();
        for (Cookie cookie: cookies) {
            stringBuilder.append(cookie.getName());
            stringBuilder.append("=");
            stringBuilder.append(cookie.getValue());
            stringBuilder.append(";");
        }

        return stringBuilder.toString();
    }

    /**
     * Returns three headers, or five when appId is non-null; the array is replaced before any slot
     * is filled, so slots 0 to 2 are set in both cases.
     */
    private Header[] buildHeaders(String apiVersion, String appId) {
        Header[] headers = new Header[3];

        // Add Application headers
        if(appId != null) {
            headers = new Header[5];
            headers[3] = new BasicHeader("Application-Id", appId);
            // The value comes from ApplicationPermissionUtils for the same application id.
            headers[4] = new BasicHeader("Application-Secret", ApplicationPermissionUtils.getSecret(appId));
        }
        headers[0] = new BasicHeader("Content-Type", ContentType.APPLICATION_JSON.getMimeType());
        headers[1] = new BasicHeader("Accept", ContentType.APPLICATION_JSON.getMimeType());
        headers[2] = new BasicHeader("Api-Version", apiVersion);

        return headers;
    }
}

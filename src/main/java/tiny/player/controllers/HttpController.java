/*
 * Performs blocking HTTP calls with Apache HttpClient and returns the response body as text. Each
 * doRequest builds a fresh client through retrieveHttpClient and logs the URL and form parameters.
 * It then executes a GET or POST and reads the whole entity through convertStreamToString. Callers
 * such as RequestController run it off the UI thread and receive either a string or an exception.
 */
package tiny.player.controllers;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class HttpController {

    /**
     * Connection timeout in milliseconds (10 seconds), applied to each client as it is built; it
     * limits only establishing the connection, not waiting for response data.
     */
    private int timeout = 10000;
    private static final String TAG = "HttpRequestController";

    public enum Method {
        PUT,POST,DELETE,GET
    }

    private static HttpController instance;

    private HttpController(){}

    public static HttpController getInstance(){
        if (instance==null) {
            instance = new HttpController();
        }
        return instance;
    }

	/**
	 * The method follows from the data: null form data means GET and any form data means POST, so
	 * doRequest(url, null) issues a GET.
	 */
	public String doRequest(String url, UrlEncodedFormEntity data) throws Exception {
        if (data == null) {
            return doRequest(url, data, Method.GET);
        } else {
            return doRequest(url, data, Method.POST);
        }
	}

    public String doRequest(String url, UrlEncodedFormEntity formData, Method method) throws Exception {
        HttpClient httpClient = retrieveHttpClient();
        HttpResponse response = null;
        Log.i(TAG, "URL:  "+ url);
        if (formData != null) {
            // The entity's content is read here only for the log; UrlEncodedFormEntity is backed
            // by a string, so the same content is still sent afterwards.
            Log.i(TAG, "Parameters: "+ convertStreamToString(formData.getContent()));
        }

        switch (method) {
            case POST:
                Log.i(TAG, "POST");
                HttpPost httpPost = new HttpPost(url);
                if (formData != null) {
                    httpPost.setEntity(formData);
                }
                response = httpClient.execute(httpPost);
                break;
            case GET:
                Log.i(TAG, "GET");
                // GET sends no body, so any form data passed in is logged but not attached to the
                // request.
                HttpGet httpGet = new HttpGet(url);
                response = httpClient.execute(httpGet);
                break;
        }
        // The whole body is read into memory as text before anything is logged or returned.
        InputStream in = response.getEntity().getContent();
        String result = convertStreamToString(in);

        Log.i(TAG, "Got response : "+ url);
        Log.i(TAG, "Response : "+ result);

		return result;
	}

    private void printHeaders(Header[] headers) {
        for (Header header : headers) {
            Log.i(TAG, header.getName() +": "+ header.getValue());
        }
    }

    /**
     * Reads line by line with the platform default charset and appends a newline after each line,
     * so "a\r\nb" becomes "a\nb\n". On an IOException the trace is printed and whatever was read
     * so far is returned, and the stream is closed in every case.
     */
    public String convertStreamToString(InputStream is) {
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        StringBuilder response = new StringBuilder();
        String line = null;
        try {
            while ((line = rd.readLine()) != null) {
                response.append(line+"\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally{
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return response.toString();
    }

    /**
     * Builds a new client and connection manager on every call, set to HTTP 1.1, UTF-8 content
     * charset and the connection timeout, with plain and TLS schemes on ports 80 and 443. If
     * building fails, a default client without these settings is returned instead.
     */
    public HttpClient retrieveHttpClient(){
        DefaultHttpClient client;

        try{
            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
            HttpConnectionParams.setConnectionTimeout(params, timeout);

            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

            // ThreadSafeClientConnManager allows the client to be used from several threads at
            // once.
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);

            client = new DefaultHttpClient(ccm, params);

        }catch(Exception e){
            client= new DefaultHttpClient();
        }

        return client;
    }
}

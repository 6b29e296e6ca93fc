/*
 * Sends blocking HTTP GET and POST requests with Apache HttpClient and wraps them in an AsyncTask
 * that hands an HttpResult to a callback on the UI thread. The async helpers all go through
 * queryAsync, whose background step calls query. query builds the request from form parameters, an
 * optional raw body and headers, and runs it with 10-second timeouts and redirects off. It folds
 * network failures and error statuses into HttpResult rather than throwing. reachable checks
 * connectivity separately.
 */
package jp.syronor.billing;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Http通信用ユーティリティクラス
 */
public class HttpUtil {

    private static final String TAG = "HTTPUtil";
    /**
     * byte文字列のエンコードを設定
     */
    public static String Encode = "UTF-8";


    /**
     * result is true only when a status below 400 was read in full, and only then are body and
     * header filled. On a status of 400 or more only statusCode is set. After an exception every
     * field keeps its default, so statusCode is 0.
     */
    public static class HttpResult {
        boolean result = false;
        int statusCode;
        String body;
        HashMap<String, String> header;
    }

    public static abstract class HttpCallback {
        /**
         * @param result
         */
        public abstract void callback(HttpResult result);
    }

    /**
     * GETリクエストを送信します
     *
     * @param activity
     * @param callback
     * @param url
     * @param header
     * @param entity
     */
    public static void getAsync(
            final Activity activity,
            final HttpCallback callback,
            String url,
            HashMap<String,String> header,
            HashMap<String,String> entity
    ) {

        // Passes no raw body, so the entity map becomes the query string.
        queryAsync(activity, callback, url, "GET", header, entity, null);
    }

    /**
     * POSTリクエストを送信します
     *
     * @param activity
     * @param callback
     * @param url
     * @param header
     * @param body body文字列
     */
    public static void postAsync(
            final Activity activity,
            final HttpCallback callback,
            String url,
            HashMap<String,String> header,
            String body
    ) {

        // The form entity is first built from an empty list and then replaced by this body in
        // query.
        queryAsync(activity, callback, url, "POST", header, null, body);
    }

    /**
     * POSTリクエストを送信します
     *
     * @param activity
     * @param callback
     * @param url
     * @param header
     * @param entity entityに含めるリクエストボディ
     */
    public static void postAsync(
            final Activity activity,
            final HttpCallback callback,
            String url,
            HashMap<String,String> header,
            HashMap<String,String> entity
    ) {
        queryAsync(activity, callback, url, "POST", header, entity, null);
    }

    public static HttpResult query(
            String method,
            String url,
            HashMap<String, String> header,
            HashMap<String, String> entity,
            String body
    ) {
        HttpClient httpClient = new DefaultHttpClient();
        HttpParams params = httpClient.getParams();
        // Connection and read timeouts are both 10,000 ms; a timeout surfaces as an IOException
        // and ends as a default HttpResult.
        HttpConnectionParams.setConnectionTimeout(params, 10000);
        HttpConnectionParams.setSoTimeout(params, 10000);
        // With redirects off, a 3xx response counts as success because its code is below 400, and
        // its own body is returned.
        params.setParameter(ClientPNames.HANDLE_REDIRECTS, false); // disable redirects

        //ProxyServerの設定
        if (System.getProperty("http.proxyHost", null) != null &&
                System.getProperty("http.proxyPort", null) != null) {
            // A proxy is used only when both system properties are present.
            int proxyPort = Integer.parseInt(System.getProperty("http.proxyPort"));
            HttpHost proxy = new HttpHost(System.getProperty("http.proxyHost"), proxyPort);
            httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
        }

        // Execute HTTP Request
        HttpResult data = new HttpResult();
        HttpRequestBase request;
        ArrayList<NameValuePair> nvps = new ArrayList<>();
        //encode params
        if (entity != null) {
            for (String key : entity.keySet()) {
                nvps.add(new BasicNameValuePair(key, entity.get(key)));
            }
        }
        // Example: entity {q=a b} gives url?q=a+b, while an empty or null entity still appends a
        // bare '?'. HashMap iteration order decides the parameter order.
        if (method.equals("GET")) {
            String getParam = URLEncodedUtils.format(nvps, Encode);
            request = new HttpGet(url + "?" + getParam);
        } else if (method.equals("POST")) {
            request = new HttpPost(url);
            // A non-null body replaces the form entity, so form parameters and a raw body are
            // never sent together.
            try {
                ((HttpPost) request).setEntity(new UrlEncodedFormEntity(nvps, Encode));

                //postのbodyを設定
                if(body != null){
                    ((HttpPost) request).setEntity(new StringEntity(body,Encode));
                }

            } catch (UnsupportedEncodingException e) {
                //何もしない
            }
        } else {
            // Only GET and POST are handled. This exception is not caught here, so it reaches the
            // caller, or the background thread when run through queryAsync.
            throw new IllegalArgumentException("Not implemented Method");
        }
        //set request header
        if (header != null) {
            for (String key : header.keySet()) {
                request.addHeader(key, header.get(key));
            }
        }
        HttpResponse response;
        try {
            response = httpClient.execute(request);
            /**
             * response status code check.
             */
            data.statusCode = response.getStatusLine().getStatusCode();
            // statusCode が 400以上の場合、処理自体においてエラーが発生している(Internal Server Errorなど)
            if (data.statusCode < 400) {
                // Each readLine drops the line terminator, so a multi-line body comes back as one
                // joined string. The reader decodes with the platform default charset, not Encode.
                InputStream instream = response.getEntity().getContent();
                InputStreamReader is_reader = new InputStreamReader(instream);
                BufferedReader reader = new BufferedReader(is_reader);
                StringBuilder str = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    str.append(line);
                }

                String responseBody = str.toString();
                instream.close();

                Header[] h = response.getAllHeaders();
                data.header = new HashMap<>();

                for (Header head : h) {
                    // A later header with the same name overwrites an earlier one in the map.
                    data.header.put(head.getName(), head.getValue());
                }
                data.body = responseBody;
                data.result = true;
                return data;
            }

        } catch (SSLException e) {
            // Each failure path replaces data with a fresh result, discarding any status code
            // already recorded.
            data = new HttpResult();
        } catch (IOException e) {
            data = new HttpResult();
        } catch (Exception e) {
            data = new HttpResult();
        }
        return data;
    }

    /**
     * @param activity
     * @param callback
     * @param url
     * @param header
     * @param entity
     */
    public static void queryAsync(
            final Activity activity,
            final HttpCallback callback,
            final String url,
            final String method,
            final HashMap<String, String> header,
            final HashMap<String, String> entity,
            final String body
    ) {

        // doInBackground runs query off the main thread, and onPostExecute hands the result to
        // callback on the UI thread. callback is dereferenced without a check, so it must not be
        // null.
        AsyncTask<Void, Void, HttpResult> task = new AsyncTask<Void, Void, HttpResult>() {

            @Override
            protected HttpResult doInBackground(Void... param) {
                return query(method, url, header, entity, body);
            }

            @Override
            protected void onPostExecute(HttpResult result) {
                callback.callback(result);
                super.onPostExecute(result);
            }
        };

        // With an activity, execute is posted to its UI thread, so a request can be started from
        // any thread; without one, execute runs on the calling thread.
        if (activity != null) {
            activity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            task.execute(new Void[]{null});
                        }
                    }
            );
        } else {
            task.execute(new Void[]{null});
        }

    }

    /**
     * ネットワークに繋がっているかを返します
     *
     * @param context
     */
    public static boolean reachable(Context context) {
        // Returns false when there is no active network; otherwise reports whether that network is
        // connected.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm.getActiveNetworkInfo() != null) {
            return cm.getActiveNetworkInfo().isConnected();
        } else {
            return false;
        }
    }
}

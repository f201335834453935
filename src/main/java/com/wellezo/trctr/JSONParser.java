/*
 * Sends one HTTP request built from name-value pairs and parses the whole reply body as a JSON
 * object. The pairs are URL-encoded once into a single query string, which becomes the form body
 * for POST or is appended after '?' for any other method. Any failure, from encoding through
 * connecting, reading or JSON parsing, is printed and turned into a null result, so callers must
 * check for null.
 */
package com.wellezo.trctr;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class JSONParser {

    // sends the pairs as a form body (POST) or as the query (GET); null when there is no answer
    public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params) {
        try {
            StringBuilder query = new StringBuilder();
            for (NameValuePair pair : params) {
                if (query.length() > 0)
                    query.append('&');
                query.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }
            // Only the exact string "POST" sends a body; any other method, lowercase "post"
            // included, carries the pairs in the URL.
            boolean post = method.equals("POST");
            HttpURLConnection conn = (HttpURLConnection) new URL(post ? url : url + "?" + query).openConnection();
            conn.setRequestMethod(method);
            if (post) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(query.toString().getBytes("UTF-8"));
                out.close();
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; )
                body.write(buffer, 0, n);
            in.close();
            conn.disconnect();
            return new JSONObject(body.toString("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}

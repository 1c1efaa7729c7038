/*
 * Calls an HTTP authorization endpoint and reports whether its JSON reply has "status" equal to
 * "success". The token is base64-encoded into the query string, and addParam appends further
 * base64, URL-encoded pairs to params. These pairs persist across calls until clearParams is
 * called. callServer can send a request body, reads the whole reply, and returns false on any
 * network, parsing or non-success result.
 */
package it.melvaria.tachograph.carddownloader;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

class RESTClient {
    private String token;
    /**
     * Each entry starts with "&" so the string can follow the token parameter directly. For
     * example, addParam("id","7") appends "&id=Nw%3D%3D".
     */
    String params = "";

    RESTClient(String token) {
        this.token = token;
    }

    void clearParams() {
        this.params = "";
    }

    /**
     * NO_WRAP keeps the output on one line, so no line breaks get into the URL.
     */
    static String encodeBase64(byte[] content) {
        return Base64.encodeToString(content, Base64.NO_WRAP);
    }

    void addParam(String name, byte[] data) {
        try {
            this.params += "&" + URLEncoder.encode(name,"UTF-8") + "=" + URLEncoder.encode(encodeBase64(data), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    void addParam(String name, String data) {
        // String.getBytes uses the platform default charset, which is UTF-8 on Android.
        this.addParam(name,data.getBytes());
    }

    boolean callServer() {
        return this.callServer("");
    }

    boolean callServer(String payload) {

        BufferedReader in = null;

        try
        {
            URL url = new URL("http://fleet.example/CardDownload/authorizations.php?token=" + encodeBase64(token.getBytes()) + params);
            URLConnection connection = url.openConnection();

            connection.setDoOutput(true);

            // An empty payload sends no request body.
            if (!payload.isEmpty()) {
                OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
                out.write(payload);
                out.flush();
                out.close();
            }

            in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            StringBuilder sb = new StringBuilder();
            String line;

            // readLine strips line breaks, so a JSON reply spread over several lines is joined
            // into one string.
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }

            try {
                JSONObject jo = new JSONObject(sb.toString());
                // JSONObject.get throws JSONException when "status" is absent, and that case
                // returns false.
                if (jo.get("status").equals("success")) {
                    return true;
                } else {
                    return false;
                }
            } catch (JSONException jsone) {
                jsone.printStackTrace();
                return false;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Errors from close are ignored, including the case where in is still null because the
            // connection failed.
            try {
                in.close();
            } catch (Exception ignore) {}
        }

        return false;
    }
}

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
    String params = "";

    RESTClient(String token) {
        this.token = token;
    }

    void clearParams() {
        this.params = "";
    }

    static String encodeBase64(byte[] content) {
        String b64String = Base64.encodeToString(content, Base64.DEFAULT);
        // Drop the trailing newline added by Base64.DEFAULT
        b64String = b64String.substring(0, b64String.length() - 1);
        return b64String;
    }

    void addParam(String name, byte[] data) {
        try {
            this.params += "&" + URLEncoder.encode(name,"UTF-8") + "=" + encodeBase64(data);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    void addParam(String name, String data) {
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

            if (!payload.isEmpty()) {
                OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
                out.write(payload);
                out.flush();
            }

            in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            StringBuilder sb = new StringBuilder();
            String line;

            while ((line = in.readLine()) != null) {
                sb.append("" + line);
            }

            try {
                JSONObject jo = new JSONObject(sb.toString());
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
            e.getMessage();
        }
        finally
        {
            try {
                in.close();
            } catch (Exception ignore) {}
        }

        return false;
    }
}

/*
 * A Cordova plugin that opens CardDownloaderActivity when JavaScript calls the "start" action and
 * later reports that activity's outcome back to JavaScript. start copies each entry of the first
 * argument's JSON object into intent extras, translating keys that name Intent constants into
 * those constants' values by reflection. It stores the callback in a field and leaves it open with
 * a NO_RESULT reply, so that onActivityResult can answer later. onActivityResult maps the
 * activity's integer result code to a JSON string with result, file and message fields.
 */
package it.melvaria.tachograph.carddownloader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class cardDownloader extends CordovaPlugin {

    public static final String TAG = "cardDownloader";
    public static final int REQUEST_START_DOWNLOAD = 1;

    /**
     * Overwritten on every start call, so only the most recent caller receives the activity's
     * result.
     */
    private CallbackContext callbackContext;

    /**
     * Executes the request.
     *
     * @param action          The action to execute.
     * @param args            The exec() arguments.
     * @param callbackContext The callback context used when calling back into JavaScript.
     * @return Always true.
     * @throws JSONException
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if(action.equals("start")){
            this.start(args,callbackContext);
        }
        return true;
    }

    public void start(JSONArray args, CallbackContext callbackContext){

        try {
            // An empty args array makes get(0) throw a JSONException, which the catch below
            // reports through callbackContext.error.
            if(args.get(0) instanceof JSONObject) {
                this.callbackContext = callbackContext; // in modo da avere un riferimento al callback per quando l'activity restituisce il risultato
                // Keep callback
                PluginResult plugin_result = new PluginResult(PluginResult.Status.NO_RESULT);
                // Without keep-callback, Cordova would close the callback here and the later
                // success or error from onActivityResult would be lost.
                plugin_result.setKeepCallback(true);
                callbackContext.sendPluginResult(plugin_result);

                Context context = cordova.getActivity().getApplicationContext();
                Intent intent = new Intent(context, CardDownloaderActivity.class);

                JSONObject extras  = args.getJSONObject(0);
                Iterator<String> keys = extras.keys();
                while( keys.hasNext() ) {
                    String key = keys.next();
                    String value = extras.getString(key);
                    // A key such as "EXTRA_TEXT" becomes the value of Intent.EXTRA_TEXT; any key
                    // that is not a field of Intent is used unchanged.
                    intent.putExtra(parseExtraName(key), value);
                }

                cordova.startActivityForResult(this,intent,REQUEST_START_DOWNLOAD);
            } else {
                callbackContext.error("Incorrect extras, array is not array object!");
            }
        } catch (Exception e) {
            callbackContext.error("Exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // A cancelled activity, or any other request code, falls to the final else branch and is
        // reported through error rather than success.
        if(requestCode == REQUEST_START_DOWNLOAD && resultCode == Activity.RESULT_OK) {
            if(intent != null){
                // codici di risultato restituiti da CardDownloaderActivity
                int result = intent.getIntExtra("result", -1);
                // Codes 10 to 14 and any unknown code are also sent through success, so JavaScript
                // must check the "result" field to detect a failure.
                if(result == 0){
                    String filename = intent.getStringExtra("fileName");
                    String message= "{\"result\":\"ok\",\"file\":\""+filename+"\",\"message\":\"File scaricato\"}";
                    this.callbackContext.success(message);
                }else if(result == 10) {
                    String message="{\"result\":\"ko\",\"file\":\"\",\"message\":\"Errore lettore carte\"}";
                    this.callbackContext.success(message);
                }else if(result == 11) {
                    String message="{\"result\":\"ko\",\"file\":\"\",\"message\":\"Errore carta\"}";
                    this.callbackContext.success(message);
                }else if(result == 12) {
                    String message="{\"result\":\"ko\",\"file\":\"\",\"message\":\"Errore file\"}";
                    this.callbackContext.success(message);
                }else if(result == 13) {
                    String message="{\"result\":\"ko\",\"file\":\"\",\"message\":\"Errore invio\"}";
                    this.callbackContext.success(message);
                }else if(result == 14) {
                    String message="{\"result\":\"ko\",\"file\":\"\",\"message\":\"Download annullato\"}";
                    this.callbackContext.success(message);
                }else{
                    // This branch also covers a reply intent with no "result" extra, which arrives
                    // as the default -1 and produces the message "Errore -1".
                    String message="{\"result\":\"ko\",\"file\":\"\",\"message\":\"Errore "+result+"\"}";
                    this.callbackContext.success(message);
                }
            }else{
                String message="{\"result\":\"ko\",\"file\":\"\",\"message\":\"Errore non specificato\"}";
                this.callbackContext.error(message);
            }
        }else{
            String message="{\"result\":\"ko\",\"file\":\"\",\"message\":\"Errore imprevisto\"}";
            this.callbackContext.error(message);
        }
    }

    /**
     * Only NoSuchFieldException and IllegalAccessException are handled here. Other reflection
     * failures, such as a ClassCastException for a non-String constant, propagate up to the catch
     * in start.
     */
    static String parseExtraName(String extra)
    {
        String value = extra;
        try {
            value = getIntentValueString(value);
            Log.i(TAG, value);
        } catch (NoSuchFieldException e1) {
        } catch (IllegalAccessException e1) {
            e1.printStackTrace();
            return value;
        }

        Log.e(TAG, value);
        return value;
    }

    /**
     * get(null) reads a static field. For an int constant the String cast fails with a
     * ClassCastException.
     */
    static String getIntentValueString(String extra) throws NoSuchFieldException, IllegalAccessException {
        Field declaredField = Intent.class.getDeclaredField(extra);
        declaredField.setAccessible(true);
        return (String) declaredField.get(null);
    }

    /**
     * The int counterpart of getIntentValueString, for Intent constants such as flag values that
     * are stored as int.
     */
    static int getIntentValue(String extra) throws NoSuchFieldException, IllegalAccessException {
        Field declaredField = Intent.class.getDeclaredField(extra);
        declaredField.setAccessible(true);
        return declaredField.getInt(null);
    }
}

/*
 * Sends a tachograph DDD file buffer to a SOAP web service on a background thread and reports the
 * outcome through a registered listener. sendDDD packs its arguments into a SendDDDParams and
 * starts a SendDDDTask. doInBackground builds a SendDDD request from those values, posts it with
 * ksoap2 and wraps the reply in SendDDDResults. onPostExecute then logs success only when the
 * parsed ResultCode is 0. The listener is the only shared state: it is read each time a message is
 * logged, so messages sent before registerListener are lost.
 */
package it.melvaria.tachograph.carddownloader;

import android.os.AsyncTask;
import android.util.Log;

import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

class GoliaWSClient {
    private final String NAMESPACE = "http://ws.example/";
    private final String URL = "http://ws.example/services/Service.svc?wsdl";
    
    /**
     * Used only for the Android Log.i calls in the task's lifecycle callbacks; those lines bypass
     * the listener.
     */
    private String TAG = "GoliaWSTask";
    
    /**
     * Carries the five call arguments into the AsyncTask, whose execute method takes values of a
     * single parameter type.
     */
    private class SendDDDParams {
        String sender;
        String filename;
        Integer companyId;
        String key;
        byte[] content;
        
        SendDDDParams(String sender, String filename, Integer companyId, String key, byte[] content) {
            this.sender = sender;
            this.filename = filename;
            this.companyId = companyId;
            this.key = key;
            this.content = content;
        }
        
        String getSender() {
            return this.sender;
        }
        
        String getFilename() {
            return this.filename;
        }
        
        public Integer getCompanyId() {
            return this.companyId;
        }
        
        public String getKey() {
            return this.key;
        }
        
        byte[] getContent() {
            return this.content;
        }
    }
    
    /**
     * Holds the parsed outcome of one SendDDD call. resultCode starts at -1, so a reply with a
     * missing or non-numeric ResultCode still counts as a failure in onPostExecute.
     */
    private class SendDDDResults {
        Integer resultCode = -1;
        Integer[] errorCodes;
        
        /**
         * A ResultCode of "0" gives 0, which means success. A value such as "x" throws
         * NumberFormatException; the exception is logged and the code stays -1.
         */
        SendDDDResults(SoapObject sendDDDResult) {
            try {
                this.resultCode = Integer.valueOf(((SoapPrimitive) sendDDDResult.getProperty("ResultCode")).toString());
            } catch (Exception e) {
               log(LogViewer.ERROR, e.getMessage(), e); 
            }
        }
        
        Integer getResultCode() {
            return this.resultCode;
        }

        public Integer[] getErrorCodes() {
            return this.errorCodes;
        }
    }
 
    /**
     * Null until registerListener is called; both log helpers check for null, so messages are
     * silently dropped when no listener is set.
     */
    private ProcessEventListener goliaWSClientEventsListener = null;
    
    void registerListener(ProcessEventListener goliaWSClientEventsListener) {
        this.goliaWSClientEventsListener = goliaWSClientEventsListener;
    }

    private void log(byte level, String text) {
        if (this.goliaWSClientEventsListener != null)
            this.goliaWSClientEventsListener.log(level,text);
    }

    private void log(byte level, String text, Throwable throwable) {
        if (this.goliaWSClientEventsListener != null)
            this.goliaWSClientEventsListener.log(level, text, throwable);
    }

    /**
     * Returns at once, and the result is reported only through the listener's log calls.
     * AsyncTask.execute has to be called from the main thread. The int companyId is boxed to an
     * Integer here.
     */
    void sendDDD(String sender, String filename, int companyId, String key, byte[] dddBuffer) {
        SendDDDParams params = new SendDDDParams(sender, filename, companyId, key, dddBuffer);
        new SendDDDTask().execute(params);
    }

    private class SendDDDTask extends AsyncTask<SendDDDParams, Void, SendDDDResults> {
        private final String SOAP_ACTION = "http://ws.example/IMelvaria/SendDDD";
        private final String METHOD_NAME = "SendDDD";
        
        /**
         * Only params[0] is read, so any further params passed to execute are ignored.
         */
        @Override
        protected SendDDDResults doInBackground(SendDDDParams... params) {
            log(LogViewer.INFO, "Sending DDD to server...");
            
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            
            PropertyInfo senderPropertyInfo = new PropertyInfo();
            senderPropertyInfo.setName("Mittente");
            senderPropertyInfo.setValue(params[0].getSender());
            senderPropertyInfo.setType(String.class);
            request.addProperty(senderPropertyInfo);
            
            PropertyInfo filenamePropertyInfo = new PropertyInfo();
            filenamePropertyInfo.setName("NomeFile");
            filenamePropertyInfo.setValue(params[0].getFilename());
            filenamePropertyInfo.setType(String.class);
            request.addProperty(filenamePropertyInfo);
            
            PropertyInfo contentPropertyInfo = new PropertyInfo();
            contentPropertyInfo.setName("Contenuto");
            contentPropertyInfo.setValue(params[0].getContent());
            // The byte[] value is written as base64 by the MarshalBase64 that is registered on the
            // envelope below.
            contentPropertyInfo.setType(List.class);
            request.addProperty(contentPropertyInfo);
            
            PropertyInfo companyIdPropertyInfo = new PropertyInfo();
            companyIdPropertyInfo.setName("Azienda");
            companyIdPropertyInfo.setValue(params[0].getCompanyId());
            companyIdPropertyInfo.setType(Integer.class);
            request.addProperty(companyIdPropertyInfo);
            
            PropertyInfo keyPropertyInfo = new PropertyInfo();
            keyPropertyInfo.setName("Key");
            keyPropertyInfo.setValue(params[0].getKey());
            keyPropertyInfo.setType(String.class);
            request.addProperty(keyPropertyInfo);
            
            // Uses a SOAP 1.1 envelope. Setting dotNet to true makes ksoap2 format the request in
            // the style a .NET service expects.
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            MarshalBase64 marshal = new MarshalBase64();
            marshal.register(envelope);
            envelope.encodingStyle = SoapEnvelope.ENC;
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
        
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
        
            // Any failure is logged and the method falls through to return null: network errors,
            // SOAP faults, or a ClassCastException when the response is not a SoapObject.
            try {
                androidHttpTransport.call(SOAP_ACTION, envelope);
                SoapObject response = (SoapObject) envelope.getResponse();

                return new SendDDDResults(response);
            } catch (Exception e) {
                log(LogViewer.ERROR, e.getMessage(), e);
            }
            
            return null;
        }
        
    
        /**
         * Runs on the UI thread with the value returned by doInBackground; a null value means the
         * call itself failed.
         */
        @Override
        protected void onPostExecute(SendDDDResults results) {
            
            Log.i(TAG, "onPostExecute");
            
            // Integer.equals(0) compares against a boxed 0, so only an exact result code of 0
            // counts as success.
            if (results != null && results.getResultCode().equals(0))
                log(LogViewer.INFO, "DDD sent successfully.");
            else
                log(LogViewer.ERROR, "DDD sending error.");
        }
    
        @Override
        protected void onPreExecute() {
            
            Log.i(TAG, "onPreExecute");
        }
    
        @Override
        protected void onProgressUpdate(Void... values) {
            
            Log.i(TAG, "onProgressUpdate");
        }
    }
}

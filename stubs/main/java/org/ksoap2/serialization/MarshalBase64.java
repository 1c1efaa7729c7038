/*
 * Replacement for the ksoap2 library (not served by any registry here): lets an envelope write
 * byte arrays as base64 text.
 */
package org.ksoap2.serialization;

public class MarshalBase64 {

    public void register(SoapSerializationEnvelope cm) {
        cm.base64 = true;
    }
}

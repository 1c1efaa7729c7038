/*
 * Replacement for the ksoap2 library (not served by any registry here): a SOAP 1.1 envelope.
 */
package org.ksoap2;

public class SoapEnvelope {

    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";

    public String encodingStyle;
    /** The body's content as sent, and as answered. */
    public Object bodyOut;
    public Object bodyIn;

    /** Only VER11 is written. */
    public SoapEnvelope(int version) {
    }
}

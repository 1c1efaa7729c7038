/*
 * Replacement for the ksoap2 library (not served by any registry here): an element of an answer
 * that holds only text.
 */
package org.ksoap2.serialization;

public class SoapPrimitive {

    private final String value;

    public SoapPrimitive(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}

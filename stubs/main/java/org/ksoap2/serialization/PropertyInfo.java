/*
 * Replacement for the ksoap2 library (not served by any registry here): one named property.
 */
package org.ksoap2.serialization;

public class PropertyInfo {

    public String name;
    private Object value;

    public void setName(String name) {
        this.name = name;
    }

    /** The value's class tells how it is written, so the type is not kept. */
    public void setType(Object type) {
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}

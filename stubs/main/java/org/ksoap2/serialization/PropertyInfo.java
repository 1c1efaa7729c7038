/*
 * Replacement for the ksoap2 library (not served by any registry here): one named property.
 */
package org.ksoap2.serialization;

public class PropertyInfo {

    public String name;
    public Object type;
    private Object value;

    public void setName(String name) {
        this.name = name;
    }

    public void setType(Object type) {
        this.type = type;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}

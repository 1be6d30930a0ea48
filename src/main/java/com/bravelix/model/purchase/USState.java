/*
 * US state entry of key and value strings; toString returns value.
 */
package com.bravelix.model.purchase;

public class USState {
    public String key;
    public String value;

    public String toString() {
        return value;
    }
}

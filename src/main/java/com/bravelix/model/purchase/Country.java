/*
 * Country record whose toString returns only its name, so it shows as that text.
 */
package com.bravelix.model.purchase;

public class Country {
    public int id;
    public String name;
    public String iso;
    public String iso3;
    public int countryId;
    public String definition;

    public String toString() {
        return name;
    }
}

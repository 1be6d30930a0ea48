/*
 * Serializable holder for the list of PageAsset entries, one per page.
 */
package com.bravelix.model.reader;

import java.io.Serializable;
import java.util.ArrayList;

public class AssetsDetails implements Serializable {
    private static final long serialVersionUID = 1L;

    public ArrayList<PageAsset> pages;

}

/*
 * Serializable rollover grid of numRows by numCols with its characters; pages and panels each hold
 * one.
 */
package com.bravelix.model.reader;

import java.io.Serializable;
import java.util.ArrayList;

public class RollOver implements Serializable {
    private static final long serialVersionUID = 1L;

    public int numRows;
    public int numCols;
    public ArrayList<CharacterAsset> characters;
}

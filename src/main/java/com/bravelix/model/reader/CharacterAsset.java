/*
 * Serializable character entry with id, name and selectionPts string, held in a RollOver list.
 */
package com.bravelix.model.reader;

import java.io.Serializable;

public class CharacterAsset implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public String name;
    public String selectionPts;
}

/*
 * Serializable panel within a page: position, offset (posX, posY), width, height and its own
 * rollover.
 */
package com.bravelix.model.reader;

import java.io.Serializable;

public class PanelAsset implements Serializable {
    private static final long serialVersionUID = 1L;

    public int position;
    public int posX;
    public int posY;
    public int width;
    public int height;
    public RollOver rollover;
}

/*
 * Serializable page description: position, full width and height, sizes for the cut100 and cut50
 * variants, a rollover grid and its panels.
 */
package com.bravelix.model.reader;

import java.io.Serializable;
import java.util.ArrayList;

public class PageAsset implements Serializable {
    private static final long serialVersionUID = 1L;

    public int position;
    public int width;
    public int height;
    public int cut100Width;
    public int cut100Height;
    public int cut50Width;
    public int cut50Height;
    public RollOver rollover;
    public ArrayList<PanelAsset> panels;
}

/*
 * Describes one map line's style and, optionally, a shield drawn with it, built from flat
 * constructor arguments.
 */
package com.calvalio.CTPM.model.cpp.riding;

public class PolylineViewModel {
    public int color;
    public String shape;
    public int outlineColor;
    public int zIndex;
    public float width;
    public float alpha;
    public float borderWidth;
    public ShieldViewModel shield;

    public PolylineViewModel(int color, String shape, int outlineColor, int zIndex, float width, float alpha, float borderWidth, int fillColor, int strokeColor, int textColor, int borderColor, String text, String imageName, String darkImageName, String label, float scale) {
        this.color = color;
        this.shape = shape;
        this.outlineColor = outlineColor;
        this.zIndex = zIndex;
        this.width = width;
        this.alpha = alpha;
        this.borderWidth = borderWidth;
        // A value of -1 marks an absent color, and a shield is built when any of the four colors
        // differs from -1. If all four are -1, shield stays null and the text, image names, label
        // and scale are ignored.
        if(fillColor != -1 || strokeColor != -1 || textColor != -1 || borderColor != -1) {
            this.shield = new ShieldViewModel(fillColor, strokeColor, textColor, borderColor, text, imageName, darkImageName, label, scale);
        }
    }
}

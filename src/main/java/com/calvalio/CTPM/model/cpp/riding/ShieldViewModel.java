/*
 * Holds a shield's colors, text, image names, label and scale. It uses value equality over all
 * nine fields, so identical shields compare and hash alike.
 */
package com.calvalio.CTPM.model.cpp.riding;

public class ShieldViewModel {
    public int fillColor;
    public int strokeColor;
    public int textColor;
    public int borderColor;
    public String text;
    public String imageName;
    public String darkImageName;
    public String label;
    public float scale;

    public ShieldViewModel(int fillColor, int strokeColor, int textColor, int borderColor, String text, String imageName, String darkImageName, String label, float scale) {
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
        this.textColor = textColor;
        this.borderColor = borderColor;
        this.text = text;
        this.imageName = imageName;
        this.darkImageName = darkImageName;
        this.label = label;
        this.scale = scale;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ShieldViewModel that = (ShieldViewModel) o;

        if (fillColor != that.fillColor) return false;
        if (strokeColor != that.strokeColor) return false;
        if (textColor != that.textColor) return false;
        if (borderColor != that.borderColor) return false;
        // Float.compare is used instead of ==, so NaN equals NaN while 0.0f and -0.0f are unequal.
        if (Float.compare(that.scale, scale) != 0) return false;
        // Strings are compared null-safely: two nulls match, while null and non-null do not.
        if (text != null ? !text.equals(that.text) : that.text != null) return false;
        if (imageName != null ? !imageName.equals(that.imageName) : that.imageName != null) return false;
        if (darkImageName != null ? !darkImageName.equals(that.darkImageName) : that.darkImageName != null)
            return false;
        return label != null ? label.equals(that.label) : that.label == null;

    }

    @Override
    public int hashCode() {
        // Folds in every field that equals uses, multiplying by 31 at each step.
        int result = fillColor;
        result = 31 * result + strokeColor;
        result = 31 * result + textColor;
        result = 31 * result + borderColor;
        result = 31 * result + (text != null ? text.hashCode() : 0);
        result = 31 * result + (imageName != null ? imageName.hashCode() : 0);
        result = 31 * result + (darkImageName != null ? darkImageName.hashCode() : 0);
        result = 31 * result + (label != null ? label.hashCode() : 0);
        // The != test treats -0.0f as equal to +0.0f, so both add 0. They still differ under
        // equals, which is allowed because unequal objects may share a hash. Any other scale, NaN
        // included, adds its bit pattern.
        result = 31 * result + (scale != +0.0f ? Float.floatToIntBits(scale) : 0);
        return result;
    }
}

// Stand-in for com.sromku.simple.fb.utils.PictureAttributes (Simple Facebook library, not served here).
package com.sromku.simple.fb.utils;

/** Size and shape of the requested profile picture. */
public class PictureAttributes extends Attributes {

    public enum PictureType {
        SQUARE("square");

        private final String value;

        PictureType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    PictureAttributes() {
    }

    public void setHeight(int pixels) {
        attributes.put("height", String.valueOf(pixels));
    }

    public void setWidth(int pixels) {
        attributes.put("width", String.valueOf(pixels));
    }

    public void setType(PictureType type) {
        attributes.put("type", type.getValue());
    }
}

/*
 * Defines the banner sizes on offer as shared constants, in dp and ordered from narrowest to
 * widest. Size is an unchecked, immutable width and height pair, so a zero or negative value is
 * kept as given.
 */
package com.talrito.adpopsdk.adborder;

public class TalritoBorderConfig {

    public static final Size BANNER_320x50 = new Size(320, 50);
    public static final Size BANNER_360x50 = new Size(360, 50);
    public static final Size BANNER_375x50 = new Size(375, 50);
    public static final Size BANNER_468x60 = new Size(468, 60);
    public static final Size BANNER_728x90 = new Size(728, 90);
    public static final Size BANNER_768x90 = new Size(768, 90);
    public static final Size BANNER_800x90 = new Size(800, 90);

    //banner size in dp
    public static class Size {
        /**
         * Both fields are final with no setters, so one Size can be shared safely as a constant by
         * every border.
         */
        private final int width;
        private final int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}

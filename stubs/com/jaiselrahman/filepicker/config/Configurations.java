// Stand-in for the file picker library's settings (the library is not served by any registry
// here): the Builder setters that FileMgr calls; FilePickerActivity reads the suffixes and the
// zero-size switch.
package com.jaiselrahman.filepicker.config;

import java.io.Serializable;

public class Configurations implements Serializable {
    /**
     * The stub picker reads only suffixes and skipZeroSizeFiles; these flags are stored and
     * ignored, whereas the library's picker uses them to choose what to list and offer.
     */
    private boolean showImages, showVideos, showFiles, imageCapture, videoCapture;
    private boolean checkPermission, singleClickSelection, skipZeroSizeFiles;
    private String[] suffixes = new String[0];

    public String[] getSuffixes() {
        return suffixes;
    }

    public boolean isSkipZeroSizeFiles() {
        return skipZeroSizeFiles;
    }

    public static class Builder {
        private final Configurations configs = new Configurations();

        public Builder setShowImages(boolean show) {
            configs.showImages = show;
            return this;
        }

        public Builder setShowVideos(boolean show) {
            configs.showVideos = show;
            return this;
        }

        public Builder setShowFiles(boolean show) {
            configs.showFiles = show;
            return this;
        }

        public Builder enableImageCapture(boolean enable) {
            configs.imageCapture = enable;
            return this;
        }

        public Builder enableVideoCapture(boolean enable) {
            configs.videoCapture = enable;
            return this;
        }

        public Builder setCheckPermission(boolean check) {
            configs.checkPermission = check;
            return this;
        }

        public Builder setSingleClickSelection(boolean single) {
            configs.singleClickSelection = single;
            return this;
        }

        public Builder setSkipZeroSizeFiles(boolean skip) {
            configs.skipZeroSizeFiles = skip;
            return this;
        }

        public Builder setSuffixes(String... suffixes) {
            configs.suffixes = suffixes;
            return this;
        }

        public Configurations build() {
            return configs;
        }
    }
}

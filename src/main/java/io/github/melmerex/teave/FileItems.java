/*
 * Immutable holder for what FileChooser lists per entry: display name, size in bytes, preformatted
 * date text, path, drawable name and MIME type.
 */
package io.github.melmerex.teave;

/**
 * Holds the entries FileChooser lists.
 */
public class FileItems {

    /**
     * One listed file. icon names the drawable shown for it; date and mimeType are null for the
     * leading "Open File Explorer" entry.
     */
    public static class FileItem {
        private final String name;
        /**
         * Boxed, so it may be null. FileAdapter unboxes it only for items that have a date.
         */
        private final Long size;
        private final String date;
        private final String path;
        /**
         * A drawable resource name, not an id, which FileAdapter resolves at bind time.
         */
        private final String icon;
        private final String mimeType;

        public FileItem(String name, Long size, String date, String path, String icon, String mimeType) {
            this.name = name;
            this.size = size;
            this.date = date;
            this.path = path;
            this.icon = icon;
            this.mimeType = mimeType;
        }

        public String getName() {
            return name;
        }

        public Long getSize() {
            return size;
        }

        public String getDate() {
            return date;
        }

        public String getPath() {
            return path;
        }

        public String getIcon() {
            return icon;
        }

        public String getMimeType() {
            return mimeType;
        }
    }
}

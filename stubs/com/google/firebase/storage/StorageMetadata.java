/* Stand-in for Firebase Storage (not served in this registry): metadata given with an upload.
 * The code never reads metadata back, so the stand-in does not store it. */
package com.google.firebase.storage;

public class StorageMetadata {

    final String contentType;

    StorageMetadata(String contentType) {
        this.contentType = contentType;
    }

    public static class Builder {
        private String contentType;

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public StorageMetadata build() {
            return new StorageMetadata(contentType);
        }
    }
}

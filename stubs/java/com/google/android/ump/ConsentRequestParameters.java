// Stand-in for Google UMP's ConsentRequestParameters (consent services are not rebuilt here): no parameters are used.
package com.google.android.ump;

public class ConsentRequestParameters {
    public static class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}

// Stand-in for Google Mobile Ads, which the registries here do not serve: an ad request with no targeting.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

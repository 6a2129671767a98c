// Stand-in for the Places API's Places entry point: the API to build a GoogleApiClient with and
// the GeoDataApi stand-in.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;

/**
 * Entry point to the Places stand-in.
 */
public final class Places {

    public static final Api GEO_DATA_API = new Api();

    public static final GeoDataApi GeoDataApi = new GeoDataApi();

    private Places() {
    }
}

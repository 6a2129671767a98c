// Stand-in for Google Play services' Api: names one API a GoogleApiClient is built with (here only
// Places.GEO_DATA_API).
package com.google.android.gms.common.api;

/**
 * An API handed to {@link GoogleApiClient.Builder#addApi(Api)}.
 */
public final class Api {
}

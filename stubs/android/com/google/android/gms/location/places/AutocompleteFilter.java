// Stand-in for the Places API's AutocompleteFilter: a filter on suggestion types, which the
// Places stand-in ignores.
package com.google.android.gms.location.places;

/**
 * A filter on autocomplete results; ignored by the stand-in.
 */
public final class AutocompleteFilter {
}

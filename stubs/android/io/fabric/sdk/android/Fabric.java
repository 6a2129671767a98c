// Stand-in for the Fabric SDK's Fabric: with() records the kits it is given and does nothing else.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Records the kits of the last {@link #with(Context, Kit...)} call.
 */
public class Fabric {

    private static List<Kit> kits = Collections.emptyList();

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        Fabric.kits = Arrays.asList(kits);
        return new Fabric();
    }

    public static List<Kit> getKits() {
        return kits;
    }
}

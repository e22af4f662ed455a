// Stand-in for the IronSource mediation SDK, which no registry here serves: never loads an ad.
package com.ironsource.mediationsdk.integration;

import android.app.Activity;

public class IntegrationHelper {

    private IntegrationHelper() {
    }

    /** Nothing to check: no ad network is integrated. */
    public static void validateIntegration(Activity activity) {
    }
}

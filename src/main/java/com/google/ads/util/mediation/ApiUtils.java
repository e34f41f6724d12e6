/*
 * Gives every caller the one SAPIService created when the class loads.
 */
package com.google.ads.util.mediation;

public class ApiUtils {

    private static final SAPIService service = new SAPIService();

    public static SAPIService getSAPIService() {
        return service;
    }
}

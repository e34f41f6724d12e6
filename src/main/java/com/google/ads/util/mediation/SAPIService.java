package com.google.ads.util.mediation;

/**
 * The service refreshApiService fetches once an error was seen.
 */
public class SAPIService {
}

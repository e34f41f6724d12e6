// Stand-in for the ironSource SDK's error (not rebuilt).
package com.ironsource.mediationsdk.logger;

public class IronSourceError {
}

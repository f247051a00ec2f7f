/*
 * Stand-in for the ad network's placement types (see AdHelper): where a banner would go.
 */
package com.evdenix.lagublackpinkoffline;

public final class AdTypes {

    public enum Placement {
        CONTENT
    }
}

/*
 * Holds the mod identifier and a logger named after it; the class cannot be instantiated.
 */
package net.beldavel.eldentrace;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EldenTrace {
    public static final String MOD_ID = "eldentrace";

    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    private EldenTrace() {}
}

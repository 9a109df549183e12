/*
 * Fabric entry point that logs one info line when the mod initializes; MOD_ID also names the
 * shared logger.
 */
package net.jalvoto.animatedtext;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AnimatedText implements ModInitializer {
    public static final String MOD_ID = "animated-text";
    public static final Logger LOG = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        LOG.info("[Animated Text] Initialized");
    }
}

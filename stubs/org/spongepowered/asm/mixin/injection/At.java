// Stand-in for Mixin's @At (stubs/): where an injection goes; MixinWeaver knows "HEAD" only.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface At {
    String value();
}

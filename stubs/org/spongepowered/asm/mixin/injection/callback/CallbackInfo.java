// Stand-in for Mixin's CallbackInfo (stubs/): handed to a handler of a void target method.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfo {
    private boolean cancelled;

    /** The target's name and whether it may be cancelled are taken as Mixin takes them; cancel() trusts the caller. */
    public CallbackInfo(String name, boolean cancellable) {
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Never throws, unlike Mixin's, which throws when not cancellable.
     */
    public void cancel() {
        cancelled = true;
    }
}

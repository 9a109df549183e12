/*
 * Intercepts the three wrapLines overloads of class_5225 at their start and, when the input
 * contains an animation tag, replaces vanilla wrapping with lines built by AnimatedTextWrapUtil.
 * Each hook returns early on null input, on a held runtime guard, or when no tag is found, and
 * vanilla wrapping then runs. Otherwise it takes the guard, wraps, and releases it in a finally
 * block, so wrap or width calls made during wrapping skip these hooks. A null result from the
 * utility also leaves vanilla wrapping to run.
 */
package net.jalvoto.animatedtext.mixin;

import java.util.List;
import java.util.function.BiConsumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2583;
import net.minecraft.class_5225;
import net.minecraft.class_5348;
import net.jalvoto.animatedtext.runtime.AnimatedTextRuntime;
import net.jalvoto.animatedtext.util.AnimatedTextWrapUtil;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Wrap support for animated tags.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_5225.class)
public abstract class TextHandlerMixin {

    @Inject(method = "wrapLines(Lnet/minecraft/text/StringVisitable;ILnet/minecraft/text/Style;)Ljava/util/List;",
        at = @At("HEAD"), cancellable = true)
    private void animatedtext$wrapVisList(class_5348 visitable, int width, class_2583 baseStyle,
                                          CallbackInfoReturnable<List<class_5348>> cir) {
        if (visitable == null) return;
        // A held guard means this call comes from inside animated wrapping or drawing, so vanilla
        // wrapping must run here to avoid re-entering this hook.
        if (AnimatedTextRuntime.isGuarded()) return;

        if (!AnimatedTextWrapUtil.hasAnyToken(visitable)) return;

        // The value returned by beginGuard goes back to endGuard in the finally block, so the
        // guard is released even if wrapping throws.
        boolean prev = AnimatedTextRuntime.beginGuard();
        try {
            var animatedLines = AnimatedTextWrapUtil
                    .wrapAnimatedUsingHandler((class_5225) (Object) this, visitable, width, baseStyle);
            // On a null result no return value is set, the call is not cancelled, and vanilla
            // wrapping proceeds.
            if (animatedLines != null) {
                cir.setReturnValue(animatedLines);
            }
        } finally {
            AnimatedTextRuntime.endGuard(prev);
        }
    }

    @Inject(method = "wrapLines(Lnet/minecraft/text/StringVisitable;ILnet/minecraft/text/Style;Lnet/minecraft/text/StringVisitable;)Ljava/util/List;",
        at = @At("HEAD"), cancellable = true)
    private void animatedtext$wrapVisPrefix(class_5348 visitable, int width, class_2583 baseStyle,
                                           class_5348 wrappedLinePrefix,
                                           CallbackInfoReturnable<List<class_5348>> cir) {
        if (visitable == null) return;
        if (AnimatedTextRuntime.isGuarded()) return;

        if (!AnimatedTextWrapUtil.hasAnyToken(visitable)) return;

        boolean prev = AnimatedTextRuntime.beginGuard();
        try {
            var animatedLines = AnimatedTextWrapUtil
                    .wrapAnimatedUsingHandler((class_5225) (Object) this, visitable, width, baseStyle);
            if (animatedLines != null) {
                // Wrapping is done without the prefix, which is then added to the resulting lines
                // by a separate utility call.
                cir.setReturnValue(AnimatedTextWrapUtil.applyWrappedLinePrefix(animatedLines, wrappedLinePrefix));
            }
        } finally {
            AnimatedTextRuntime.endGuard(prev);
        }
    }

    @Inject(method = "wrapLines(Lnet/minecraft/text/StringVisitable;ILnet/minecraft/text/Style;Ljava/util/function/BiConsumer;)V",
        at = @At("HEAD"), cancellable = true)
    private void animatedtext$wrapVisConsumer(class_5348 visitable, int width, class_2583 baseStyle,
                                        BiConsumer<class_5348, Boolean> lineConsumer,
                                        CallbackInfo ci) {
        if (visitable == null) return;
        if (AnimatedTextRuntime.isGuarded()) return;

        if (!AnimatedTextWrapUtil.hasAnyToken(visitable)) return;

        boolean prev = AnimatedTextRuntime.beginGuard();
        try {
            var animatedLines = AnimatedTextWrapUtil
                    .wrapAnimatedUsingHandler((class_5225) (Object) this, visitable, width, baseStyle);
            if (animatedLines != null) {
                for (int i = 0; i < animatedLines.size(); i++) {
                    // The Boolean marks continuation lines: false for the first and true for each
                    // later one, e.g. three lines give false, true, true.
                    lineConsumer.accept(animatedLines.get(i), i > 0);
                }
                // Cancel only after every line has reached the consumer, so vanilla wrapping does
                // not emit the lines a second time.
                ci.cancel();
            }
        } finally {
            AnimatedTextRuntime.endGuard(prev);
        }
    }
}

/*
 * Replaces class_327's draw and getWidth overloads at their start for text containing animation
 * tags, sending drawing to AnimatedTextDrawer and measuring to AnimatedTextMeasure. Each hook
 * returns early on null or empty input, on untagged text, or while the runtime guard is held, so
 * renderer calls made from inside the drawer or measurer run vanilla code. Otherwise it takes the
 * guard, does the work, passes the value from beginGuard back to endGuard, and sets the return
 * value, which cancels the vanilla method. The ordered-text draw splits its input into style runs
 * and draws untagged runs through the public draw(Text) overload.
 */
package net.jalvoto.animatedtext.mixin;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_327;
import net.minecraft.class_3545;
import net.minecraft.class_4597;
import net.minecraft.class_5223;
import net.minecraft.class_5224;
import net.minecraft.class_5348;
import net.minecraft.class_5481;
import net.jalvoto.animatedtext.api.AnimatedTextMeasure;
import net.jalvoto.animatedtext.api.AnimatedTextTokens;
import net.jalvoto.animatedtext.render.AnimatedTextDrawer;
import net.jalvoto.animatedtext.runtime.AnimatedTextRuntime;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_327.class)
public abstract class TextRendererMixin {

    // ---------- draw(String ...) ----------
    @Inject(
            method = "draw(Ljava/lang/String;FFIZLorg/joml/Matrix4f;Lnet/minecraft/client/render/VertexConsumerProvider;Lnet/minecraft/client/font/TextRenderer$TextLayerType;II)I",
            at = @At("HEAD"),
            cancellable = true
    )
    private void animatedtext$drawString(String raw, float x, float y, int color, boolean shadow,
                                         Matrix4f matrix, class_4597 vertices,
                                         class_327.class_6415 layer, int backgroundColor, int light,
                                         CallbackInfoReturnable<Integer> cir) {
        if (raw == null || raw.isEmpty()) return;
        if (!AnimatedTextTokens.shouldAnimate(raw)) return;
        if (AnimatedTextRuntime.isGuarded()) return;

        boolean prev = AnimatedTextRuntime.beginGuard();
        // The drawer returns the x position where its text ended, and that position becomes this
        // draw call's result.
        int endX = AnimatedTextDrawer.drawAnimated((class_327) (Object) this, matrix, vertices, layer, light,
                raw, x, y, color, shadow, 0);
        AnimatedTextRuntime.endGuard(prev);

        // Setting a return value cancels the vanilla draw, so the tagged string is not drawn a
        // second time.
        cir.setReturnValue(endX);
    }

    // ---------- draw(OrderedText ...) ----------
    @Inject(
            method = "draw(Lnet/minecraft/text/OrderedText;FFIZLorg/joml/Matrix4f;Lnet/minecraft/client/render/VertexConsumerProvider;Lnet/minecraft/client/font/TextRenderer$TextLayerType;II)I",
            at = @At("HEAD"),
            cancellable = true
    )
    private void animatedtext$drawOrdered(class_5481 ordered, float x, float y, int color, boolean shadow,
                                        Matrix4f matrix, class_4597 vertices,
                                        class_327.class_6415 layer, int backgroundColor, int light,
                                        CallbackInfoReturnable<Integer> cir) {
        if (ordered == null) return;
        if (AnimatedTextRuntime.isGuarded()) return;

        // Collect style runs (so we can call the public draw(Text)) and detect if any are animated.
        List<class_3545<class_2583, StringBuilder>> runs = new ArrayList<>();
        // Consecutive code points with an equal style merge into one run, and a style change
        // starts a new run; e.g. red "ab" followed by blue "c" gives two runs.
        ordered.accept((index, style, cp) -> {
            if (runs.isEmpty() || !runs.get(runs.size() - 1).method_15442().equals(style)) {
                runs.add(new class_3545<>(style, new StringBuilder()));
            }
            runs.get(runs.size() - 1).method_15441().appendCodePoint(cp);
            return true;
        });

        // Only skip if there are no animated runs.
        boolean anyAnimated = false;
        for (class_3545<class_2583, StringBuilder> r : runs) {
            // Tags are searched within each run separately, so a run is animated only when its own
            // text contains a complete known tag.
            if (AnimatedTextTokens.shouldAnimate(r.method_15441().toString())) { anyAnimated = true; break; }
        }
        // When no run is tagged, the hook returns before taking the guard and the whole line is
        // left to vanilla drawing.
        if (!anyAnimated) return;

        boolean prev = AnimatedTextRuntime.beginGuard();
        try {
            // cx carries the pen position across runs, so each run starts where the previous one
            // ended.
            float cx = x;
            for (class_3545<class_2583, StringBuilder> r : runs) {
                class_2583 runStyle = r.method_15442();
                String runText = r.method_15441().toString();

                if (!AnimatedTextTokens.shouldAnimate(runText)) {
                    // Styled (but non-animated) draw goes to the public API so vanilla handles shadows/colours.
                    class_2561 t = class_2561.method_43470(runText).method_10862(runStyle);
                    // This call goes through method_30882 while the guard is held, so the
                    // draw(Text) hook returns early and vanilla code draws the run with its style.
                    cx = ((class_327)(Object)this)
                            .method_30882(t, cx, y, color, shadow, matrix, vertices, layer, /*background*/0, light);
                    continue;
                }

                // When the run's style supplies a colour through method_10973, its method_27716
                // value replaces the caller's colour as the animation base; otherwise the caller's
                // colour is used.
                int base = color;
                if (runStyle.method_10973() != null) {
                    base = runStyle.method_10973().method_27716();
                }

                cx = AnimatedTextDrawer.drawAnimated((class_327)(Object)this, matrix, vertices, layer, light,
                        runText, cx, y, base, shadow, 0);
            }
            // The final pen position is truncated to an int for the return value, e.g. 41.7
            // becomes 41.
            cir.setReturnValue((int) cx);
        } finally {
            AnimatedTextRuntime.endGuard(prev);
        }
    }

    // ---------- draw(Text ...) ----------
    @Inject(
            method = "draw(Lnet/minecraft/text/Text;FFIZLorg/joml/Matrix4f;Lnet/minecraft/client/render/VertexConsumerProvider;Lnet/minecraft/client/font/TextRenderer$TextLayerType;II)I",
            at = @At("HEAD"),
            cancellable = true
    )
    private void animatedtext$drawText(class_2561 text, float x, float y, int color, boolean shadow,
                                       Matrix4f matrix, class_4597 vertices,
                                       class_327.class_6415 layer, int backgroundColor, int light,
                                       CallbackInfoReturnable<Integer> cir) {
        if (text == null) return;
        if (AnimatedTextRuntime.isGuarded()) return;

        // Only the flattened string and the caller's colour reach the drawer; any styles carried
        // by the text are not inspected here.
        String raw = text.getString();
        if (raw.isEmpty()) return;
        if (!AnimatedTextTokens.shouldAnimate(raw)) return;

        boolean prev = AnimatedTextRuntime.beginGuard();
        int endX = AnimatedTextDrawer.drawAnimated((class_327) (Object) this, matrix, vertices, layer, light,
                raw, x, y, color, shadow, 0);
        AnimatedTextRuntime.endGuard(prev);

        cir.setReturnValue(endX);
    }
    
    // ---------- getWidth(String) ----------
    @Inject(method = "getWidth(Ljava/lang/String;)I", at = @At("HEAD"), cancellable = true)
    private void animatedtext$getWidthString(String raw, CallbackInfoReturnable<Integer> cir) {
        if (raw == null || raw.isEmpty()) return;
        if (!AnimatedTextTokens.shouldAnimate(raw)) return;
        if (AnimatedTextRuntime.isGuarded()) return;

        boolean prev = AnimatedTextRuntime.beginGuard();
        // The width comes from the tag-stripped string and is widened for scramble or randomcase
        // tags, so the layout does not shift as characters change.
        int w = AnimatedTextMeasure.measureForWidth((class_327)(Object)this, raw);
        AnimatedTextRuntime.endGuard(prev);

        cir.setReturnValue(w);
    }

    // ---------- getWidth(OrderedText) ----------
    @Inject(method = "getWidth(Lnet/minecraft/text/OrderedText;)I", at = @At("HEAD"), cancellable = true)
    private void animatedtext$getWidthOrdered(class_5481 ordered, CallbackInfoReturnable<Integer> cir) {
        if (ordered == null) return;
        if (AnimatedTextRuntime.isGuarded()) return;

        // Unlike the ordered draw, this joins all runs into one string, so a tag whose characters
        // carry different styles is still found.
        String raw = collectString(ordered);
        if (raw.isEmpty()) return;
        if (!AnimatedTextTokens.shouldAnimate(raw)) return;

        boolean prev = AnimatedTextRuntime.beginGuard();
        int w = AnimatedTextMeasure.measureForWidth((class_327)(Object)this, raw);
        AnimatedTextRuntime.endGuard(prev);

        cir.setReturnValue(w);
    }

    // ---------- getWidth(StringVisitable) ----------
    @Inject(method = "getWidth(Lnet/minecraft/text/StringVisitable;)I", at = @At("HEAD"), cancellable = true)
    private void animatedtext$getWidthVisitable(class_5348 visitable, CallbackInfoReturnable<Integer> cir) {
        if (visitable == null) return;
        if (AnimatedTextRuntime.isGuarded()) return;

        String raw = collectString(visitable);
        if (raw.isEmpty()) return;
        if (!AnimatedTextTokens.shouldAnimate(raw)) return;

        boolean prev = AnimatedTextRuntime.beginGuard();
        int w = AnimatedTextMeasure.measureForWidth((class_327)(Object)this, raw);
        AnimatedTextRuntime.endGuard(prev);

        cir.setReturnValue(w);
    }

    // helper
    private static String collectString(class_5481 ordered) {
        StringBuilder sb = new StringBuilder();
        // The visitor keeps only code points and returns true each time, so the visit continues to
        // the end of the text.
        ordered.accept(new class_5224() {
            @Override
            public boolean accept(int index, class_2583 style, int codePoint) {
                sb.appendCodePoint(codePoint);
                return true;
            }
        });
        return sb.toString();
    }

    private static String collectString(class_5348 visitable) {
        StringBuilder sb = new StringBuilder();
        // Visits with class_2583.field_24360 as the base style; styles are dropped and only code
        // points are appended, in order.
        class_5223.method_27476(visitable, class_2583.field_24360, (index, style, cp) -> {
            sb.appendCodePoint(cp);
            return true;
        });
        return sb.toString();
    }
}

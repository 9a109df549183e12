package net.jalvoto.animatedtext.render;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_156;
import net.minecraft.class_327;
import net.minecraft.class_4597;
import net.jalvoto.animatedtext.api.TokenStyleUtil;

import org.joml.Matrix4f;

/***
 * AnimatedTextDrawer — draws animated text by rendering each
 * codepoint as its own 1-char glyph call, so styles can vary per letter.
 *
 * Animations:
 * typeDelay/typeCps/typeOnce : typewriter reveal (per-codepoint index)
 * scrOn/scrOff/scrRate + scrSet : scramble (timed on/off masking of visible codepoints)
 * baseRgb : base text color when no gradient/rainbow
 * gradient : color gradient across span
 * rainbow/rainbowSpeed : rainbow color animation
 * wiggle/wiggleAmp : vertical wiggle
 * bounceAmp/bounceSpeed : vertical bounce
 * waveAmp/waveSpeed : horizontal wave (x offset)
 * shakeAmp : horizontal shake (x jitter)
 * pulseSpeed : color pulse
 * glitchIntensity : glitch tint + jitter
 * randomcaseRate : random upper/lowercase flip rate
 */
@Environment(EnvType.CLIENT)
public final class AnimatedTextDrawer {
	private AnimatedTextDrawer() {
	}

	private static final class TypewriterState {
		long startMs;
		boolean done;

		TypewriterState(long start) {
			this.startMs = start;
		}
	}

	// LRU helper
	private static final class LruMap<K,V> extends LinkedHashMap<K,V> {
		private final int cap;
		/**
		 * Access-ordered LinkedHashMap: reads refresh an entry, and the least recently used one is
		 * dropped once size passes cap.
		 */
		LruMap(int c){ super(256, 0.75f, true); cap=c; }
		@Override
		protected boolean removeEldestEntry(Map.Entry<K,V> e){ return size() > cap; }
	}

	/**
	 * Bounded to 1024 keys so distinct raw strings cannot grow the map without limit.
	 */
	private static final Map<String, TypewriterState> TYPEWRITER = new LruMap<>(1024);
	private static final Map<String, Long> SCRAMBLE = new LruMap<>(1024); // span start ms

	public static int drawAnimated(
			class_327 tr,
			Matrix4f matrix,
			class_4597 vertices,
			class_327.class_6415 layer,
			int light,
			String raw,
			float x,
			float y,
			int fallbackColor,
			boolean shadow,
			int backgroundColor
	) {
		if (raw == null || raw.isEmpty()) return 0;
		List<TokenStyleUtil.Span> spans = TokenStyleUtil.parseSpans(raw);
		long nowMs = class_156.method_658();
		int totalWidth = 0;
		float cursor = x;
		int globalIndex = 0;

		for (int spanIdx = 0; spanIdx < spans.size(); spanIdx++) {
			TokenStyleUtil.Span span = spans.get(spanIdx);
			String text = span.text();
			if (text.isEmpty()) continue;

			// Decode codepoints so surrogate pairs are drawn as one glyph
			int[] cps = text.codePoints().toArray();

			// Determine typewriter visible count
			int visible = cps.length;
			if (span.typeCps() != null) {
				// The state key includes the whole raw string and span index, so identical text
				// drawn in two places shares one timer.
				String key = "TW|" + raw + "|" + spanIdx;
				TypewriterState st = TYPEWRITER.get(key);
				if (st == null) {
					st = new TypewriterState(nowMs);
					TYPEWRITER.put(key, st);
				}
				// once rule
				if (Boolean.TRUE.equals(span.typeOnce()) && st.done) {
					visible = cps.length;
				} else {
					float delay = span.typeDelay() == null ? 0f : span.typeDelay().floatValue();
					// The rate floor of 0.01 keeps a zero or negative rate from freezing the
					// reveal at 0 forever.
					float cpsRate = Math.max(0.01f, span.typeCps().floatValue());
					float t = (nowMs - st.startMs) / 1000f - delay;
					// Visible count grows with elapsed time after the delay; e.g. delay 0.5 s,
					// rate 20 cps, 0.75 s elapsed gives floor(0.25*20) = 5 codepoints.
					visible = t <= 0f ? 0 : Math.min(cps.length, (int)Math.floor(t * cpsRate));
					// Once the reveal completes with typeOnce set, later frames skip the timing
					// and show everything even if the elapsed time is reset.
					if (visible >= cps.length && Boolean.TRUE.equals(span.typeOnce())) st.done = true;
				}
			}

			// Scramble timing (timed on/off window). Affects all visible cps while on.
			boolean scrambleNow = false;
			long scrFrame = 0;
			if (span.scrRate() != null) {
				String key = "SC|" + raw + "|" + spanIdx;
				Long scrStart = SCRAMBLE.get(key);
				if (scrStart == null) {
					scrStart = nowMs;
					SCRAMBLE.put(key, scrStart);
				}
				float on = span.scrOn() == null ? 0.9f : Math.max(0f, span.scrOn().floatValue());
				float off = span.scrOff() == null ? 0.7f : Math.max(0f, span.scrOff().floatValue());
				float rate = Math.max(0.1f, span.scrRate().floatValue());
				float elapsed = (nowMs - scrStart) / 1000f;
				// The 0.001 floor avoids a modulo by zero when both on and off are 0.
				float cycle = Math.max(0.001f, on + off);
				// Scramble is on for the first 'on' seconds of each cycle; with defaults 0.9 on
				// and 0.7 off, elapsed 2.0 s gives phase 0.4, so it is on.
				float phase = elapsed % cycle;
				scrambleNow = phase < on;
				// scrFrame changes rate times per second, which picks a new substitute character
				// at each step.
				scrFrame = (long)Math.floor(elapsed * rate);
			}

			// Only the first 'visible' codepoints are drawn and measured, so the returned end x
			// grows as text is revealed.
			for (int i = 0; i < cps.length && i < visible; i++) {
				int cp = cps[i];
				float dx = 0f;
				float dy = 0f;

				if (Boolean.TRUE.equals(span.wiggle()) && span.wiggleAmp() != null) {
					dy += TokenStyleUtil.wiggleYOffsetPx(nowMs, globalIndex, span.wiggleAmp());
				}
				if (span.bounceAmp() != null && span.bounceSpeed() != null) {
					dy += TokenStyleUtil.bounceYOffsetPx(nowMs, globalIndex, span.bounceAmp(), span.bounceSpeed());
				}
				if (span.waveAmp() != null && span.waveSpeed() != null) {
					dx += TokenStyleUtil.waveXOffsetPx(nowMs, globalIndex, span.waveAmp(), span.waveSpeed());
				}
				if (span.shakeAmp() != null) {
					dx += TokenStyleUtil.shakeXOffsetPx(nowMs, globalIndex, span.shakeAmp());
				}
				boolean glitchNow = span.glitchIntensity() != null && TokenStyleUtil.glitchActive(nowMs, globalIndex, span.glitchIntensity());
				if (glitchNow) {
					dx += TokenStyleUtil.glitchJitterX(nowMs, globalIndex, span.glitchIntensity());
					dy += TokenStyleUtil.glitchJitterY(nowMs, globalIndex, span.glitchIntensity());
				}

				int color = span.baseRgb() != null ? span.baseRgb().intValue() : fallbackColor;
				// Apply gradient first (base), then rainbow (if set) overrides gradient hue
				if (span.gradient() != null) {
					// Gradient position is per-span index i, while rainbow and the motion effects
					// use globalIndex across spans.
					color = TokenStyleUtil.gradientRgb(i, cps.length, span.gradient());
				}
				if (Boolean.TRUE.equals(span.rainbow())) {
					float spd = span.rainbowSpeed() == null ? 0.18f : span.rainbowSpeed().floatValue();
					color = TokenStyleUtil.rainbowRgb(nowMs, globalIndex, spd);
				}
				// Pulse and glitch tint run after gradient or rainbow, so they modify whichever
				// color those chose.
				if (span.pulseSpeed() != null) {
					color = TokenStyleUtil.pulseRgb(nowMs, color, span.pulseSpeed());
				}
				if (span.glitchIntensity() != null) {
					color = TokenStyleUtil.glitchTintRgb(nowMs, globalIndex, color, span.glitchIntensity());
				}

				String drawChar = new String(Character.toChars(cp));
				// Scramble current cp if active
				if (scrambleNow && span.scrRate() != null) {
					drawChar = scrambledChar(cp, scrFrame, i, span.scrSet());
				}
				// Randomcase: pseudo-random letter case, of the scrambled substitute when there is one
				int drawCp = drawChar.codePointAt(0);
				if (span.randomcaseRate() != null && isAsciiLetter(drawCp)) {
					// The time is folded modulo 1,000,000 ms before scaling to keep the float
					// product precise; the step repeats every 1000 s.
					long step = (long)Math.floor((nowMs % 1_000_000L) / 1000f * Math.max(0.1f, span.randomcaseRate().floatValue()));
					// The low bit of the hash chooses the case, so each letter flips independently
					// at each step.
					boolean upper = (fastHash(i * 734287 + (int)step * 9719) & 1) == 0;
					int cased = upper ? Character.toUpperCase(drawCp) : Character.toLowerCase(drawCp);
					drawChar = new String(Character.toChars(cased));
				}

				// Advance by the width of the real glyph, not the substituted one
				int w = tr.method_1727(new String(Character.toChars(cp)));
				tr.method_27521(drawChar, cursor + dx, y + dy, color, shadow, matrix, vertices, layer, backgroundColor, light);
				totalWidth += w;
				cursor += w;
				globalIndex++;
			}
		}

		return (int) (x + totalWidth);
	}

	private static boolean isAsciiLetter(int cp) {
		return (cp >= 'a' && cp <= 'z') || (cp >= 'A' && cp <= 'Z');
	}

	private static String scrambledChar(int realCp, long frame, int index, String set) {
		String alpha = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
		String digits = "0123456789";
		String ascii = "!\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~";
		// Any set other than "alpha" or "digits", including null, falls back to printable ASCII.
		String pool = "alpha".equals(set) ? alpha : ("digits".equals(set) ? digits : ascii);
		int h = fastHash(index * 374761 + (int)frame * 668265 + realCp * 127);
		// floorMod keeps the index non-negative for negative hash values.
		int pos = Math.floorMod(h, pool.length());
		return String.valueOf(pool.charAt(pos));
	}

	// Fast integer hash (xor-shift/multiply mix)
	private static int fastHash(int x) {
		x ^= (x >>> 16);
		x *= 0x7feb352d;
		x ^= (x >>> 15);
		x *= 0x846ca68b;
		x ^= (x >>> 16);
		return x;
	}

	private static float clamp01(float v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }
	private static float frac(float v) { float r = v % 1f; return r < 0 ? r + 1f : r; }
}

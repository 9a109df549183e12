package net.jalvoto.animatedtext.util;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2477;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_327;
import net.minecraft.class_5223;
import net.minecraft.class_5225;
import net.minecraft.class_5348;
import net.minecraft.class_5481;

@Environment(EnvType.CLIENT)
public final class AnimatedTextWrapUtil {
	private AnimatedTextWrapUtil() {
	}

	/** Returns true if any styled run of the text includes one of our animated tokens. */
	public static boolean hasAnyToken(class_5348 vis) {
		for (StyledSeg s : collectStyled(vis))
			if (containsToken(s.literal)) return true;
		return false;
	}

	/** Prepend 'prefix' to all wrapped lines except the first (no gap). */
	public static List<class_5348> applyWrappedLinePrefix(List<class_5348> lines, class_5348 prefix) {
		// Returns the input list itself when there is nothing to prefix.
		if (lines == null || lines.isEmpty() || prefix == null) return lines;
		List<class_5348> out = new ArrayList<>(lines.size());
		out.add(lines.get(0));
		for (int i = 1; i < lines.size(); i++)
			out.add(class_5348.method_29433(prefix, lines.get(i)));
		return out;
	}

	/** Vanilla wrap on a flattened, visible-only string; re-slice raw to keep styles. */
	public static List<class_5348> wrapAnimatedUsingHandler(
			class_5225 handler, class_5348 source, int maxWidth, class_2583 baseStyle
	) {
		// 1) Collect raw-with-style pieces and split into segments (normal vs token)
		List<StyledSeg> styledSegs = collectStyled(source);
		// Null means the caller should use its normal wrapping; empty input is treated like text
		// without tokens.
		if (styledSegs.isEmpty()) return null; // nothing to do

		List<Seg> segs = new ArrayList<>();
		for (StyledSeg ss : styledSegs) splitByTokens(ss, segs);
		// Text that mentions a tag name but lacks a well-formed known open/close pair still
		// returns null here.
		if (!containsToken(segs)) return null; // no tokens → don’t hijack

		// 2) Build visible-only string (for vanilla wrap)
		StringBuilder visible = new StringBuilder();
		for (Seg s : segs) s.appendVisibleTo(visible);

		// 3) Let vanilla wrap the visible text
		List<class_5348> vanilla = handler.method_27498(visible.toString(), maxWidth, baseStyle);

		// 4) Re-slice RAW segments per line using cumulative visible lengths
		List<class_5348> out = new ArrayList<>();
		String vis = visible.toString();
		int visCursor = 0, visChar = 0;
		for (class_5348 lineVis : vanilla) {
			// figure visible length of this line (count codepoints)
			String line = collect(lineVis);
			// Lines are mapped back by codepoint count, in order; the space or newline that the
			// wrap dropped where it broke a line is skipped first.
			while (visChar < vis.length() && !vis.startsWith(line, visChar) && Character.isWhitespace(vis.charAt(visChar))) {
				visChar++;
				visCursor++;
			}
			int take = codepointLen(line);
			List<class_5348> parts = new ArrayList<>();
			sliceInto(segs, visCursor, visCursor + take, parts);
			out.add(concat(parts));
			visCursor += take;
			visChar += line.length();
		}
		return out;
	}

	/** Raw-string convenience wrapper. */
	public static List<class_5481> wrapAnimated(class_327 tr, String raw, int maxWidth) {
		List<class_5348> vis = wrapAnimatedUsingHandler(
				tr.method_27527(),
				class_2561.method_30163(raw),
				maxWidth,
				class_2583.field_24360
		);
		if (vis == null) return null;
		return class_2477.method_10517().method_30933(vis);
	}

	/* ================== internals ================== */

	private static class_5348 concat(List<class_5348> parts) {
		// An empty line maps to the empty text value instead of null.
		if (parts.isEmpty()) return class_5348.field_25310;
		class_5348 cur = parts.get(0);
		for (int i = 1; i < parts.size(); i++)
			cur = class_5348.method_29433(cur, parts.get(i));
		return cur;
	}

	// Gather all runs with their effective styles (keeps click/hover data)
	private static List<StyledSeg> collectStyled(class_5348 vis) {
		List<StyledSeg> out = new ArrayList<>();
		StringBuilder sb = new StringBuilder();
		class_2583[] cur = {null};

		class_5223.method_27476(vis, class_2583.field_24360, (i, style, cp) -> {
			if (cur[0] == null) cur[0] = style;
			// A new run starts whenever the style changes; runs with the same style are merged
			// even if they came from separate parts.
			if (!style.equals(cur[0])) {
				if (sb.length() > 0) {
					out.add(new StyledSeg(sb.toString(), cur[0]));
					sb.setLength(0);
				}
				cur[0] = style;
			}
			sb.appendCodePoint(cp);
			return true;
		});
		if (sb.length() > 0)
			out.add(new StyledSeg(sb.toString(), cur[0] == null ? class_2583.field_24360 : cur[0]));
		return out;
	}

	// Split a styled literal into normal chunks and whole token blocks
	private static void splitByTokens(StyledSeg ss, List<Seg> out) {
		String s = ss.literal;
		int i = 0, search = 0, n = s.length();
		while (search < n) {
			int lt = s.indexOf('<', search);
			if (lt < 0) break;
			int gt = s.indexOf('>', lt + 1);
			if (gt < 0) break;
			// Closing tags are skipped here and only consumed as part of their matching open
			// token.
			if (lt + 1 < n && s.charAt(lt + 1) == '/') {
				search = lt + 1;
				continue;
			} // closing tag

			String tagBody = s.substring(lt + 1, gt);
			int colon = tagBody.indexOf(':');
			// The name before any ':' argument is compared lower-cased, so tag case does not
			// matter here.
			String name = (colon >= 0 ? tagBody.substring(0, colon) : tagBody).trim().toLowerCase();
			if (!isKnown(name)) {
				search = lt + 1;
				continue;
			} // not ours, skip

			// token — find its close
			String closeTag = "</" + name + ">";
			// The first matching close after the opener is taken, so nested tokens of the same
			// name close early.
			int closePos = s.indexOf(closeTag, gt + 1);
			if (closePos < 0) {
				search = lt + 1;
				continue;
			} // malformed, skip

			// normal prefix
			if (i < lt) out.add(new NormalSeg(ss.style, s.substring(i, lt)));

			// token block
			String open = s.substring(lt, gt + 1);
			String inner = s.substring(gt + 1, closePos);
			String close = s.substring(closePos, closePos + closeTag.length());
			out.add(new TokenSeg(ss.style, open, inner, close));
			i = closePos + closeTag.length();
			search = i;
		}
		if (i < n) out.add(new NormalSeg(ss.style, s.substring(i)));
	}

	private static boolean isKnown(String n) {
		return n.equals("scramble") || n.equals("typewriter") || n.equals("rainbow")
				|| n.equals("wiggle") || n.equals("gradient") || n.equals("pulse")
				|| n.equals("shake") || n.equals("color") || n.equals("bounce")
				|| n.equals("wave") || n.equals("glitch") || n.equals("randomcase")
				|| n.equals("clear") || n.equals("reset");
	}

	private static boolean containsToken(String s) {
		return s.indexOf('<') >= 0 && (s.contains("<scramble") || s.contains("<typewriter") || s.contains("<rainbow")
				|| s.contains("<wiggle") || s.contains("<gradient") || s.contains("<pulse")
				|| s.contains("<shake") || s.contains("<color") || s.contains("<bounce")
				|| s.contains("<wave") || s.contains("<glitch") || s.contains("<randomcase"));
	}

	private static boolean containsToken(List<Seg> segs) {
		for (Seg s : segs) if (s instanceof TokenSeg) return true;
		return false;
	}

	/* ===== styled literal piece ===== */
	private static final class StyledSeg {
		final String literal;
		final class_2583 style;

		StyledSeg(String l, class_2583 s) {
			literal = l;
			style = s;
		}
	}

	/* ===== split segments ===== */
	private interface Seg {
		int visibleLen();

		void appendVisibleTo(StringBuilder dst); // append visible codepoints (tags excluded)

		void appendSliceTo(List<class_5348> dst, int vStart, int vEnd); // emit slice as styled text
	}

	private static final class NormalSeg implements Seg {
		final class_2583 style;
		final String raw;          // styled literal (no tokens)
		final int[] bounds;        // boundaries at each cp

		NormalSeg(class_2583 style, String raw) {
			this.style = style;
			this.raw = raw;
			this.bounds = buildBounds(raw);
		}

		@Override
		public int visibleLen() {
			return bounds.length - 1;
		}

		@Override
		public void appendVisibleTo(StringBuilder dst) {
			dst.append(raw);
		}

		@Override
		public void appendSliceTo(List<class_5348> dst, int vStart, int vEnd) {
			// bounds maps codepoint indexes to char offsets, so surrogate pairs are never split.
			int rs = bounds[vStart], re = bounds[vEnd];
			if (rs < re) dst.add(class_5348.method_29431(raw.substring(rs, re), style));
		}
	}

	private static final class TokenSeg implements Seg {
		final class_2583 style;
		final String open, inner, close;
		final int[] bounds;

		TokenSeg(class_2583 style, String open, String inner, String close) {
			this.style = style;
			this.open = open;
			this.inner = inner;
			this.close = close;
			this.bounds = buildBounds(inner);
		}

		@Override
		public int visibleLen() {
			return bounds.length - 1;
		}

		@Override
		public void appendVisibleTo(StringBuilder dst) {
			// append inner text codepoint by codepoint
			for (int i = 0; i < bounds.length - 1; i++) {
				int rs = bounds[i], re = bounds[i + 1];
				dst.append(inner, rs, re);
			}
		}

		@Override
		public void appendSliceTo(List<class_5348> dst, int vStart, int vEnd) {
			int rs = bounds[vStart], re = bounds[vEnd];
			if (rs < re) {
				// Each slice gets its own open and close tags, so a token split across lines keeps
				// its effect on both.
				String raw = open + inner.substring(rs, re) + close;
				dst.add(class_5348.method_29431(raw, style));
			}
		}
	}

	private static void sliceInto(List<Seg> segs, int visStart, int visEnd, List<class_5348> out) {
		int pos = 0;
		for (Seg s : segs) {
			int len = s.visibleLen();
			// Converts the line's global visible range into offsets local to this segment;
			// segments wholly outside give end <= start and are skipped.
			int start = Math.max(0, visStart - pos);
			int end = Math.min(len, visEnd - pos);
			if (end > start) s.appendSliceTo(out, start, end);
			pos += len;
			// Stop once this line's end is covered; later segments belong to later lines.
			if (pos >= visEnd) break;
		}
	}

	/* ===== utils ===== */
	private static int[] buildBounds(String s) {
		int n = codepointLen(s);
		// The array holds n+1 offsets; e.g. "a😀" gives {0, 1, 3}.
		int[] b = new int[n + 1];
		b[0] = 0;
		int idx = 1, i = 0;
		while (i < s.length()) {
			int cp = s.codePointAt(i);
			i += Character.charCount(cp);
			b[idx++] = i;
		}
		return b;
	}

	private static int codepointLen(String s) {
		int n = 0, i = 0;
		while (i < s.length()) {
			i += Character.charCount(s.codePointAt(i));
			n++;
		}
		return n;
	}

	private static String collect(class_5348 vis) {
		StringBuilder sb = new StringBuilder();
		class_5223.method_27476(vis, class_2583.field_24360, (i, st, cp) -> {
			sb.appendCodePoint(cp);
			return true;
		});
		return sb.toString();
	}
}

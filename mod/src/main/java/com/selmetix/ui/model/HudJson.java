/*
 * Pulls HUD layout fields out of JSON text by searching for quoted keys rather than building a
 * tree, and fills a HudLayout with defaults for anything missing or unreadable. parse reads the
 * layout keys, then cuts out the elements array and walks its objects by brace matching, reading
 * each element's keys from that element's own substring. Each value helper finds its key through
 * colonAfterKey, which takes the first quoted key followed by a colon anywhere in the given text.
 * A layout-level lookup on the whole text can therefore match the same key inside an element when
 * the layout itself lacks it.
 */
package com.selmetix.ui.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Minimal parser for HUD layout JSON (subset of JSON). */
@Environment(EnvType.CLIENT)
public final class HudJson {
	private HudJson() {}

	public static HudLayout parse(String json) {
		HudLayout layout = new HudLayout();
		// Null or blank input returns a layout holding only the field defaults.
		if (json == null || json.isBlank()) return layout;
		layout.id = or(str(json, "id"), "main");
		layout.title = or(str(json, "title"), "");
		layout.background = or(str(json, "background"), or(str(json, "bg"), ""));
		layout.bgType = or(str(json, "bg_type"), "");
		layout.bgVideo = or(str(json, "bg_video"), "");
		// Values below 1 fall back to 10 rather than 1, and values above 30 become 30: 0 gives 10,
		// 45 gives 30.
		layout.bgFps = (int) Math.round(num(json, "bg_fps", 10));
		if (layout.bgFps < 1) layout.bgFps = 10;
		if (layout.bgFps > 30) layout.bgFps = 30;
		for (String f : strArr(json, "bg_frames")) {
			if (f != null && !f.isBlank()) {
				layout.bgFrames.add(f.trim());
			}
		}
		// With no explicit bg_type, any frame or a non-blank bg_video makes it video, otherwise
		// image.
		if (layout.bgType.isBlank()) {
			layout.bgType = (!layout.bgFrames.isEmpty() || (layout.bgVideo != null && !layout.bgVideo.isBlank()))
					? "video" : "image";
		}
		double aspect = num(json, "aspect", 16.0 / 9.0);
		// An aspect outside 0.3 to 4.5 reverts to 16/9: 5 becomes about 1.778.
		if (aspect < 0.3 || aspect > 4.5) aspect = 16.0 / 9.0;
		layout.aspect = aspect;

		String elementsArr = extractArray(json, "elements");
		if (elementsArr == null) return layout;
		int i = 0;
		// Each pass finds the next '{', takes everything up to its matching '}' as one element,
		// then resumes after it. An object nested inside an element stays in that element's
		// substring instead of becoming an element of its own.
		while (i < elementsArr.length()) {
			int start = elementsArr.indexOf('{', i);
			if (start < 0) break;
			int end = matchBrace(elementsArr, start);
			if (end < 0) break;
			String element = elementsArr.substring(start, end + 1);
			HudLayout.HudElement e = new HudLayout.HudElement();
			// A missing id becomes "el" plus the current count, so a third element without one is
			// "el2"; field later defaults to this id.
			e.id = or(str(element, "id"), "el" + layout.elements.size());
			e.type = or(str(element, "type"), "button").toLowerCase(Locale.ROOT);
			e.x = num(element, "x", 0);
			e.y = num(element, "y", 0);
			e.w = num(element, "w", 0.1);
			e.h = num(element, "h", 0.05);
			e.image = or(str(element, "image"), or(str(element, "image_url"), ""));
			e.text = or(str(element, "text"), "");
			e.color = or(str(element, "color"), "#FFFFFF");
			e.scale = (float) num(element, "scale", 1);
			e.placeholder = or(str(element, "placeholder"), "");
			e.field = or(str(element, "field"), e.id);
			// Boolean.TRUE.equals turns a missing or unreadable flag (null) into false.
			e.password = Boolean.TRUE.equals(bool(element, "password"));
			e.close = Boolean.TRUE.equals(bool(element, "close"));
			for (String cmd : strArr(element, "commands")) {
				if (!cmd.isBlank()) {
					e.commands.add(cmd.trim());
				}
			}
			layout.elements.add(e);
			i = end + 1;
		}
		return layout;
	}

	private static String or(String a, String b) {
		// A blank string counts as missing, so "" in the JSON also takes the default.
		return a == null || a.isBlank() ? b : a;
	}

	private static String str(String obj, String key) {
		int colon = colonAfterKey(obj, "\"" + key + "\"");
		if (colon < 0) return null;
		int i = colon + 1;
		while (i < obj.length() && Character.isWhitespace(obj.charAt(i))) i++;
		if (i >= obj.length()) return null;
		// Only quoted values are read; a number or other bare value returns null so the caller
		// uses its default. An unterminated string runs to the end of the text.
		if (obj.charAt(i) == '"') {
			i++;
			StringBuilder sb = new StringBuilder();
			while (i < obj.length()) {
				char ch = obj.charAt(i);
				if (ch == '\\' && i + 1 < obj.length()) {
					i = escape(obj, i, sb);
					continue;
				}
				if (ch == '"') break;
				sb.append(ch);
				i++;
			}
			return sb.toString();
		}
		return null;
	}

	private static double num(String obj, String key, double def) {
		int colon = colonAfterKey(obj, "\"" + key + "\"");
		if (colon < 0) return def;
		int i = colon + 1;
		while (i < obj.length() && Character.isWhitespace(obj.charAt(i))) i++;
		int j = i;
		while (j < obj.length() && "0123456789.+-eE".indexOf(obj.charAt(j)) >= 0) j++;
		try {
			return Double.parseDouble(obj.substring(i, j));
		} catch (Exception e) {
			return def;
		}
	}

	private static Boolean bool(String obj, String key) {
		int colon = colonAfterKey(obj, "\"" + key + "\"");
		if (colon < 0) return null;
		// Only the start of the remaining text is checked. A quoted "true" begins with a quote and
		// yields null.
		String rest = obj.substring(colon + 1).trim().toLowerCase(Locale.ROOT);
		if (rest.startsWith("true")) return true;
		if (rest.startsWith("false")) return false;
		return null;
	}

	private static List<String> strArr(String obj, String key) {
		List<String> out = new ArrayList<>();
		String arr = extractArray(obj, key);
		if (arr == null) return out;
		int i = 0;
		while (i < arr.length()) {
			// Each quoted run is taken in order; unquoted items between strings are skipped.
			int q = arr.indexOf('"', i);
			if (q < 0) break;
			i = q + 1;
			StringBuilder sb = new StringBuilder();
			while (i < arr.length()) {
				char ch = arr.charAt(i);
				if (ch == '\\' && i + 1 < arr.length()) {
					i = escape(arr, i, sb);
					continue;
				}
				if (ch == '"') break;
				sb.append(ch);
				i++;
			}
			out.add(sb.toString());
			i = i + 1;
		}
		return out;
	}

	private static String extractArray(String obj, String key) {
		int k = colonAfterKey(obj, "\"" + key + "\"");
		if (k < 0) return null;
		// Returns the text between the first '[' at or after the colon and its matching ']',
		// without the brackets, or null if they never balance.
		int start = obj.indexOf('[', k);
		if (start < 0) return null;
		int depth = 0;
		for (int i = start; i < obj.length(); i++) {
			char c = obj.charAt(i);
			if (c == '[') depth++;
			else if (c == ']') {
				depth--;
				if (depth == 0) {
					return obj.substring(start + 1, i);
				}
			}
		}
		return null;
	}

	/**
	 * Index of the colon after the quoted key k in obj, or -1; a value of the same text is skipped:
	 * "type":"image" holds "image" as a value.
	 */
	private static int colonAfterKey(String obj, String k) {
		// Restarting the search at idx + 1 passes over occurrences used as values, which have no
		// colon after them.
		for (int idx = obj.indexOf(k); idx >= 0; idx = obj.indexOf(k, idx + 1)) {
			int j = idx + k.length();
			while (j < obj.length() && Character.isWhitespace(obj.charAt(j))) j++;
			if (j < obj.length() && obj.charAt(j) == ':') return j;
		}
		return -1;
	}

	/** Appends the escape sequence at s[i] (a backslash) to sb and returns the index after it. */
	private static int escape(String s, int i, StringBuilder sb) {
		char c = s.charAt(i + 1);
		if (c == 'u' && i + 6 <= s.length() && s.substring(i + 2, i + 6).matches("[0-9a-fA-F]{4}")) {
			sb.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
			return i + 6;
		}
		int k = "btnfr".indexOf(c);
		sb.append(k < 0 ? c : "\b\t\n\f\r".charAt(k));
		return i + 2;
	}

	private static int matchBrace(String s, int start) {
		// Returns the index of the brace closing the one at start, or -1 if the braces never
		// balance.
		int depth = 0;
		for (int i = start; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '{') depth++;
			else if (c == '}') {
				depth--;
				if (depth == 0) return i;
			}
		}
		return -1;
	}
}

// Part of the stand-in for the publisher's web service, ad server and file host (see StubServer):
// a tiny JSON reader for the catalogue and writer for the answers, so the server needs no library.
// Reading gives LinkedHashMap, ArrayList, String, Long, Double, Boolean or null; "//" line
// comments are skipped (the catalogue starts with one).
package com.melvarex.stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class StubJson {
	private final String s;
	private int i;

	private StubJson(String s) {
		this.s = s;
	}

	static Object parse(String text) {
		StubJson p = new StubJson(text);
		Object v = p.value();
		p.skip();
		if (p.i != p.s.length()) throw p.error("trailing text");
		return v;
	}

	private RuntimeException error(String what) {
		return new IllegalArgumentException("catalogue JSON: " + what + " at offset " + i);
	}

	private void skip() {
		while (i < s.length()) {
			char c = s.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '/' && s.startsWith("//", i)) {
				while (i < s.length() && s.charAt(i) != '\n') i++;
			} else {
				break;
			}
		}
	}

	private Object value() {
		skip();
		if (i >= s.length()) throw error("unexpected end");
		char c = s.charAt(i);
		if (c == '{') {
			i++;
			Map<String, Object> m = new LinkedHashMap<>();
			skip();
			if (s.charAt(i) == '}') { i++; return m; }
			while (true) {
				skip();
				String key = string();
				skip();
				expect(':');
				m.put(key, value());
				skip();
				if (s.charAt(i) == ',') { i++; continue; }
				expect('}');
				return m;
			}
		}
		if (c == '[') {
			i++;
			List<Object> l = new ArrayList<>();
			skip();
			if (s.charAt(i) == ']') { i++; return l; }
			while (true) {
				l.add(value());
				skip();
				if (s.charAt(i) == ',') { i++; continue; }
				expect(']');
				return l;
			}
		}
		if (c == '"') return string();
		if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
		if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
		if (s.startsWith("null", i)) { i += 4; return null; }
		int start = i;
		while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
		String num = s.substring(start, i);
		if (num.isEmpty()) throw error("unexpected '" + c + "'");
		if (num.matches("-?\\d+")) return Long.valueOf(num);
		return Double.valueOf(num);
	}

	private void expect(char c) {
		if (i >= s.length() || s.charAt(i) != c) throw error("expected '" + c + "'");
		i++;
	}

	private String string() {
		expect('"');
		StringBuilder b = new StringBuilder();
		while (true) {
			if (i >= s.length()) throw error("unterminated string");
			char c = s.charAt(i++);
			if (c == '"') return b.toString();
			if (c != '\\') { b.append(c); continue; }
			char e = s.charAt(i++);
			switch (e) {
				case 'n': b.append('\n'); break;
				case 't': b.append('\t'); break;
				case 'r': b.append('\r'); break;
				case 'b': b.append('\b'); break;
				case 'f': b.append('\f'); break;
				case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
				default: b.append(e);
			}
		}
	}

	/** Writes maps, lists, strings, numbers and booleans. Line terminators are always escaped,
	 * because the client joins the body's lines with no separator. */
	static String write(Object v) {
		StringBuilder b = new StringBuilder();
		write(b, v);
		return b.toString();
	}

	private static void write(StringBuilder b, Object v) {
		if (v instanceof Map) {
			b.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				if (!first) b.append(',');
				first = false;
				writeString(b, String.valueOf(e.getKey()));
				b.append(':');
				write(b, e.getValue());
			}
			b.append('}');
		} else if (v instanceof List) {
			b.append('[');
			boolean first = true;
			for (Object o : (List<?>) v) {
				if (!first) b.append(',');
				first = false;
				write(b, o);
			}
			b.append(']');
		} else if (v instanceof Number || v instanceof Boolean) {
			b.append(v);
		} else if (v == null) {
			throw new IllegalArgumentException("the client must never get a JSON null");
		} else {
			writeString(b, v.toString());
		}
	}

	private static void writeString(StringBuilder b, String str) {
		b.append('"');
		for (int k = 0; k < str.length(); k++) {
			char c = str.charAt(k);
			if (c == '"' || c == '\\') {
				b.append('\\').append(c);
			} else if (c < 0x20 || c == 0x85 || c == 0x2028 || c == 0x2029) {
				b.append(String.format("\\u%04x", (int) c));
			} else {
				b.append(c);
			}
		}
		b.append('"');
	}
}

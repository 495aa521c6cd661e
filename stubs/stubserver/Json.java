// Part of the reader service stand-in (see ReaderServer): a small JSON reader and writer, so the
// server needs nothing beyond the JDK. Objects are LinkedHashMaps, arrays ArrayLists, numbers
// Longs or Doubles.
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads JSON by recursive descent, moving one cursor through the text, and rejects text left after
 * the value; writes by walking maps, lists and strings. Unlike strict JSON, an unknown escape
 * keeps its letter, and a number is any run of sign, digit, dot and exponent characters: Long when
 * it is only an optional minus and digits, otherwise Double. Other values are written through
 * their toString.
 */
public class Json {

	private final String s;
	private int i;

	private Json(String s) {
		this.s = s;
	}

	public static Object parse(String text) {
		Json p = new Json(text);
		Object value = p.value();
		p.space();
		if (p.i != p.s.length())
			throw p.error("trailing text");
		return value;
	}

	private IllegalArgumentException error(String what) {
		return new IllegalArgumentException(what + " at " + i);
	}

	private void space() {
		while (i < s.length() && Character.isWhitespace(s.charAt(i)))
			i++;
	}

	private boolean take(char c) {
		space();
		if (i < s.length() && s.charAt(i) == c) {
			i++;
			return true;
		}
		return false;
	}

	private Object value() {
		space();
		if (i >= s.length())
			throw error("no value");
		char c = s.charAt(i);
		if (c == '{') {
			i++;
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			if (!take('}')) {
				do {
					space();
					String key = string();
					if (!take(':'))
						throw error("':' expected");
					map.put(key, value());
				} while (take(','));
				if (!take('}'))
					throw error("'}' expected");
			}
			return map;
		}
		if (c == '[') {
			i++;
			List<Object> list = new ArrayList<Object>();
			if (!take(']')) {
				do {
					list.add(value());
				} while (take(','));
				if (!take(']'))
					throw error("']' expected");
			}
			return list;
		}
		if (c == '"')
			return string();
		for (String word : new String[] { "true", "false", "null" }) {
			if (s.startsWith(word, i)) {
				i += word.length();
				return word.equals("null") ? null : Boolean.valueOf(word);
			}
		}
		int start = i;
		while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0)
			i++;
		String number = s.substring(start, i);
		if (number.isEmpty())
			throw error("unexpected '" + c + "'");
		return (number.matches("-?\\d+")) ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
	}

	private String string() {
		if (i >= s.length() || s.charAt(i) != '"')
			throw error("string expected");
		StringBuilder b = new StringBuilder();
		i++;
		while (true) {
			if (i >= s.length())
				throw error("unterminated string");
			char c = s.charAt(i++);
			if (c == '"')
				return b.toString();
			if (c == '\\') {
				char e = s.charAt(i++);
				switch (e) {
				case 'n':
					b.append('\n');
					break;
				case 't':
					b.append('\t');
					break;
				case 'r':
					b.append('\r');
					break;
				case 'b':
					b.append('\b');
					break;
				case 'f':
					b.append('\f');
					break;
				case 'u':
					b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
					i += 4;
					break;
				default:
					b.append(e);
				}
			} else {
				b.append(c);
			}
		}
	}

	public static String write(Object value) {
		StringBuilder b = new StringBuilder();
		write(b, value);
		return b.toString();
	}

	private static void write(StringBuilder b, Object value) {
		if (value instanceof Map) {
			b.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				if (!first)
					b.append(',');
				first = false;
				write(b, String.valueOf(e.getKey()));
				b.append(':');
				write(b, e.getValue());
			}
			b.append('}');
		} else if (value instanceof List) {
			b.append('[');
			boolean first = true;
			for (Object o : (List<?>) value) {
				if (!first)
					b.append(',');
				first = false;
				write(b, o);
			}
			b.append(']');
		} else if (value instanceof String) {
			b.append('"');
			for (char c : ((String) value).toCharArray()) {
				if (c == '"' || c == '\\')
					b.append('\\').append(c);
				else if (c < 0x20)
					b.append(String.format("\\u%04x", (int) c));
				else
					b.append(c);
			}
			b.append('"');
		} else {
			b.append(value);
		}
	}
}

/*
 * Evaluates arithmetic strings by recursive descent. sum handles + and -, product handles * and /,
 * and unary handles signs, parentheses and numbers. The lower levels bind tighter, and pos is a
 * shared cursor that each level advances over the normalized string. conversion throws when
 * characters are left over after the whole expression.
 */
package util;

// evaluates the AI formula of FMAppIO: + - * / ( ), decimals (point or comma), unary minus, exponents
public class Calculator {
	private String s;
	private int pos;

	private Calculator(String expr) {
		// Commas become decimal points and all whitespace is removed, so "1,5 * 2" is read as
		// "1.5*2".
		s = expr.replace(',', '.').replaceAll("\\s", "");
	}

	public static double conversion(String expr) {
		Calculator c = new Calculator(expr);
		double v = c.sum();
		// Example: "2+3*4" makes product return 2, then sees '+', and product returns 12, giving
		// 14. In "2)", the stray ')' stops at pos 1 and is rejected here.
		if (c.pos != c.s.length()) throw new IllegalArgumentException("Bad formula: " + expr);
		return v;
	}

	private double sum() {
		double v = product();
		while (pos < s.length()) {
			char c = s.charAt(pos);
			if (c == '+') { pos++; v += product(); }
			else if (c == '-') { pos++; v -= product(); }
			else break;
		}
		return v;
	}

	private double product() {
		double v = unary();
		while (pos < s.length()) {
			char c = s.charAt(pos);
			if (c == '*') { pos++; v *= unary(); }
			else if (c == '/') { pos++; v /= unary(); }
			else break;
		}
		return v;
	}

	private double unary() {
		// A sign binds tighter than * and /, so "-2*3" is (-2)*3.
		if (pos < s.length() && s.charAt(pos) == '-') { pos++; return -unary(); }
		if (pos < s.length() && s.charAt(pos) == '+') { pos++; return unary(); }
		if (pos < s.length() && s.charAt(pos) == '(') {
			pos++;
			double v = sum();
			if (pos >= s.length() || s.charAt(pos) != ')') throw new IllegalArgumentException("Missing ) in " + s);
			pos++;
			return v;
		}
		// Collects digits and points. With no number here, the substring is empty and
		// Double.parseDouble throws a NumberFormatException. Division by zero gives Infinity or
		// NaN rather than an exception.
		int start = pos;
		while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) pos++;
		// An exponent is only read after at least one digit, as in "1e3", which gives 1000.
		if (pos < s.length() && (s.charAt(pos) == 'E' || s.charAt(pos) == 'e') && pos > start) {
			pos++;
			if (pos < s.length() && (s.charAt(pos) == '-' || s.charAt(pos) == '+')) pos++;
			while (pos < s.length() && Character.isDigit(s.charAt(pos))) pos++;
		}
		return Double.parseDouble(s.substring(start, pos));
	}
}

/*
 * Stand-in for the Jess rule engine (jess.Rete): Jess is licensed and no registry serves it. This is
 * not a rule engine; it runs a tiny subset, just enough for the project's cycle and routers:
 * - batch(file) keeps the (defrule NAME PATTERN... => ACTION...) forms and skips every other form;
 *   ';' starts a comment.
 * - PATTERN (Class (slot value)...) matches an object of working memory (the objects given to
 *   addAll) whose class's simple name is Class and whose property slot (getter, else public field)
 *   equals value as text; a value ?x matches anything and binds ?x.
 * - run() fires once each rule whose patterns all match, with the bindings of the first match.
 *   The only action is (printout ROUTER ARG...): a "string" as its text, crlf as a line break,
 *   ?x as its binding, any other word as itself.
 */
package jess;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Rete {

	private final List<Object> objects = new ArrayList<>();
	private final List<List<Object>> rules = new ArrayList<>();
	private final Map<String, Writer> routers = new HashMap<>();

	public void clear() throws JessException {
		rules.clear();
		objects.clear();
		routers.clear();
	}

	public void reset() throws JessException {
	}

	public void batch(String fileName) throws JessException {
		String text;
		try {
			text = new String(Files.readAllBytes(Paths.get(fileName)));
		} catch (IOException e) {
			throw new JessException("Cannot read " + fileName + ": " + e);
		}
		for (Object form : parse(text, fileName)) {
			if (form instanceof List && !((List<?>) form).isEmpty() && "defrule".equals(((List<?>) form).get(0))) {
				rules.add((List<Object>) form);
			}
		}
	}

	// Lists of atoms; a string literal stays an atom with its quotes
	private static List<Object> parse(String text, String fileName) throws JessException {
		List<List<Object>> stack = new ArrayList<>();
		stack.add(new ArrayList<>());
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (c == ';') {
				while (i < text.length() && text.charAt(i) != '\n') i++;
			} else if (c == '(') {
				stack.add(new ArrayList<>());
				i++;
			} else if (c == ')') {
				if (stack.size() == 1) throw new JessException("Unbalanced ')' in " + fileName);
				List<Object> l = stack.remove(stack.size() - 1);
				stack.get(stack.size() - 1).add(l);
				i++;
			} else if (Character.isWhitespace(c)) {
				i++;
			} else {
				int j = i;
				if (c == '"') {
					j = text.indexOf('"', i + 1) + 1;
					if (j == 0) throw new JessException("Unterminated string in " + fileName);
				} else {
					while (j < text.length() && "();\"".indexOf(text.charAt(j)) < 0 && !Character.isWhitespace(text.charAt(j))) j++;
				}
				stack.get(stack.size() - 1).add(text.substring(i, j));
				i = j;
			}
		}
		if (stack.size() != 1) throw new JessException("Unbalanced '(' in " + fileName);
		return stack.get(0);
	}

	public void addAll(Collection<?> c) throws JessException {
		objects.addAll(c);
	}

	public void removeFacts(String name) throws JessException {
		objects.removeIf(o -> o.getClass().getSimpleName().equals(name));
	}

	public void addOutputRouter(String name, Writer w) throws JessException {
		routers.put(name, w);
	}

	public void removeOutputRouter(String name) {
		routers.remove(name);
	}

	public Iterator getObjects(Filter f) {
		List<Object> l = new ArrayList<>();
		for (Object o : objects) {
			if (f.accept(o)) l.add(o);
		}
		return l.iterator();
	}

	public int run() throws JessException {
		int fired = 0;
		for (List<Object> rule : rules) {
			int arrow = rule.indexOf("=>");
			if (arrow < 0) throw new JessException("Rule " + rule.get(1) + " has no =>");
			Map<String, String> b = match(rule.subList(2, arrow), new HashMap<>());
			if (b == null) continue;
			fired++;
			for (Object action : rule.subList(arrow + 1, rule.size())) {
				List<?> a = (List<?>) action;
				if (!"printout".equals(a.get(0))) continue;
				Writer w = routers.get((String) a.get(1));
				if (w == null) throw new JessException("No router " + a.get(1));
				try {
					for (Object arg : a.subList(2, a.size())) {
						w.write(text(arg, b));
					}
				} catch (IOException e) {
					throw new JessException(e.toString());
				}
			}
		}
		return fired;
	}

	private static String text(Object arg, Map<String, String> b) {
		String s = (String) arg;
		if (s.equals("crlf")) return "\n";
		if (s.startsWith("?")) return b.get(s);
		return unquote(s);
	}

	private static String unquote(String s) {
		return (s.startsWith("\"")) ? s.substring(1, s.length() - 1) : s;
	}

	// Bindings of the first objects that match all patterns, or null
	private Map<String, String> match(List<Object> patterns, Map<String, String> b) {
		if (patterns.isEmpty()) return b;
		List<?> p = (List<?>) patterns.get(0);
		for (Object o : objects) {
			if (!o.getClass().getSimpleName().equals(p.get(0))) continue;
			Map<String, String> nb = new HashMap<>(b);
			boolean ok = true;
			for (Object slot : p.subList(1, p.size())) {
				String name = (String) ((List<?>) slot).get(0);
				String want = (String) ((List<?>) slot).get(1);
				String value = property(o, name);
				if (want.startsWith("?") && !nb.containsKey(want)) {
					nb.put(want, value);
				} else if (!String.valueOf(value).equals(want.startsWith("?") ? nb.get(want) : unquote(want))) {
					ok = false;
					break;
				}
			}
			if (ok) {
				Map<String, String> r = match(patterns.subList(1, patterns.size()), nb);
				if (r != null) return r;
			}
		}
		return null;
	}

	private static String property(Object o, String name) {
		try {
			Method m = o.getClass().getMethod("get" + Character.toUpperCase(name.charAt(0)) + name.substring(1));
			return String.valueOf(m.invoke(o));
		} catch (Exception e) {
			try {
				return String.valueOf(o.getClass().getField(name).get(o));
			} catch (Exception e2) {
				return null;
			}
		}
	}
}

package standin;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of the Excel Services stand-in (see README): evaluates an OData $filter on a row. It reads
 * eq ne gt ge lt le, and or not, parentheses, literals ('text', numbers with an optional l d m f
 * suffix, datetime'...', guid'...', null, true, false), column names and the functions
 * substringof, startswith, endswith, contains, indexof, length, tolower, toupper, trim, concat,
 * substring, year, month, day, hour, minute, second, round, floor, ceiling.
 */
class ODataFilter {

    /** Thrown for a filter that cannot be read; the server answers 400. */
    static class SyntaxException extends RuntimeException {
        SyntaxException(String message) {
            super(message);
        }
    }

    private final List<String> tokens = new ArrayList<String>();
    private final WorkbookTables.Table table;
    private int pos;
    private Object[] row;

    ODataFilter(String text, WorkbookTables.Table table) {
        this.table = table;
        tokenize(text);
        // A dry run on no row checks the syntax and the column names at once.
        evaluate(null);
    }

    boolean matches(Object[] row) {
        return Boolean.TRUE.equals(evaluate(row));
    }

    private Object evaluate(Object[] r) {
        row = r;
        pos = 0;
        Object v = or();
        if (pos < tokens.size()) {
            throw new SyntaxException("Unexpected '" + tokens.get(pos) + "' in $filter.");
        }
        return v;
    }

    private void tokenize(String s) {
        int i = 0;
        while (i < s.length()) {
            char ch = s.charAt(i);
            if (Character.isWhitespace(ch)) {
                i++;
            } else if (ch == '(' || ch == ')' || ch == ',') {
                tokens.add(String.valueOf(ch));
                i++;
            } else if (ch == '\'') {
                int j = i + 1;
                StringBuilder sb = new StringBuilder("'");
                while (true) {
                    if (j >= s.length()) {
                        throw new SyntaxException("Unterminated string in $filter.");
                    }
                    if (s.charAt(j) == '\'') {
                        if (j + 1 < s.length() && s.charAt(j + 1) == '\'') {
                            sb.append('\'');
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    sb.append(s.charAt(j++));
                }
                tokens.add(sb.toString());
                i = j + 1;
            } else {
                int j = i;
                while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || "_.-+/:".indexOf(s.charAt(j)) >= 0)) {
                    j++;
                }
                if (j == i) {
                    throw new SyntaxException("Unexpected character '" + ch + "' in $filter.");
                }
                String word = s.substring(i, j);
                // typed literals: datetime'...', guid'...', datetimeoffset'...'
                if (j < s.length() && s.charAt(j) == '\'') {
                    int end = s.indexOf('\'', j + 1);
                    if (end < 0) {
                        throw new SyntaxException("Unterminated literal in $filter.");
                    }
                    tokens.add(word.toLowerCase() + "'" + s.substring(j + 1, end));
                    i = end + 1;
                } else {
                    tokens.add(word);
                    i = j;
                }
            }
        }
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private String next() {
        if (pos >= tokens.size()) {
            throw new SyntaxException("The $filter ends too early.");
        }
        return tokens.get(pos++);
    }

    private void expect(String t) {
        if (!next().equals(t)) {
            throw new SyntaxException("Expected '" + t + "' in $filter.");
        }
    }

    private Object or() {
        Object v = and();
        while (peek().equalsIgnoreCase("or")) {
            next();
            Object w = and();
            v = row == null ? Boolean.FALSE : Boolean.valueOf(Boolean.TRUE.equals(v) || Boolean.TRUE.equals(w));
        }
        return v;
    }

    private Object and() {
        Object v = not();
        while (peek().equalsIgnoreCase("and")) {
            next();
            Object w = not();
            v = row == null ? Boolean.FALSE : Boolean.valueOf(Boolean.TRUE.equals(v) && Boolean.TRUE.equals(w));
        }
        return v;
    }

    private Object not() {
        if (peek().equalsIgnoreCase("not")) {
            next();
            Object v = not();
            return row == null ? Boolean.FALSE : Boolean.valueOf(!Boolean.TRUE.equals(v));
        }
        return comparison();
    }

    private Object comparison() {
        Object left = primary();
        String op = peek().toLowerCase();
        if (!op.matches("eq|ne|gt|ge|lt|le")) {
            return left;
        }
        next();
        Object right = primary();
        if (row == null) {
            return Boolean.FALSE;
        }
        if (left == null || right == null) {
            boolean same = left == right;
            return op.equals("eq") ? same : op.equals("ne") ? !same : false;
        }
        int c = compare(left, right);
        switch (op) {
            case "eq": return c == 0;
            case "ne": return c != 0;
            case "gt": return c > 0;
            case "ge": return c >= 0;
            case "lt": return c < 0;
            default: return c <= 0;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof LocalDateTime && b instanceof String) {
            b = ODataText.parseDateTime((String) b);
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        return ODataText.format(a).compareTo(ODataText.format(b));
    }

    private Object primary() {
        String t = next();
        if (t.equals("(")) {
            Object v = or();
            expect(")");
            return v;
        }
        if (t.startsWith("'")) {
            return t.substring(1);
        }
        String lower = t.toLowerCase();
        if (lower.startsWith("datetime'") || lower.startsWith("datetimeoffset'")) {
            try {
                return ODataText.parseDateTime(t.substring(t.indexOf('\'') + 1));
            } catch (RuntimeException e) {
                throw new SyntaxException("Bad date in $filter: " + t);
            }
        }
        if (lower.startsWith("guid'")) {
            return t.substring(5);
        }
        if (lower.equals("null")) {
            return null;
        }
        if (lower.equals("true") || lower.equals("false")) {
            return Boolean.valueOf(lower);
        }
        if (Character.isDigit(t.charAt(0)) || t.charAt(0) == '-') {
            String n = t.matches(".*[lLdDmMfF]$") ? t.substring(0, t.length() - 1) : t;
            try {
                return Double.valueOf(n);
            } catch (NumberFormatException e) {
                throw new SyntaxException("Bad number in $filter: " + t);
            }
        }
        if (peek().equals("(")) {
            next();
            List<Object> args = new ArrayList<Object>();
            if (!peek().equals(")")) {
                args.add(or());
                while (peek().equals(",")) {
                    next();
                    args.add(or());
                }
            }
            expect(")");
            return call(lower, args);
        }
        int c = table.column(t);
        if (c < 0) {
            if (t.equals(WorkbookTables.ROW_INDEX)) {
                return row == null ? null : Double.valueOf(table.rows.indexOf(row));
            }
            throw new SyntaxException("No property '" + t + "' exists in type '" + table.name + "'.");
        }
        return row == null ? null : row[c];
    }

    private Object call(String name, List<Object> a) {
        if (!" substringof startswith endswith contains indexof concat length tolower toupper trim substring year month day hour minute second round floor ceiling "
                .contains(" " + name + " ")) {
            throw new SyntaxException("Unknown function '" + name + "' in $filter.");
        }
        int count = " substringof startswith endswith contains indexof concat ".contains(" " + name + " ") ? 2
                : name.equals("substring") && a.size() == 3 ? 3 : name.equals("substring") ? 2 : 1;
        if (a.size() != count) {
            throw new SyntaxException("The function '" + name + "' takes " + count + " arguments.");
        }
        if (row == null) {
            return null;
        }
        for (Object o : a) {
            if (o == null) {
                return null;
            }
        }
        Object x = a.get(0);
        String s = ODataText.format(x);
        switch (name) {
            case "substringof": return ODataText.format(a.get(1)).contains(s);
            case "startswith": return s.startsWith(ODataText.format(a.get(1)));
            case "endswith": return s.endsWith(ODataText.format(a.get(1)));
            case "contains": return s.contains(ODataText.format(a.get(1)));
            case "indexof": return Double.valueOf(s.indexOf(ODataText.format(a.get(1))));
            case "concat": return s + ODataText.format(a.get(1));
            case "length": return Double.valueOf(s.length());
            case "tolower": return s.toLowerCase();
            case "toupper": return s.toUpperCase();
            case "trim": return s.trim();
            case "substring":
                int from = ((Number) a.get(1)).intValue();
                return a.size() == 3 ? s.substring(from, from + ((Number) a.get(2)).intValue()) : s.substring(from);
            case "round": return (double) Math.round(((Number) x).doubleValue());
            case "floor": return Math.floor(((Number) x).doubleValue());
            case "ceiling": return Math.ceil(((Number) x).doubleValue());
            default:
                LocalDateTime d = (LocalDateTime) x;
                int v = name.equals("year") ? d.getYear() : name.equals("month") ? d.getMonthValue() : name.equals("day") ? d.getDayOfMonth()
                        : name.equals("hour") ? d.getHour() : name.equals("minute") ? d.getMinute() : d.getSecond();
                return Double.valueOf(v);
        }
    }
}

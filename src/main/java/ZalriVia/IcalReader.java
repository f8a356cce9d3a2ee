package ZalriVia;

import java.util.Vector;

/**
 * Reads iCalendar text (RFC 5545) into a tree of components and properties, addressed by paths
 * such as "/VCALENDAR/VTIMEZONE/STANDARD/DTSTART": each step names a component (BEGIN:NAME), the
 * last may name a property, and the first of several with that name is taken. Names match
 * ignoring case. Folded lines are unfolded; values are kept as written.
 */
class IcalReader {

    /** A component or a property, with its place in the source text. */
    private static class Node {
        final String name;
        String value = "";
        /**
         * Offsets into the source text. The end is exclusive and lies after the line end of the
         * node's last line.
         */
        int start;
        int end;
        final Vector<Node> children = new Vector<Node>();

        Node(String name) {
            this.name = name;
        }
    }

    private String source = "";

    private Node root = new Node("");

    private Node selected = root;

    /**
     * Parses the text, replacing what was read before.
     *
     * @throws IcalException 601 when BEGIN and END lines do not pair up.
     */
    public void parse(String text) throws IcalException {
        // A parse that throws keeps the part read so far as the tree, with the root selected.
        source = text;
        root = new Node("");
        // The root spans the whole text, so getRawText on it returns everything parsed.
        root.end = text.length();
        selected = root;
        // Stack of open components. The root stays at the bottom, so the size is 1 when none is
        // open.
        Vector<Node> open = new Vector<Node>();
        open.add(root);
        int pos = 0;
        while (pos < text.length()) {
            // One content line: physical lines up to one that is not followed by a continuation.
            int start = pos;
            StringBuilder line = new StringBuilder();
            while (true) {
                int eol = text.indexOf('\n', pos);
                int next = eol < 0 ? text.length() : eol + 1;
                // The line ends before a CR that precedes the LF, so CRLF and bare LF line ends
                // both work.
                int stop = eol < 0 ? text.length() : (eol > pos && text.charAt(eol - 1) == '\r' ? eol - 1 : eol);
                line.append(text, pos, stop);
                pos = next;
                // A following line that starts with a space or tab continues this one, and only
                // that one character is dropped. For example, "SUMMARY:ab", CRLF, " c" reads as
                // "SUMMARY:abc".
                if (pos >= text.length() || (text.charAt(pos) != ' ' && text.charAt(pos) != '\t')) {
                    break;
                }
                pos++;
            }
            // Blank lines are skipped; pos has already moved past them.
            if (line.length() == 0) {
                continue;
            }
            Node parent = open.lastElement();
            Node p = parseLine(line.toString());
            p.start = start;
            p.end = pos;
            if (p.name.equalsIgnoreCase("BEGIN")) {
                // Component names are stored upper-case. END matching and path lookups ignore case
                // anyway.
                Node c = new Node(p.value.toUpperCase());
                c.start = start;
                parent.children.add(c);
                open.add(c);
            } else if (p.name.equalsIgnoreCase("END")) {
                // END must name the innermost open component. A size of 1 means only the root is
                // open, so there is nothing to close.
                if (open.size() == 1 || !parent.name.equalsIgnoreCase(p.value)) {
                    throw new IcalException(601, "Invalid iCalendar data: END:" + p.value + " does not close "
                        + (open.size() == 1 ? "any component." : parent.name + "."));
                }
                // The component's text ends after its END line, line end included.
                parent.end = pos;
                open.removeElementAt(open.size() - 1);
            } else {
                parent.children.add(p);
            }
        }
        // Running out of text with a component still open is also an error; the message names the
        // innermost one.
        if (open.size() > 1) {
            throw new IcalException(601, "Invalid iCalendar data: " + open.lastElement().name + " is not closed.");
        }
    }

    /** Splits "NAME;PARAM=x:value" at the first colon outside quotes. */
    private static Node parseLine(String line) {
        // Parameter values may be quoted and contain colons. For example, X;P="a:b":v splits into
        // name X and value v.
        boolean quoted = false;
        int colon = -1;
        for (int i = 0; i < line.length() && colon < 0; i++) {
            char c = line.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ':' && !quoted) {
                colon = i;
            }
        }
        String head = colon < 0 ? line : line.substring(0, colon);
        int semi = head.indexOf(';');
        // Parameters are dropped; only the trimmed name before the first semicolon is kept. A line
        // without a colon gets the value "".
        Node p = new Node((semi < 0 ? head : head.substring(0, semi)).trim());
        p.value = colon < 0 ? "" : line.substring(colon + 1);
        return p;
    }

    private Node find(String path) {
        Node n = root;
        // Empty steps from leading, trailing or doubled slashes are skipped. So "/A/B" and "A//B"
        // find the same node, and "" or "/" finds the root.
        String[] steps = path.split("/");
        for (int i = 0; i < steps.length && n != null; i++) {
            if (steps[i].length() == 0) {
                continue;
            }
            Node found = null;
            // The first child with the name wins; later ones with the same name cannot be reached
            // by path.
            for (int k = 0; k < n.children.size() && found == null; k++) {
                Node c = n.children.get(k);
                if (c.name.equalsIgnoreCase(steps[i])) {
                    found = c;
                }
            }
            // A missing step makes n null, which ends the loop and the lookup.
            n = found;
        }
        return n;
    }

    public boolean hasNode(String path) {
        return find(path) != null;
    }

    /** @throws IcalException 602 when no node has the path. */
    public void selectNode(String path) throws IcalException {
        Node n = find(path);
        if (n == null) {
            throw new IcalException(602, "No iCalendar node at " + path + ".");
        }
        selected = n;
    }

    /** The source text of the selected node, from its first line to its last, line ends included. */
    public String getRawText() {
        // For the root this is the whole parsed text.
        return source.substring(selected.start, selected.end);
    }

    /** The value of the selected property, unfolded; "" for a component. */
    public String getValue() {
        return selected.value;
    }
}

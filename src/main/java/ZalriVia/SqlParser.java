/*
 * Turns one SQL statement into a SqlStatement. The constructor lexes the whole text once into a
 * token list, merging each bracketed name into a single quoted-identifier token. nextOperand,
 * expect and error hand those tokens out in order, so a DROP statement is passed to
 * DropTableStatement with the parser placed just after DROP. Every other statement is parsed whole
 * by JSqlParser with square-bracket quoting on. Its tree is then walked into a ParsedStatement:
 * readSelect for SELECT, and inline code for INSERT, UPDATE and DELETE. Conditions become
 * FilterExpression trees through filter, comparison and operand, with BETWEEN and IN rewritten as
 * AND/OR chains of plain comparisons.
 */
package ZalriVia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.DateTimeLiteralExpression;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NotExpression;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.SignedExpression;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.ComparisonOperator;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.expression.operators.relational.ParenthesedExpressionList;
import net.sf.jsqlparser.parser.CCJSqlParserConstants;
import net.sf.jsqlparser.parser.CCJSqlParserTokenManager;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.parser.SimpleCharStream;
import net.sf.jsqlparser.parser.StringProvider;
import net.sf.jsqlparser.parser.Token;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.statement.update.UpdateSet;

/**
 * Reads SQL text into the driver's statements. JSqlParser tokenizes the text and parses SELECT,
 * INSERT, UPDATE and DELETE; their trees are turned into the holders the query builders read.
 * DROP TABLE is read token by token. Parameter markers become operands named @p1, @p2...
 */
public class SqlParser {

    /**
     * The full statement text: JSqlParser parses it again, and offset maps token line and column
     * positions back into it.
     */
    private final String sql;
    /**
     * Holds every lexer token before EOF, with each [name] run merged into one S_QUOTED_IDENTIFIER
     * token; nextOperand walks this list.
     */
    private final List<Token> tokens = new ArrayList<Token>();
    /**
     * Index of the next token that nextOperand returns; it only moves forward.
     */
    private int position;

    public SqlParser(String sql) {
        this.sql = sql;
        // The lexer runs over the whole text up front, so the token list exists even for
        // statements that JSqlParser never parses.
        CCJSqlParserTokenManager lexer = new CCJSqlParserTokenManager(new SimpleCharStream(new StringProvider(sql)));
        for (Token t = lexer.getNextToken(); t.kind != CCJSqlParserConstants.EOF; t = lexer.getNextToken()) {
            if (t.image.equals("[")) {
                // [a name] is one quoted identifier; the lexer gives its parts
                Token open = t;
                // Skips to the closing bracket; if there is none, this stops at EOF and the name
                // runs to the end of the text.
                while (t.kind != CCJSqlParserConstants.EOF && !t.image.equals("]")) {
                    t = lexer.getNextToken();
                }
                // from is the '[' itself and to is one past the ']', so the image keeps both
                // brackets for unquote to strip; for "DROP TABLE [my col]", from is 11, to is 19
                // and the image is [my col].
                int from = offset(open.beginLine, open.beginColumn);
                int to = t.kind == CCJSqlParserConstants.EOF ? sql.length() : offset(t.beginLine, t.beginColumn) + 1;
                // The new token carries only a kind and an image, which are the two fields
                // nextOperand reads.
                t = Token.newToken(CCJSqlParserConstants.S_QUOTED_IDENTIFIER, sql.substring(from, to));
            }
            tokens.add(t);
        }
    }

    /** The offset in the text of a 1-based line and column. */
    private int offset(int line, int column) {
        int at = 0;
        for (int l = 1; l < line; l++) {
            at = sql.indexOf('\n', at) + 1;
        }
        return at + column - 1;
    }

    /** Reads the whole statement. */
    public SqlStatement parse() throws Exception {
        // The first token picks the path; reading it consumes it, so DropTableStatement starts
        // right after DROP.
        Operand first = nextOperand();
        if (first.isKeyword("DROP")) {
            SqlStatement drop = new DropTableStatement(this);
            // Whatever DropTableStatement left unread must be the end, or the statement is
            // refused.
            if (!nextOperand().isEnd()) {
                throw error("Unexpected text after the statement.");
            }
            return drop;
        }
        Statement tree;
        try {
            tree = CCJSqlParserUtil.parse(sql, new java.util.function.Consumer<net.sf.jsqlparser.parser.CCJSqlParser>() {
                public void accept(net.sf.jsqlparser.parser.CCJSqlParser parser) {
                    // This lets JSqlParser accept [name] identifiers; the brackets stay on the
                    // names and unquote removes them.
                    parser.withSquareBracketQuotation(true);
                }
            });
        } catch (Exception e) {
            // Only the first line of the innermost cause is reported, so a wrapped parse error
            // shows its own message.
            throw error("Malformed SQL statement: " + rootMessage(e));
        }
        // st gathers the kind, the table, and the parallel columns and values lists; query holds
        // the select or write expression.
        ParsedStatement st = new ParsedStatement();
        st.text = sql;
        if (tree instanceof PlainSelect) {
            readSelect(st, (PlainSelect) tree);
        } else if (tree instanceof Insert) {
            Insert insert = (Insert) tree;
            st.kind = "INSERT";
            st.query.write = target(st, insert.getTable(), null);
            // Each column is paired with its value by position, so both a column list and a VALUES
            // list are required.
            if (insert.getColumns() == null || insert.getValues() == null) {
                throw error("INSERT needs a column list and VALUES.");
            }
            for (Column c : insert.getColumns()) {
                st.columns.add(unquote(c.getColumnName()));
            }
            for (Object e : insert.getValues().getExpressions()) {
                st.values.add(operand((Expression) e));
            }
            // The size check guarantees that index i of columns matches index i of values for the
            // builders.
            if (st.columns.size() != st.values.size()) {
                throw error("The INSERT has " + st.columns.size() + " columns and " + st.values.size() + " values.");
            }
        } else if (tree instanceof Update) {
            Update update = (Update) tree;
            st.kind = "UPDATE";
            st.query.write = target(st, update.getTable(), update.getWhere());
            // Every SET pair is flattened into the same parallel lists, e.g. SET a = 1, b = ?
            // gives columns [a, b] and values [1, @p1].
            for (UpdateSet set : update.getUpdateSets()) {
                for (int i = 0; i < set.getColumns().size(); i++) {
                    st.columns.add(unquote(set.getColumn(i).getColumnName()));
                    st.values.add(operand(set.getValue(i)));
                }
            }
        } else if (tree instanceof Delete) {
            Delete delete = (Delete) tree;
            st.kind = "DELETE";
            st.query.write = target(st, delete.getTable(), delete.getWhere());
        } else {
            // Any other statement type JSqlParser accepts, including a UNION, which is not a
            // PlainSelect, is refused here.
            throw error("The statement is not supported: " + sql);
        }
        return st;
    }

    /**
     * Builds the target of a write and records the same unquoted table name as the statement's
     * table name and identifier operand; a null where, as INSERT passes, means no filter.
     */
    private WriteExpression target(ParsedStatement st, Table table, Expression where) throws Exception {
        WriteExpression w = new WriteExpression();
        w.table = unquote(table.getName());
        w.where = where == null ? null : filter(where);
        st.tableName = w.table;
        st.tableOperand = new Operand(w.table, ValueType.Identifier);
        return w;
    }

    private void readSelect(ParsedStatement st, PlainSelect ps) throws Exception {
        st.kind = "SELECT";
        SelectExpression select = new SelectExpression();
        st.query.select = select;
        // Only one real table is allowed in FROM; a subquery there is refused.
        if (!(ps.getFromItem() instanceof Table)) {
            throw error("A SELECT must read from a table.");
        }
        Table from = (Table) ps.getFromItem();
        select.table = unquote(from.getName());
        // aliases maps each real table name to its alias, for FROM and joined tables alike.
        if (from.getAlias() != null) {
            select.aliases.put(select.table, unquote(from.getAlias().getName()));
        }
        st.tableName = select.table;
        st.tableOperand = new Operand(select.table, ValueType.Identifier);
        for (SelectItem<?> item : ps.getSelectItems()) {
            Expression e = item.getExpression();
            ColumnExpression c;
            // * and t.* both become a column named *; only t.* also gets a table.
            if (e instanceof AllColumns || e instanceof AllTableColumns) {
                c = new ColumnExpression();
                c.name = "*";
                if (e instanceof AllTableColumns) {
                    c.table = unquote(((AllTableColumns) e).getTable().getName());
                }
            } else {
                // Anything else goes through column, so functions keep their arguments and
                // literals become constant columns.
                c = column(e);
            }
            if (item.getAlias() != null) {
                c.alias = unquote(item.getAlias().getName());
            }
            select.columns.add(c);
        }
        if (ps.getJoins() != null) {
            for (Join j : ps.getJoins()) {
                if (!(j.getRightItem() instanceof Table)) {
                    throw error("Only tables can be joined.");
                }
                JoinClause clause = new JoinClause();
                Table t = (Table) j.getRightItem();
                clause.table = unquote(t.getName());
                if (t.getAlias() != null) {
                    select.aliases.put(clause.table, unquote(t.getAlias().getName()));
                }
                // The join type is the first flag set, in this order; with no flag set, as for a
                // plain JOIN, it is INNER.
                clause.joinType = j.isNatural() ? "NATURAL" : j.isLeft() ? "LEFT" : j.isRight() ? "RIGHT" : j.isFull() ? "FULL"
                        : j.isCross() ? "CROSS" : "INNER";
                Collection<Expression> on = j.getOnExpressions();
                // Several ON expressions are folded left into one AND chain; with none, as for a
                // CROSS join, the condition stays null.
                for (Expression e : on) {
                    FilterExpression f = filter(e);
                    clause.condition = clause.condition == null ? f : new LogicalExpression(LogicalOperator.And, clause.condition, f);
                }
                select.joins.add(clause);
            }
        }
        select.where = ps.getWhere() == null ? null : filter(ps.getWhere());
        if (ps.getOrderByElements() != null) {
            st.query.orderBy = new OrderByExpression();
            for (OrderByElement o : ps.getOrderByElements()) {
                OrderByItem item = new OrderByItem();
                // Sort keys must be column references; name gives table.column or column, so ORDER
                // BY 1 or an expression throws.
                item.column = name(o.getExpression());
                // isAsc is true unless DESC is written, so a key with no direction sorts
                // ascending.
                item.direction = o.isAsc() ? SortDirection.Asc : SortDirection.Desc;
                st.query.orderBy.items.add(item);
            }
        }
        // TOP, LIMIT and OFFSET are read in this order and later ones overwrite earlier ones: TOP
        // 5 with LIMIT 10 gives 10, and a separate OFFSET clause replaces the LIMIT's offset.
        if (ps.getTop() != null) {
            st.query.limit = count(ps.getTop().getExpression());
        }
        if (ps.getLimit() != null && ps.getLimit().getRowCount() != null) {
            st.query.limit = count(ps.getLimit().getRowCount());
            if (ps.getLimit().getOffset() != null) {
                st.query.offset = count(ps.getLimit().getOffset());
            }
        }
        if (ps.getOffset() != null) {
            st.query.offset = count(ps.getOffset().getOffset());
        }
    }

    private int count(Expression e) throws Exception {
        // A row count must be a literal whole number; a parameter marker or an expression is
        // refused.
        if (!(e instanceof LongValue)) {
            throw error("A row count must be a whole number: " + e);
        }
        return (int) ((LongValue) e).getValue();
    }

    /** A select-list item or function argument. */
    private ColumnExpression column(Expression e) throws Exception {
        if (e instanceof Column) {
            Column col = (Column) e;
            ColumnExpression c = new ColumnExpression();
            c.name = unquote(col.getColumnName());
            // An unqualified column gets an empty table name rather than null.
            c.table = col.getTable() == null || col.getTable().getName() == null ? "" : unquote(col.getTable().getName());
            return c;
        }
        if (e instanceof Function) {
            Function fn = (Function) e;
            FunctionExpression f = new FunctionExpression();
            f.name = fn.getName();
            if (fn.isAllColumns()) {
                // A call such as COUNT(*) stores * as one unquoted argument.
                f.arguments.add(new Operand("*", ValueType.UnquotedStr));
            } else if (fn.getParameters() != null) {
                for (Object arg : fn.getParameters()) {
                    Expression a = (Expression) arg;
                    // Nested columns and calls keep their structure through column; literals and
                    // parameters become plain operands.
                    f.arguments.add(a instanceof AllColumns ? new Operand("*", ValueType.UnquotedStr)
                            : a instanceof Column || a instanceof Function ? column(a) : operand(a));
                }
            }
            return f;
        }
        // Any other item, e.g. the literal 5 or a ? marker, becomes a constant named by its
        // operand text (5 or @p1); an unsupported value throws in operand.
        ColumnExpression c = new ColumnExpression();
        c.kind = ExpressionKind.Constant;
        c.name = operand(e).value;
        return c;
    }

    private FilterExpression filter(Expression e) throws Exception {
        // Parentheses are dropped because the tree itself keeps the grouping.
        if (e instanceof Parenthesis) {
            return filter(((Parenthesis) e).getExpression());
        }
        // A one-element parenthesized list is treated like a parenthesis, and its only element is
        // read.
        if (e instanceof ParenthesedExpressionList && ((ParenthesedExpressionList<?>) e).size() == 1) {
            return filter((Expression) ((ParenthesedExpressionList<?>) e).get(0));
        }
        if (e instanceof AndExpression || e instanceof OrExpression) {
            BinaryExpression b = (BinaryExpression) e;
            // AND and OR map one to one, and both sides are read the same way.
            return new LogicalExpression(e instanceof AndExpression ? LogicalOperator.And : LogicalOperator.Or,
                    filter(b.getLeftExpression()), filter(b.getRightExpression()));
        }
        if (e instanceof ComparisonOperator) {
            BinaryExpression b = (BinaryExpression) e;
            // The operator text as written, e.g. =, <> or >=, is passed on unchanged.
            return comparison(b.getStringExpression(), b.getLeftExpression(), b.getRightExpression());
        }
        if (e instanceof LikeExpression) {
            LikeExpression like = (LikeExpression) e;
            if (like.isNot()) {
                throw error("NOT LIKE is not supported.");
            }
            return comparison("LIKE", like.getLeftExpression(), like.getRightExpression());
        }
        if (e instanceof IsNullExpression) {
            IsNullExpression is = (IsNullExpression) e;
            // x IS NULL becomes the operator IS with a NULL right operand; IS NOT NULL uses IS
            // NOT.
            return comparison(is.isNot() ? "IS NOT" : "IS", is.getLeftExpression(), new NullValue());
        }
        if (e instanceof Between) {
            Between b = (Between) e;
            // NOT BETWEEN a AND b becomes x < a OR x > b, the exact complement of the inclusive
            // form below.
            if (b.isNot()) {
                return new LogicalExpression(LogicalOperator.Or, comparison("<", b.getLeftExpression(), b.getBetweenExpressionStart()),
                        comparison(">", b.getLeftExpression(), b.getBetweenExpressionEnd()));
            }
            // BETWEEN a AND b becomes x >= a AND x <= b, so both ends match.
            return new LogicalExpression(LogicalOperator.And, comparison(">=", b.getLeftExpression(), b.getBetweenExpressionStart()),
                    comparison("<=", b.getLeftExpression(), b.getBetweenExpressionEnd()));
        }
        // Only a positive IN with a value list is expanded; NOT IN and IN (SELECT ...) fall
        // through to the error.
        if (e instanceof InExpression && !((InExpression) e).isNot() && ((InExpression) e).getRightExpression() instanceof ExpressionList) {
            InExpression in = (InExpression) e;
            FilterExpression result = null;
            // x IN (1, 2, 3) becomes ((x = 1 OR x = 2) OR x = 3), folded left.
            for (Object v : (ExpressionList<?>) in.getRightExpression()) {
                FilterExpression one = comparison("=", in.getLeftExpression(), (Expression) v);
                result = result == null ? one : new LogicalExpression(LogicalOperator.Or, result, one);
            }
            return result;
        }
        throw error("The condition is not supported: " + e);
    }

    private FilterExpression comparison(String operator, Expression left, Expression right) throws Exception {
        // Both sides always get an operand; a function side also gets its full FunctionExpression,
        // because its operand holds only the function name.
        ComparisonExpression c = new ComparisonExpression();
        c.operator = operator;
        c.left = operand(left);
        c.right = operand(right);
        if (left instanceof Function) {
            c.leftFunction = (FunctionExpression) column(left);
        }
        if (right instanceof Function) {
            c.rightFunction = (FunctionExpression) column(right);
        }
        return c;
    }

    private Operand operand(Expression e) throws Exception {
        if (e instanceof Parenthesis) {
            // (value): one INSERT value comes so
            return operand(((Parenthesis) e).getExpression());
        }
        if (e instanceof Column) {
            String name = name(e);
            // Unquoted true and false arrive as column references and become lowercase booleans; a
            // qualified t.true stays an identifier, because name keeps the table part.
            if (name.equalsIgnoreCase("true") || name.equalsIgnoreCase("false")) {
                return new Operand(name.toLowerCase(), ValueType.Bool);
            }
            return new Operand(name, ValueType.Identifier);
        }
        if (e instanceof StringValue) {
            // Doubled quotes are turned back into single ones, so 'it''s' gives it's.
            return new Operand(((StringValue) e).getValue().replace("''", "'"), ValueType.Str);
        }
        if (e instanceof LongValue || e instanceof DoubleValue) {
            return new Operand(e.toString(), ValueType.Number);
        }
        if (e instanceof SignedExpression && ((SignedExpression) e).getExpression() instanceof LongValue
                || e instanceof SignedExpression && ((SignedExpression) e).getExpression() instanceof DoubleValue) {
            // Spaces are removed so the sign sits against the digits, giving -5.
            return new Operand(e.toString().replace(" ", ""), ValueType.Number);
        }
        if (e instanceof NullValue) {
            return new Operand("NULL", ValueType.Null);
        }
        if (e instanceof JdbcParameter) {
            return new Operand("@p" + ((JdbcParameter) e).getIndex(), ValueType.Parameter);
        }
        if (e instanceof DateTimeLiteralExpression) {
            // Only the quoted text of a typed literal is kept, with every apostrophe removed, and
            // it is stored as a string.
            return new Operand(((DateTimeLiteralExpression) e).getValue().replace("'", ""), ValueType.Str);
        }
        if (e instanceof Function) {
            // A function used as a value is reduced to its name; comparison attaches the full call
            // separately.
            return new Operand(((Function) e).getName(), ValueType.Identifier);
        }
        throw error("The value is not supported: " + e);
    }

    /** A column reference as table.column (or column), unquoted. */
    private String name(Expression e) throws Exception {
        if (!(e instanceof Column)) {
            throw error("Expected a column name: " + e);
        }
        Column c = (Column) e;
        String column = unquote(c.getColumnName());
        // Each part is unquoted on its own, so t.[Order] gives t.Order.
        return c.getTable() == null || c.getTable().getName() == null ? column : unquote(c.getTable().getName()) + "." + column;
    }

    private static String unquote(String name) {
        // Strips one matching outer pair of [], "" or ``, e.g. [a b] gives a b; a string of length
        // one or less, such as a lone quote, is returned unchanged.
        if (name.length() > 1 && (name.startsWith("[") && name.endsWith("]") || name.startsWith("\"") && name.endsWith("\"")
                || name.startsWith("`") && name.endsWith("`"))) {
            return name.substring(1, name.length() - 1);
        }
        return name;
    }

    private static String rootMessage(Throwable e) {
        // Follows the cause chain to its end; a null message falls back to the exception's
        // toString.
        while (e.getCause() != null) {
            e = e.getCause();
        }
        String m = e.getMessage();
        return m == null ? e.toString() : m.split("\n")[0];
    }

    /** Takes the next token, which must be the keyword given. */
    public void expect(String keyword) throws Exception {
        Operand next = nextOperand();
        if (!next.isKeyword(keyword)) {
            // At the end of the tokens the message names the end of the statement instead of the
            // empty text.
            throw error("Expected " + keyword + " but found " + (next.isEnd() ? "the end of the statement" : next.value) + ".");
        }
    }

    /** The next token as an operand; at the end, an empty operand (isEnd). */
    public Operand nextOperand() {
        // Past the last token every call returns the same kind of empty operand without moving
        // position, so reading past the end is repeatable.
        if (position >= tokens.size()) {
            return new Operand("", ValueType.UnquotedStr);
        }
        Token t = tokens.get(position++);
        String text = t.image;
        switch (t.kind) {
            case CCJSqlParserConstants.S_CHAR_LITERAL:
                // The outer quotes and doubled quotes are removed, so 'it''s' gives it's.
                return new Operand(text.substring(1, text.length() - 1).replace("''", "'"), ValueType.Str);
            case CCJSqlParserConstants.S_LONG:
            case CCJSqlParserConstants.S_DOUBLE:
                return new Operand(text, ValueType.Number);
            case CCJSqlParserConstants.K_NULL:
                return new Operand(text, ValueType.Null);
            case CCJSqlParserConstants.K_TRUE:
            case CCJSqlParserConstants.K_FALSE:
                // TRUE and FALSE become lowercase, matching the booleans that operand makes from
                // column references.
                return new Operand(text.toLowerCase(), ValueType.Bool);
            case CCJSqlParserConstants.S_QUOTED_IDENTIFIER:
                // The brackets or quotes around the name are stripped here, as in the JSqlParser
                // path.
                return new Operand(unquote(text), ValueType.Identifier);
            default:
                // Any other token that starts with a letter or underscore, keywords such as DROP
                // included, is an identifier; symbols such as ; or , become UnquotedStr.
                if (Character.isLetter(text.charAt(0)) || text.charAt(0) == '_') {
                    return new Operand(text, ValueType.Identifier);
                }
                return new Operand(text, ValueType.UnquotedStr);
        }
    }

    /** An error in the statement, to throw. */
    public Exception error(String message) {
        // Callers throw what this returns, so each error site reads as a throw statement.
        return new JdbcException(message);
    }
}

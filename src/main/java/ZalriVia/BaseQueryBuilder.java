package ZalriVia;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the query builders: the options every builder answers (table, limit, offset) and
 * their values from the statement.
 */
public class BaseQueryBuilder {

    public static final String TABLE = "table";
    public static final String LIMIT = "limit";
    public static final String OFFSET = "offset";

    /** A new list each call, so a subclass adds its own options to it. */
    public List<String> getSupportedOptions() {
        List<String> options = new ArrayList<String>();
        options.add(TABLE);
        options.add(LIMIT);
        options.add(OFFSET);
        return options;
    }

    /** The value of a base option; null for an option this builder does not know. */
    public String getOptionValue(String option, QueryModel context) throws ODataException {
        // The table comes from the select when there is one, else from the write statement; with
        // neither it is null.
        if (TABLE.equals(option) && context.query != null) {
            return context.query.getSelect() != null ? context.query.getSelect().table
                    : context.query.getWriteStatement() != null ? context.query.getWriteStatement().table : null;
        }
        // A limit of 0 is still reported; only a negative limit counts as unset.
        if (LIMIT.equals(option) && context.query != null && context.query.limit >= 0) {
            return Integer.toString(context.query.limit);
        }
        // The offset must be positive, so an offset of 0 gives null, unlike the limit.
        if (OFFSET.equals(option) && context.query != null && context.query.offset > 0) {
            return Integer.toString(context.query.offset);
        }
        return null;
    }
}

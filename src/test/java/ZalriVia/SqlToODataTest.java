package ZalriVia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** SQL text read by SqlParser and turned into OData query options by ExcelColumnResolver. */
class SqlToODataTest {

    private static DataRow column(String name, String type) {
        DataRow r = new DefaultEntry();
        r.put("ColumnName", name);
        r.put("other:DataSourceDataType", type);
        r.put("other:int_ColumnName", name);
        return r;
    }

    /** The options the builder gives for the statement, by name; absent ones left out. */
    private static Map<String, String> options(String sql, Object... parameters) throws Exception {
        QueryModel model = new QueryModel();
        model.query = ((ParsedStatement) new SqlParser(sql).parse()).query;
        model.columns.add(column("Name", "Edm.String"));
        model.columns.add(column("Price", "Edm.Double"));
        model.columns.add(column("InStock", "Edm.Boolean"));
        model.columns.add(column("Added", "Edm.DateTime"));
        for (int i = 0; i < parameters.length; i++) {
            model.parameters.add(new ParameterValue("@p" + (i + 1), parameters[i]));
        }
        ExcelColumnResolver builder = new ExcelColumnResolver();
        Map<String, String> values = new LinkedHashMap<String, String>();
        for (String option : builder.getSupportedOptions()) {
            String value = builder.getOptionValue(option, model);
            if (value != null && value.length() > 0) {
                values.put(option, value);
            }
        }
        return values;
    }

    @Test
    void aSelectBecomesSelectFilterOrderAndPaging() throws Exception {
        Map<String, String> o = options("SELECT Name, Price FROM Products WHERE Price > 2 AND Name LIKE 'E%' ORDER BY Price DESC LIMIT 3 OFFSET 1");
        assertEquals("Products", o.get("table"));
        assertEquals("Name,Price", o.get("ODataSelect"));
        assertEquals("((Price gt 2d) and (startswith(Name, 'E') eq true))", o.get("ODataFilter"));
        assertEquals("Price desc", o.get("ODataOrderBy"));
        assertEquals("3", o.get("limit"));
        assertEquals("1", o.get("offset"));
        assertEquals("None", o.get("ODataCount"));
    }

    @Test
    void literalsParametersAndNullsFollowTheColumnTypes() throws Exception {
        Map<String, String> o = options("SELECT * FROM [Products] WHERE Name = ? OR Added >= '2015-03-01' AND InStock = true AND Price IS NULL", "O'Neil");
        assertNull(o.get("ODataSelect"));
        assertEquals("((Name eq 'O''Neil') or ((Added ge datetime'2015-03-01T00:00:00' and (InStock eq true)) and (Price eq null)))",
                o.get("ODataFilter"));
        assertEquals("((Name ne 'x') and (endswith(Name, 'y') eq true))", options("SELECT Name FROM t WHERE Name <> 'x' AND Name LIKE '%y'").get("ODataFilter"));
        assertEquals("(((Price ge 1d) and (Price le 5d)) or ((Name eq 'Fig') or (Name eq 'Kiwi')))",
                options("SELECT TOP 2 Name FROM Products WHERE Price BETWEEN 1 AND 5 OR Name IN ('Fig','Kiwi')").get("ODataFilter"));
        assertEquals("((Price lt 1d) or (Price gt 5d))", options("SELECT Name FROM Products WHERE Price NOT BETWEEN 1 AND 5").get("ODataFilter"));
    }

    @Test
    void countAloneIsCountOnlyAndWithColumnsInline() throws Exception {
        assertEquals("CountOnly", options("SELECT COUNT(*) FROM Products").get("ODataCount"));
        assertEquals("InlineCount", options("SELECT Name, COUNT(*) FROM Products").get("ODataCount"));
    }

    @Test
    void dropTableReadsItsOptionalIfExists() throws Exception {
        DropTableStatement drop = (DropTableStatement) new SqlParser("DROP TABLE IF EXISTS [My Table]").parse();
        assertTrue(drop.ifExists);
        assertEquals("DROP TABLE IF EXISTS [My Table]", drop.toSql(new SqlFormatter()));
        assertEquals("DROP TABLE Orders", new SqlParser("drop table Orders").parse().toSql(new SqlFormatter()));
        assertThrows(SQLException.class, () -> new SqlParser("DROP TABLE").parse());
        assertThrows(SQLException.class, () -> new SqlParser("DROP VIEW v").parse());
    }

    @Test
    void badSqlIsReported() {
        assertTrue(assertThrows(SQLException.class, () -> new SqlParser("SELEC * FROM t").parse()).getMessage().startsWith("Malformed SQL"));
        assertThrows(SQLException.class, () -> new SqlParser("INSERT INTO t (a, b) VALUES (1)").parse());
    }
}

/*
 * Renders templates against a fresh RuntimeContext whose input item holds x=3, an encoded string,
 * a date and a three-value tags list, with a second item named other holding y=5. Bracket
 * expressions pipe a value through formatters left to right, rsb: keywords import formatters or
 * test values, and bare calls such as atan evaluate functions. The other tests check the exact
 * tag, source, line and message of each exception raised for bad attributes or arguments.
 */
package ZalriVia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Year;

import org.junit.jupiter.api.Test;

class TemplateEngineTest {

    /**
     * Built anew for every render, so no test sees another's state.
     */
    private static RuntimeContext context() {
        RuntimeContext ctx = new RuntimeContext();
        Item input = new Item();
        input.set("x", "3");
        input.set("enc", "aGVsbG8gd29ybGQ=");
        input.set("d", "2024-01-01");
        // tags holds three values; arrayfind counts them from 1 (b gives 2) and gives -1 when
        // absent.
        input.set("tags", "a", "b", "c");
        ctx.setInput(input);
        Item other = new Item();
        other.set("y", "5");
        ctx.setItem("other", other);
        return ctx;
    }

    /**
     * Parse and render in one call, so errors from either step reach the caller.
     */
    private static String render(String template) throws ParseException {
        return Template.parse(template).render(context());
    }

    @Test
    void templateRunsFormattersAndKeywords() throws Exception {
        // The import binds the same formatter under Math, so Math:power() with no argument gives 9
        // for x=3 while power(3) gives 27.
        String template = "<rsb:import lib=\"ZalriVia.PowerFormatter\" ns=\"http://example/math\" prefix=\"Math\"/>"
                + "x^3=[x | power(3)] x^2=[x | Math:power()] lt5=[x | lessthan(5, yes, no)] lt2=[x | lessthan(2)]\n"
                + "b64=[enc | base64decode()] days=[d | datediff(day, '2024-01-11', 'yyyy-MM-dd')]"
                + " hours=[d | datediff(hour, '2024-01-01 12:30')] find=[tags | arrayfind(b)] miss=[tags | arrayfind(z)]"
                + " chain=[x | power(2) | lessthan(10)]\n"
                + "<rsb:notequals attr=\"x\" value=\"4\">x is not 4</rsb:notequals>|"
                + "<rsb:notequals attr=\"x\" value=\"3\">never</rsb:notequals>|"
                + "<rsb:notequals item=\"other\" attr=\"y\" value=\"[x]\">other.y([other.y]) != x</rsb:notequals>"
                + "<rsb:notequals attr=\"x\" value=\"4\" action=\"break\"/> not reached";
        // lessthan picks its second argument when true (3 < 5 gives yes) and returns the bare
        // boolean without branch values (3 < 2 gives false); the chain squares 3 to 9, then 9 < 10
        // is true; datediff gives 10 days to 2024-01-11 and 12 whole hours to 12:30; the break
        // action stops rendering, so the trailing text never appears.
        assertEquals("x^3=27 x^2=9 lt5=yes lt2=false\n"
                + "b64=hello world days=10 hours=12 find=2 miss=-1 chain=true\n"
                + "x is not 4||other.y(5) != x", render(template));
    }

    @Test
    void keywordsRefuseMissingAndUnknownAttributes() {
        // Each row holds the template, the tag expected on the exception and its exact message.
        String[][] cases = {
            {"<rsb:notequals attr=\"x\">b</rsb:notequals>", "rsb:notequals",
                "Attribute 'attr' and 'value' must be specified for rsb:notequal."},
            {"<rsb:notequals attr=\"x\" value=\"1\" op=\"lt\"/>", "rsb:notequals", "Unknown attribute op."},
            {"<rsb:import ns=\"urn:n\"/>", "rsb:import", "Attribute 'lib' must be specified for rsb:import."},
            {"<rsb:import lib=\"ZalriVia.PowerFormatter\" prefix=\"M\"/>", "rsb:import",
                "Attribute 'ns' must be specified with the 'prefix' attribute in rsb:import."},
            {"\n<rsb:import lib=\"ZalriVia.PowerFormatter\" version=\"2\"/>", "rsb:import", "Unknown attribute version."},
        };
        for (String[] c : cases) {
            ParseException e = assertThrows(ParseException.class, () -> Template.parse(c[0]), c[0]);
            assertEquals(c[1], e.getTag());
            assertEquals(c[2], e.getMessage());
        }
        assertEquals(2, assertThrows(ParseException.class, () -> Template.parse(cases[4][0])).getLine());
    }

    @Test
    void formattersRefuseMissingParameters() {
        for (String name : new String[] {"lessthan", "arrayfind"}) {
            // Each formatter is given an empty argument list, and the source is the formatter's
            // own name.
            ODataException e = assertThrows(ODataException.class, () -> render("[tags | " + name + "()]"));
            assertEquals(name, e.getSource());
            assertEquals("You must set one parameter.", e.getMessage());
        }
        // datediff with a unit but no second date is refused too.
        assertEquals("datediff", assertThrows(ODataException.class, () -> render("[d | datediff(week)]")).getSource());
    }

    @Test
    void sqlFunctionsEvaluate() throws Exception {
        // Reading the year before and after the render tolerates a year change during the call.
        String before = Year.now().toString();
        String result = render("[atan(1)] [CURRENT_DATE('yyyy')]");
        String after = Year.now().toString();
        // atan(1) renders as the double's full decimal form.
        assertTrue(result.equals("0.7853981633974483 " + before) || result.equals("0.7853981633974483 " + after), result);
        long fileTime = Long.parseLong(new CurrentDateFunction().evaluate(new String[] {"file"}));
        // The value counts 100-nanosecond ticks, so dividing by 10000 gives milliseconds, and
        // subtracting the fixed offset must land within 60000 ms of the current time.
        assertEquals(System.currentTimeMillis(), fileTime / 10000 - 11644473600000L, 60000);
        String general = new CurrentDateFunction().evaluate(new String[0]);
        // With no argument the result is month/day/year with a 12-hour clock and AM or PM.
        assertTrue(general.matches("\\d{1,2}/\\d{1,2}/\\d{4} \\d{1,2}:\\d\\d:\\d\\d [AP]M"), general);
    }

    @Test
    void sqlFunctionsRefuseWrongArguments() {
        // Each row: function, arguments, expected source and expected message; the two functions
        // report their sources in different case.
        Object[][] cases = {
            {new AtanFunction(), new String[0], "ATAN", "You must set one parameter."},
            {new AtanFunction(), new String[] {"1", "2"}, "ATAN", "You must set one parameter."},
            {new AtanFunction(), new String[] {"one"}, "ATAN", "Invalid number: one"},
            {new CurrentDateFunction(), new String[] {"d", "D"}, "current_date", "You must set one parameter."},
        };
        for (Object[] c : cases) {
            ODataException e = assertThrows(ODataException.class, () -> ((FunctionBase) c[0]).evaluate((String[]) c[1]));
            assertEquals(c[2], e.getSource());
            assertEquals(c[3], e.getMessage());
        }
    }
}

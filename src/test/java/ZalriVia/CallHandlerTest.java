/*
 * Drives CallHandler over an ExecutionContext whose record writer appends every written record to
 * a list; the context has one registered operation, Counter, which emits one numbered row per
 * iteration. The tests run operations by object, by name and asynchronously, read rows back
 * through callbacks and output bags, flush output attributes as records, and check the messages of
 * misuse errors. JUnit builds a fresh instance for each test, so every test starts with an empty
 * list and a new context and handler.
 */
package ZalriVia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** CallHandler, the call engine over an ExecutionContext, as the driver creates it. */
class CallHandlerTest {

    /** Writes one row per number from 1 to the input's "count", each with the input's "tag". */
    static class Counter implements QueryOperation {
        public String getLabel() {
            return null;
        }

        public void execute(ServiceContext ctx) {
            // count is parsed from the input; a count of 0 gives no iterations and so no rows.
            for (int i = 1; i <= Integer.parseInt(ctx.getProperty("count")); i++) {
                ctx.setProperty("i", String.valueOf(i));
                // Copies the input's tag onto each row; the tests check that the first row's tag
                // is t.
                ctx.setProperty("tag", ctx.getProperty("tag"));
                // finish emits the current properties as one row, so each iteration adds one row.
                ctx.finish();
            }
        }
    }

    private final List<XmlNode> written = new ArrayList<>();

    private final ExecutionContext ctx = newContext();

    private final CallHandler handler = new CallHandler(ctx);

    private ExecutionContext newContext() {
        DefaultEntry connection = new DefaultEntry();
        connection.put("url", "http://127.0.0.1:1/");
        // Records reach this writer, which keeps a transformed XmlNode copy of each so the flush
        // test can inspect them.
        ExecutionContext c = new ExecutionContext(connection, (context, record) -> written.add(ContextUtil.transform(record, false)));
        // Registered under the name count; the handler resolves that name to /count.
        c.addOperation("count", new Counter());
        return c;
    }

    /**
     * A fresh bag from the handler with count and tag set, the two inputs Counter reads.
     */
    private PropertyBag input(int count) {
        PropertyBag in = handler.newPropertyBag();
        in.set("count", String.valueOf(count));
        in.set("tag", "t");
        return in;
    }

    @Test
    void queryContextRunsAnOperationAndGivesItsRows() {
        QueryContext qc = handler;
        // The connection entry given to the context can be read as the _connection properties of
        // the language service.
        PropertyBag connection = ((LanguageService) qc.getService("language.service")).getProperties("_connection");
        assertEquals("http://127.0.0.1:1/", connection.get("url"));
        PropertyBag[] rows = qc.execute(new Counter(), input(3));
        assertEquals(3, rows.length);
        assertEquals("3", rows[2].get("i"));
        assertEquals("t", rows[0].get("tag"));
        // After a run the handler's outputs keep the last row, here i = 3; a run that makes no
        // rows leaves them without i.
        assertEquals("3", handler.getOutputs().get("i"));
        assertEquals(0, qc.execute(new Counter(), input(0)).length);
        assertNull(handler.getOutputs().get("i"));
    }

    @Test
    void namedOperationsResolveInTheScopeAndRunSyncAndAsync() throws Exception {
        PropertyBag[] rows = handler.executeAndFetch("count", input(2));
        assertEquals("2", rows[1].get("i"));
        // A leading slash names the same operation.
        assertEquals(1, handler.executeAndFetch("/count", input(1)).length);
        assertEquals("/count", handler.resolvePath("count"));

        CountDownLatch ran = new CountDownLatch(1);
        ctx.addOperation("signal", new QueryOperation() {
            public String getLabel() {
                return null;
            }

            public void execute(ServiceContext c) {
                if (c.getProperty("go").equals("yes")) {
                    ran.countDown();
                }
            }
        });
        PropertyBag in = handler.newPropertyBag();
        in.set("go", "yes");
        handler.callAsync("signal", in);
        // callAsync can return before the operation runs; the latch shows that it ran, within 10
        // seconds.
        assertTrue(ran.await(10, TimeUnit.SECONDS));
    }

    @Test
    void callbacksSeeEachRowWhileTheOutputsHoldIt() {
        PropertyBag out1 = handler.newPropertyBag();
        PropertyBag out2 = handler.newPropertyBag();
        List<String> seen = new ArrayList<>();
        handler.executeWithCallbackTwoOutputs("count", input(3), item -> {
            // Each entry joins four views of i: the row, both output bags and the handler's result
            // string; matching digits such as 1111 show that all four are updated before the
            // callback runs.
            seen.add(item.get("i") + out1.get("i") + out2.get("i") + handler.getResultString("i"));
        }, out1, out2);
        assertEquals(List.of("1111", "2222", "3333"), seen);

        PropertyBag into = handler.newPropertyBag();
        // With an into bag, the last row lands there and the handler's own outputs stay empty.
        PropertyBag[] rows = handler.executeItemAndFetchInto(new Counter(), input(2), into);
        assertEquals(2, rows.length);
        assertEquals("2", into.get("i"));
        assertNull(handler.getOutputs().get("i"));
    }

    @Test
    void flushWritesTheOutputAttributesAsOneRecordAndClearsThem() {
        handler.setAttribute("name", "a");
        // Two values under one name, at positions 0 and 1.
        handler.setAttributeAt("v", "x", 0);
        handler.setAttributeAt("v", "y", 1);
        handler.flush();
        handler.flushWithTitle("T", "D");
        assertEquals(2, written.size());
        assertEquals("a", written.get(0).getAttribute("name"));
        // The value set at position 1 is read back with index 2, so getValue counts from 1.
        assertEquals("y", written.get(0).getValue("v", 2));
        // The first flush cleared the attributes, so the titled record carries only its title
        // fields.
        assertNull(written.get(1).getAttribute("name"));
        assertEquals("T", written.get(1).getAttribute("rss:title"));

        ctx.options.transformOutput = true;
        handler.setAttributeAt("v", "x", 0);
        handler.setAttributeAt("v", "y", 1);
        handler.flush();
        // With transformOutput set, the second value becomes the flat attribute v#2.
        assertEquals("y", written.get(2).getAttribute("v#2"));
        // After the flush no parameter names remain.
        assertEquals(0, handler.getParameters().getNames().length);
    }

    @Test
    void wrongCallsReportTheirErrors() {
        assertEquals("Not implemented.", assertThrows(ServiceException.class,
                () -> handler.executeWithCallbackUnsupported("count", null, item -> { })).getMessage());
        // A null name fails before any lookup, and rsb:call is given as the error source.
        ServiceException e = assertThrows(ServiceException.class, () -> handler.execute((String) null));
        assertEquals("The operation must be specified.", e.getMessage());
        assertEquals("rsb:call", e.getSource());
        assertTrue(assertThrows(ServiceException.class, () -> handler.execute("nothing")).getMessage().contains("'nothing'"));
        // A plain DefaultEntry is refused as input, unlike the bags made by newPropertyBag.
        assertTrue(assertThrows(ServiceException.class, () -> handler.executeWith("count", new DefaultEntry()))
                .getMessage().contains("not a valid Kestrel item"));
        // The handler's own results bag may not be given as the output item.
        assertEquals("Input item cannot be used as an output item for another operation.", assertThrows(ServiceException.class,
                () -> handler.executeWithCallbackOutput("count", input(1), item -> { }, handler.getResults())).getMessage());
    }
}

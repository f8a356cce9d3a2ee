/*
 * Checks that building an option fails without a long name or with an empty short name, and that
 * settings made for one build are cleared, so the next option from the same builder comes out
 * plain.
 */
package ZalriVia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class OptionBuilderTest {

    @Test
    void anOptionNeedsANameAndSettingsDoNotCarryOver() {
        OptionBuilder builder = new OptionBuilder();
        assertEquals(ErrorMessages.LONG_OPT_MISSING, assertThrows(ODataException.class, builder::build).getMessage());
        assertEquals(ErrorMessages.OPTION_NAME_MISSING,
                assertThrows(ODataException.class, () -> builder.build("")).getMessage());
        Option withArg = builder.longOpt("port").hasOptionalArg().setRequired().build("p");
        assertEquals(true, withArg.hasOptionalArg() && withArg.isRequired());
        // Built from the same builder right after the port option, so any leftover long name,
        // argument or required flag would fail here.
        Option plain = builder.build("q");
        assertEquals(false, plain.hasArg() || plain.isRequired() || plain.getLongOpt() != null);
    }
}

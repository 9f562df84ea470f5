/*
 * Checks three pieces of update logic with fixed inputs. The first is how VersionNumber orders
 * versions and which strings it accepts. The second is how AutoUpdate reads the config value and
 * decides through allows(current, candidate). The third is how Release.parse reads a JSON list of
 * releases. The JSON is written with single quotes and turned into double quotes before parsing.
 */
package dev.ixnorio.backpacks.update;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The rules under J22: version order, the Auto-Update policies, which releases count. */
class UpdateRulesTest {

    @Test
    void versionsCompareNumberByNumber() {
        // Parts compare as numbers, so 10 beats 4 even though "10" sorts before "4" as text, and
        // "1.0.1" is newer than "1.0".
        assertTrue(VersionNumber.isNewer("1.20.10", "1.20.4") && VersionNumber.isNewer("1.0.1", "1.0"));
        assertEquals(0, VersionNumber.ORDER.compare("1.20", "1.20.0"));
        // Trailing zero parts and a "-beta" suffix do not change the order.
        assertEquals(0, VersionNumber.ORDER.compare("1.0-beta", "1.0"));
        assertTrue(VersionNumber.isVersion("4.1.0-beta.2") && VersionNumber.isRelease("4"));
        // Rejected forms are a leading v, an empty part, a ten-digit number, a part of 31 zeros,
        // and, for isRelease, a pre-release suffix.
        assertFalse(VersionNumber.isVersion("v4.1") || VersionNumber.isVersion("1..2") || VersionNumber.isVersion("1234567890")
                || VersionNumber.isVersion("1." + "0".repeat(31)) || VersionNumber.isRelease("4.1.0-beta"));
    }

    @Test
    void eachPolicyTakesOnlyNewerVersionsOfItsReach() {
        // "false" maps to NONE, case and surrounding spaces are ignored, and an unknown value or
        // null gives null.
        assertEquals(AutoUpdate.NONE, AutoUpdate.of("false"));
        assertEquals(AutoUpdate.MINOR, AutoUpdate.of(" Minor "));
        assertNull(AutoUpdate.of("major"));
        assertNull(AutoUpdate.of(null));
        assertFalse(AutoUpdate.NONE.allows("4.0.0", "4.0.1") || AutoUpdate.PATCH.allows("4.0.0", "4.1.0"));
        assertTrue(AutoUpdate.PATCH.allows("4.0.9", "4.0.10") && AutoUpdate.MINOR.allows("4.0.0", "4.10.0"));
        for (AutoUpdate policy : List.of(AutoUpdate.PATCH, AutoUpdate.MINOR)) {
            // Refused candidates are a shorter form equal to the current version, an older
            // version, a major bump, and a pre-release.
            for (String refused : List.of("4.0", "3.9.9", "5.0.0", "4.0.0-beta")) {
                assertFalse(policy.allows("4.0.0", refused), policy + " " + refused);
            }
        }
    }

    @Test
    void onlyReleasesCarryingTheirJarOnTheListingsServerCount() throws Exception {
        // In the list, entry a is the first BackPacksPlus-1.2.0.jar link on the base server;
        // Other.jar and the duplicate b are passed over, and the v prefix is dropped. c uses
        // https, not the listings server, d has no tag, the next entry has no assets, and e also
        // carries the self link "page".
        String base = "http://127.0.0.1:8080/", jar = "{'name':'BackPacksPlus-1.2.0.jar','url':'" + base;
        String body = "[{'tag_name':'v1.2.0','assets':{'links':[{'name':'Other.jar','url':'x'}," + jar + "a'}," + jar + "b'}]}},"
                + "{'tag_name':'1.2.0','assets':{'links':[" + jar.replace("http", "https") + "c'}]}},"
                + "{'assets':{'links':[" + jar + "d'}]}},{'tag_name':'1.2.0'},"
                + "{'tag_name':'1.2.0','_links':{'self':'page'},'assets':{'links':[" + jar + "e'}]}}]";
        assertEquals(List.of(new Release("1.2.0", URI.create(base + "a"), ""), new Release("1.2.0", URI.create(base + "e"), "page")),
                Release.parse(body.replace('\'', '"'), URI.create(base + "releases")));
        // Bad inputs are an object instead of an array, an array holding a number, and a link URL
        // that cannot be parsed; each must raise IOException.
        for (String bad : List.of("{}", "[1]", "[{'tag_name':'1.2.0','assets':{'links':[" + jar.replace(base, "http://[x") + "]}}]")) {
            assertThrows(IOException.class, () -> Release.parse(bad.replace('\'', '"'), URI.create(base)), bad);
        }
    }
}

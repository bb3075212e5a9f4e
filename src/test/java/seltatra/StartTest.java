/*
 * Starting the phone with a null locale must yield the English start menu labels, in order.
 */
package seltatra;

import static org.junit.Assert.assertArrayEquals;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest {

    @Test
    public void withNoLocaleTheStartListCarriesTheVersionAndTheMainItems() {
        Phone.start(null);
        // Found by the same version-bearing title as under the Polish locale.
        List start = Phone.screen(List.class, "mOrgan v. " + System.getProperty("version"));
        assertArrayEquals(new String[] {"New", "Today", "Calendar", "Import", "Settings"}, Phone.items(start));
    }
}

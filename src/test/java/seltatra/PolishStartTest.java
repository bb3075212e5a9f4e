/*
 * Starting the phone with locale pl-PL must yield the Polish start menu labels, in order.
 */
package seltatra;

import static org.junit.Assert.assertArrayEquals;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class PolishStartTest {

    @Test
    public void aPolishLocaleLoadsThePolishTable() {
        Phone.start("pl-PL");
        // Looked up by its title, which embeds the version system property.
        List start = Phone.screen(List.class, "mOrgan v. " + System.getProperty("version"));
        assertArrayEquals(new String[] {"Nowy", "Dziś", "Kalendarz", "Import", "Ustawienia"},
                Phone.items(start));
    }
}

package seltatra;

import static org.junit.Assert.assertArrayEquals;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest {

    @Test
    public void startListCarriesTheVersionAndTheMainItems() {
        Phone.start("en-US");
        List start = Phone.screen(List.class, "mOrgan v. " + System.getProperty("version"));
        assertArrayEquals(new String[] {"New", "Today", "Calendar", "Import", "Settings"}, items(start));
    }

    static String[] items(List list) {
        String[] items = new String[list.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = list.getString(i);
        }
        return items;
    }
}

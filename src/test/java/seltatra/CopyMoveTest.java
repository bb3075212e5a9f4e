/*
 * Copies and moves a saved note to another day through the Files list and checks the stores that
 * Storage keeps. Each day's notes are read by title under the day's d/m/yyyy path, and a month
 * store lists the days that have notes. The rounded flag on a calendar day button shows that the
 * day has notes.
 */
package seltatra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.util.Arrays;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

public class CopyMoveTest {

    @BeforeClass
    public static void start() {
        Phone.start("en");
    }

    @Test
    public void copyPutsTheNoteOnTheTargetDayAndCirclesItWhenItsMonthIsShown() {
        CalcCanvas calendar = Phone.calendar("3/4/2032");
        List files = Phone.calendarNote("pay the rent", "rent");
        // The copy leaves the source note in place, and since April 2032 is the month shown, day
        // 20 is circled without leaving the calendar.
        Phone.copyTo(files, "rent", "Copy", "20/4/2032");
        Phone.alert("Copied");
        Phone.screen(List.class, "Files 3/4/2032");
        assertEquals("pay the rent", Storage.readPairValue("20/4/2032", "rent"));
        assertEquals("pay the rent", Storage.readPairValue("3/4/2032", "rent"));
        assertTrue(Arrays.asList(Storage.readAllStrings("4/2032")).containsAll(Arrays.asList("3", "20")));
        assertTrue(calendar.engine.getButton(20).rounded);
    }

    @Test
    public void moveToAnotherMonthDropsTheEmptiedDayAndMonth() {
        CalcCanvas calendar = Phone.calendar("10/2/2031");
        List files = Phone.calendarNote("renew the passport", "passport");
        // Moving the only note of 10 February empties that day and its month, so both stores go;
        // 11 is not circled because February is still shown and the 11th of February has no notes.
        Phone.copyTo(files, "passport", "Move", "11/3/2031");
        Phone.alert("Moved");
        Phone.waitFor(CalcCanvas.class, c -> true);
        assertEquals("renew the passport", Storage.readPairValue("11/3/2031", "passport"));
        assertArrayEquals(new String[] {"11"}, Storage.readAllStrings("3/2031"));
        assertFalse(Storage.canOpenStore("10/2/2031"));
        assertFalse(Storage.canOpenStore("2/2031"));
        assertFalse(calendar.engine.getButton(10).rounded);
        assertFalse(calendar.engine.getButton(11).rounded);
    }

    @Test
    public void fromTodaysFilesACopyGoesToTheDaySelectedOnTheCalendar() {
        // Tomorrow is used so that the calendar's selected day differs from today, which is where
        // New from the start screen saves the note.
        LocalDate other = LocalDate.now().plusDays(1);
        String otherPath = other.getDayOfMonth() + "/" + other.getMonthValue() + "/" + other.getYear();
        CalcCanvas calendar = Phone.calendar(otherPath);
        Phone.select(Phone.toStart(), "New");
        List files = Phone.saveNote(Phone.waitFor(TextBox.class, b -> true), "call the bank", "bank");
        assertFalse("the calendar circles no day without notes", calendar.engine.calendarPanel.getSelectedCell().rounded);
        Phone.copyTo(files, "bank", "Copy", otherPath);
        Phone.alert("Copied");
        assertEquals("call the bank", Storage.readPairValue(otherPath, "bank"));
    }

    @Test
    public void aBadDateGivesBadFormatAndSavesNothing() {
        Phone.calendar("5/5/2034");
        List files = Phone.calendarNote("water the plants", "plants");
        TextBox box = Phone.copyTo(files, "plants", "Copy", "31/2/2026");
        Phone.alert("Bad format");
        assertTrue(Phone.current() == box);
        // Nothing is written for a refused date, so no month store for February 2026 exists.
        assertFalse(Storage.canOpenStore("2/2026"));
    }
}

/*
 * Deletes notes from a day's Files list and checks that a day's store and its month's store go
 * away only with their last note, and that the calendar's circle follows.
 */
package seltatra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class DeleteTest {

    @BeforeClass
    public static void start() {
        Phone.start("en");
    }

    @Test
    public void deletingTheDaysLastNoteDropsTheDayAndItsMonth() {
        CalcCanvas calendar = Phone.calendar("7/6/2033");
        Phone.calendarNote("first", "a");
        List files = Phone.calendarNote("second", "b");
        Phone.highlight(files, "a");
        Phone.command(files, "Delete");
        Phone.alert("Deleted");
        files = Phone.screen(List.class, "Files 7/6/2033");
        assertArrayEquals(new String[] {"b"}, Phone.items(files));
        // With one note left, the Files list comes back and day 7 stays circled.
        assertTrue(calendar.engine.getButton(7).rounded);

        // No highlight is needed, as b is the only item left.
        Phone.command(files, "Delete");
        Phone.alert("Deleted");
        Phone.waitFor(CalcCanvas.class, c -> true);
        assertFalse(Storage.canOpenStore("7/6/2033"));
        assertFalse(Storage.canOpenStore("6/2033"));
        assertFalse(calendar.engine.getButton(7).rounded);
    }

    @Test
    public void deleteAllKeepsTheMonthWhileAnotherDayHasNotes() {
        // A note on the 9th of the same month keeps the month store alive after the 8th's notes
        // are gone.
        Phone.calendar("9/7/2033");
        Phone.calendarNote("other day", "c");
        CalcCanvas calendar = Phone.calendar("8/7/2033");
        Phone.calendarNote("first", "a");
        List files = Phone.calendarNote("second", "b");
        Phone.command(files, "Delete all");
        Phone.alert("Deleted");
        Phone.waitFor(CalcCanvas.class, c -> true);
        assertFalse(Storage.canOpenStore("8/7/2033"));
        // Delete all removes only the 8th's store; the month store still lists 9, which stays
        // circled.
        assertArrayEquals(new String[] {"9"}, Storage.readAllStrings("7/2033"));
        assertFalse(calendar.engine.getButton(8).rounded);
        assertTrue(calendar.engine.getButton(9).rounded);
    }
}

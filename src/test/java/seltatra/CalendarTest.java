/*
 * Drives the calendar through the emulator and also checks the panel directly. Key presses go
 * through Phone.key and are checked with Phone.eventually, because the canvas handles them on the
 * event thread; each check reads the Engine held by the MIDlet's home screen. The grid tests take
 * cells as indexed by weekday column and then week row, with Sunday in column 0, as
 * monthRulesPlaceTheFirstAndCountFebruary pins down.
 */
package seltatra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

public class CalendarTest {

    @BeforeClass
    public static void start() {
        Phone.start("en");
    }

    static Engine engine() {
        return Phone.midlet.homeScreen.engine;
    }

    /**
     * Presses the key that the canvas maps to the game action, then retries until the selected
     * cell shows the expected text; an empty string means a blank cell outside the month.
     */
    static void gameKey(CalcCanvas canvas, int action, String selected) {
        Phone.key(canvas.getKeyCode(action));
        Phone.eventually(() -> assertEquals(selected, engine().getSelectedText()));
    }

    /**
     * Checks the Engine's month (0-based) and year and also the panel's month, so a key that
     * changed the panel without the Engine copying it back fails here.
     */
    static void monthKey(int key, int month, int year) {
        Phone.key(key);
        Phone.eventually(() -> {
            assertEquals(month, engine().month);
            assertEquals(year, engine().year);
            assertEquals(month, engine().calendarPanel.month);
        });
    }

    @Test
    public void eachArrowMovesTheSelectionItsOwnWayAndNotPastTheLastWeek() {
        CalcCanvas canvas = Phone.calendar("15/3/2027");
        gameKey(canvas, Canvas.RIGHT, "16");
        gameKey(canvas, Canvas.LEFT, "15");
        gameKey(canvas, Canvas.DOWN, "22");
        gameKey(canvas, Canvas.UP, "15");
        gameKey(canvas, Canvas.DOWN, "22");
        gameKey(canvas, Canvas.DOWN, "29");
        // March 2027 ends on Wednesday the 31st, so 29 is already in the last week and a further
        // DOWN keeps it selected.
        gameKey(canvas, Canvas.DOWN, "29");
    }

    @Test
    public void monthKeysStepTheYearAndYearKeysStopAt1970() {
        Phone.calendar("10/12/2026");
        // KEY_NUM3 and KEY_NUM1 step one month forward and back, crossing from December 2026 into
        // January 2027 and back; KEY_NUM7 and KEY_NUM9 step a whole year.
        monthKey(Canvas.KEY_NUM3, 0, 2027);
        monthKey(Canvas.KEY_NUM1, 11, 2026);
        Phone.gotoDate("1/1/1971");
        Phone.waitFor(CalcCanvas.class, c -> true);
        // One year back from January 1971 reaches January 1970; a second year step back and a
        // month step back must both leave it there, and KEY_NUM9 then returns to 1971.
        monthKey(Canvas.KEY_NUM7, 0, 1970);
        monthKey(Canvas.KEY_NUM7, 0, 1970);
        monthKey(Canvas.KEY_NUM1, 0, 1970);
        monthKey(Canvas.KEY_NUM9, 0, 1971);
    }

    @Test
    public void fireOnADayOpensANewNoteForThatDay() {
        CalcCanvas canvas = Phone.calendar("15/3/2027");
        Phone.key(canvas.getKeyCode(Canvas.FIRE));
        Phone.screen(TextBox.class, "15/3/2027");
    }

    @Test
    public void optionsOnABlankCellOfferOnlyGotoAndSettings() {
        // 1 March 2027 is a Monday, so LEFT lands on the blank Sunday cell before it, and the
        // options there lack the day commands.
        CalcCanvas canvas = Phone.calendar("1/3/2027");
        gameKey(canvas, Canvas.LEFT, "");
        Phone.command(canvas, "Options");
        assertArrayEquals(new String[] {"Goto", "Settings"}, Phone.items(Phone.screen(List.class, "Options")));
        Phone.command(Phone.current(), "Back");
        // Back returns to the calendar, and RIGHT moves onto the 1st again before the full
        // five-item menu is expected.
        gameKey(Phone.waitFor(CalcCanvas.class, c -> true), Canvas.RIGHT, "1");
        Phone.command(canvas, "Options");
        assertArrayEquals(new String[] {"New", "Files", "Goto", "Import", "Settings"},
                Phone.items(Phone.screen(List.class, "Options")));
    }

    @Test
    public void gotoShowsTheMonthWithTheDaySelectedAndRefusesBadDates() {
        Phone.calendar("15/3/2027");
        assertEquals(2, engine().calendarPanel.month);
        assertEquals(2027, engine().calendarPanel.year);
        assertEquals("15", engine().getSelectedText());
        TextBox box = Phone.gotoDate("abc");
        Phone.alert("Bad format");
        assertTrue(Phone.current() == box);
        // 2027 is not a leap year, so 31 February is refused just like unparseable text, and the
        // box stays up for correction.
        box.setString("31/2/2027");
        Phone.command(box, "OK");
        Phone.alert("Bad format");
        assertTrue(Phone.current() == box);
        // The Engine's month must still be 2 (March): a refused date puts it back to the month
        // shown.
        assertEquals(2, engine().month);
    }

    @Test
    public void theWholeGridOfASixWeekMonthPaintsOnTheCanvas() {
        // May 2027 starts on a Saturday and needs six week rows, with the 31st in column 1 of the
        // sixth row.
        CalcCanvas canvas = Phone.calendar("31/5/2027");
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(image.getGraphics());
        int font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
        int[] pixel = new int[1];
        int cellWidth = canvas.getWidth() / 7;
        // The sample point is the middle of column 1 and, with two header rows of font height plus
        // 2 and five week rows of font height plus 4, the first pixel row of the sixth week; with
        // the alpha byte masked off, 0 is black.
        image.getRGB(pixel, 0, 1, cellWidth + cellWidth / 2, 2 * (font + 2) + 5 * (font + 4) + 1, 1, 1);
        assertEquals("the selected 31st in the sixth week is filled", 0, pixel[0] & 0xffffff);
    }

    @Test
    public void monthRulesPlaceTheFirstAndCountFebruary() {
        // A panel built directly, apart from the Engine, lets fillCalendar be checked for each
        // month and year that is set.
        CalendarPanel panel = new CalendarPanel(0, 0, 176, 200);
        panel.year = 2026;
        panel.month = 1;
        panel.fillCalendar(1);
        assertEquals("1", panel.cells[0][0].text);
        assertNull(panel.findCell(29));
        panel.year = 2027;
        panel.month = 4;
        panel.fillCalendar(1);
        assertEquals("1", panel.cells[6][0].text);
        assertEquals("31", panel.cells[1][5].text);
        // 2026 and 1900 give February 28 days, since 1900 is a century year not divisible by 400;
        // 2000 and 2024 give 29. findCell returns null for a day the month lacks.
        panel.month = 1;
        panel.year = 1900;
        panel.fillCalendar(1);
        assertNull(panel.findCell(29));
        panel.year = 2000;
        panel.fillCalendar(1);
        assertNotNull(panel.findCell(29));
        panel.year = 2024;
        panel.fillCalendar(1);
        assertNotNull(panel.findCell(29));
        assertNull(panel.findCell(30));
    }
}

/*
 * Creates, lists, views and edits notes for today from the start screen. Notes are saved through
 * Phone.saveNote, which types the text and then the title, and the checks read Storage directly.
 * Each day's notes are keyed by title under the day's d/m/yyyy path, and the m/yyyy month store
 * lists the days with notes.
 */
package seltatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

public class NotesTest {

    static final LocalDate TODAY = LocalDate.now();
    /**
     * d/m/yyyy without zero padding, matching the titles the program gives its screens and the
     * paths of its stores.
     */
    static final String TODAY_PATH = TODAY.getDayOfMonth() + "/" + TODAY.getMonthValue() + "/" + TODAY.getYear();

    @BeforeClass
    public static void start() {
        Phone.start("en");
    }

    static TextBox newNoteBox() {
        Phone.select(Phone.toStart(), "New");
        return Phone.screen(TextBox.class, TODAY_PATH);
    }

    @Test
    public void aNewNoteForTodayIsListedByTodayAndShownByView() {
        List files = Phone.saveNote(newNoteBox(), "Buy milk and bread", "shopping");
        // After saving, the Files title has one space before the date, while the list opened from
        // Today has two.
        assertEquals("Files " + TODAY_PATH, files.getTitle());
        assertTrue(Arrays.asList(Storage.readAllStrings(TODAY.getMonthValue() + "/" + TODAY.getYear()))
                .contains(Integer.toString(TODAY.getDayOfMonth())));

        Phone.select(Phone.toStart(), "Today");
        Phone.select(Phone.screen(List.class, "Files  " + TODAY_PATH), "shopping");
        Form view = Phone.screen(Form.class, "shopping");
        assertEquals("Buy milk and bread", ((StringItem) view.get(0)).getText());
    }

    @Test
    public void anEmptyTitleIsTakenFromTheTextAndAnEmptyNoteIsNotSaved() {
        // With an empty title the note is stored under a title made from its text, which for this
        // text is Remember....
        List files = Phone.saveNote(newNoteBox(), "Remember the dentist", "");
        assertTrue(Phone.items(files).length > 0);
        assertEquals("Remember the dentist", Storage.readPairValue(TODAY_PATH, "Remember..."));

        TextBox box = newNoteBox();
        // An empty text with an empty title is refused: the title box stays current and no empty
        // title is stored.
        Phone.command(box, "OK");
        TextBox title = Phone.screen(TextBox.class, "Title");
        Phone.command(title, "OK");
        assertTrue(Phone.current() == title);
        assertFalse(Arrays.asList(Storage.readAllStrings(TODAY_PATH)).contains(""));
    }

    @Test
    public void editWithANewTitleReplacesTheOldEntry() {
        List files = Phone.saveNote(newNoteBox(), "call the plumber", "todo");
        Phone.select(files, "todo");
        Phone.command(files, "Edit");
        TextBox text = Phone.screen(TextBox.class, "todo");
        assertEquals("call the plumber", text.getString());
        text.setString("call the plumber at 9");
        Phone.command(text, "OK");
        TextBox title = Phone.screen(TextBox.class, "Title");
        assertEquals("todo", title.getString());
        title.setString("plumber");
        Phone.command(title, "OK");
        Phone.alert("Saved");
        Phone.screen(List.class, "Files " + TODAY_PATH);
        assertNull(Storage.readPairValue(TODAY_PATH, "todo"));
        assertEquals("call the plumber at 9", Storage.readPairValue(TODAY_PATH, "plumber"));
    }
}

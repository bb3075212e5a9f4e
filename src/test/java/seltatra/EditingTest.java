/*
 * Checks the About screen and the note box's Mark, Cut, Paste and CRLF commands, setting the caret
 * through reflection with Phone.caret.
 */
package seltatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

public class EditingTest {

    @BeforeClass
    public static void start() {
        Phone.start("en");
    }

    @Test
    public void aboutShowsTheVersionAndOkReturnsToTheStart() {
        Phone.select(Phone.toStart(), "Settings");
        Phone.select(Phone.screen(List.class, "Settings"), "About");
        Form about = Phone.screen(Form.class, "About");
        String text = ((StringItem) about.get(0)).getText();
        // The version comes from the test JVM's version system property, and a newline must follow
        // it.
        assertTrue(text, text.startsWith("mOrgan v. " + System.getProperty("version") + "\n"));
        Phone.command(about, "OK");
        Phone.waitFor(List.class, l -> l.getTitle().startsWith("mOrgan"));
    }

    @Test
    public void markAtTheFirstCharacterCutsAndPastePutsItBack() {
        TextBox box = NotesTest.newNoteBox();
        box.setString("hello world");
        // Mark at 0 and Cut at 6 remove the first six characters, "hello ", leaving "world"; Paste
        // at 0 puts them back.
        Phone.caret(box, 0);
        Phone.command(box, "Mark");
        Phone.caret(box, 6);
        Phone.command(box, "Cut");
        assertEquals("world", box.getString());
        Phone.caret(box, 0);
        Phone.command(box, "Paste");
        assertEquals("hello world", box.getString());
    }

    @Test
    public void crlfPutsALineBreakAtTheCaret() {
        TextBox box = NotesTest.newNoteBox();
        box.setString("ab");
        Phone.caret(box, 1);
        // CRLF inserts a carriage return and a line feed at caret 1, between a and b.
        Phone.command(box, "CRLF");
        assertEquals("a\r\nb", box.getString());
    }
}

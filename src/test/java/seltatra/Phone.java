package seltatra;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.Predicate;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Test harness: starts the MIDlet in a headless MicroEmulator (one per test JVM) and drives its screens. */
final class Phone {

    static Seltatra midlet;

    private Phone() {
    }

    /** Starts the MIDlet with the given microedition.locale (null: unset) and waits for its first screen. */
    static Seltatra start(String locale) {
        // The locale is cleared when null, so a value set by an earlier start does not carry over.
        if (locale == null) {
            System.clearProperty("microedition.locale");
        } else {
            System.setProperty("microedition.locale", locale);
        }
        // A context with no UI. platformRequest always returns false, so no request is handed off
        // anywhere else.
        EmulatorContext context = new EmulatorContext() {
            final DisplayComponent component = new NoUiDisplayComponent();
            final InputMethod inputMethod = new J2SEInputMethod();
            final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return component;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        Common common = new Common(context);
        // Record stores are kept in memory, so they last only for this JVM and are shared by every
        // test in it. The "jad" system property must name the descriptor. The arguments are passed
        // in a mutable ArrayList rather than the immutable List.of.
        common.initParams(new java.util.ArrayList<>(java.util.List.of("--rms", "memory", "--usesystemclassloader", "seltatra.Seltatra",
                "--propertiesjad", System.getProperty("jad"))),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        common.initMIDlet(true);
        midlet = (Seltatra) MIDletBridge.getCurrentMIDlet();
        // Returns only after the MIDlet has shown a first screen.
        waitFor(Displayable.class, d -> true);
        return midlet;
    }

    /** Shows the start screen as the program builds it, after leaving the calendar. */
    static List toStart() {
        // calendarView is cleared before the start screen is requested, just as leaving the
        // calendar does.
        midlet.calendarView = false;
        Displayable start = midlet.getStartScreen();
        Seltatra.display.setCurrent(start);
        // Waits for this exact list, because setCurrent takes effect on the event thread.
        return waitFor(List.class, l -> l == start);
    }

    /** Types the note's text into a new-note box, then the title, and returns the day's Files list. */
    static List saveNote(TextBox box, String text, String title) {
        box.setString(text);
        command(box, "OK");
        TextBox titleBox = screen(TextBox.class, "Title");
        titleBox.setString(title);
        command(titleBox, "OK");
        alert("Saved");
        return waitFor(List.class, l -> l.getTitle().startsWith("Files"));
    }

    /** Opens Goto from the calendar's options and enters the date; returns the Goto box. */
    static TextBox gotoDate(String date) {
        command(current(), "Options");
        select(screen(List.class, "Options"), "Goto");
        return enterDate(date);
    }

    /** Types the date into the dd/mm/yyyy box and presses OK; returns the box. */
    static TextBox enterDate(String date) {
        TextBox box = screen(TextBox.class, "dd/mm/yyyy");
        box.setString(date);
        command(box, "OK");
        return box;
    }

    /** Opens the calendar from the start list and goes to the date. */
    static CalcCanvas calendar(String date) {
        select(toStart(), "Calendar");
        waitFor(CalcCanvas.class, c -> true);
        gotoDate(date);
        return waitFor(CalcCanvas.class, c -> true);
    }

    /** From the calendar or a Files list opened there (Back), saves a note on the selected day. */
    static List calendarNote(String text, String title) {
        // From a Files list, Back first returns to the canvas.
        if (current() instanceof List) {
            command(current(), "Back");
        }
        command(waitFor(CalcCanvas.class, c -> true), "Options");
        select(screen(List.class, "Options"), "New");
        // The new-note box is titled with the selected day's path, e.g. 7/6/2033.
        return saveNote(screen(TextBox.class, midlet.homeScreen.engine.getSelectedPath()), text, title);
    }

    /** Selects the note on the Files list and runs Copy or Move to the date. */
    static TextBox copyTo(List files, String note, String command, String date) {
        highlight(files, note);
        command(files, command);
        return enterDate(date);
    }

    static void caret(TextBox box, int position) {
        try {
            // setCaretPosition is not public in TextBox, so it is called through reflection. Any
            // failure fails the test.
            Method m = TextBox.class.getDeclaredMethod("setCaretPosition", int.class);
            m.setAccessible(true);
            m.invoke(box, position);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits up to five seconds for the current screen to be a type that matches. */
    static <T extends Displayable> T waitFor(Class<T> type, Predicate<T> matches) {
        Displayable[] found = new Displayable[1];
        eventually(() -> {
            found[0] = current();
            // A wrong type or a failed predicate throws, and eventually then retries.
            if (!type.isInstance(found[0]) || !matches.test(type.cast(found[0]))) {
                throw new AssertionError("expected a " + type.getSimpleName() + ", showing " + (found[0] == null
                        ? null : found[0].getClass().getSimpleName() + " " + found[0].getTitle()));
            }
        });
        return type.cast(found[0]);
    }

    static <T extends Displayable> T screen(Class<T> type, String title) {
        return waitFor(type, d -> title.equals(d.getTitle()));
    }

    /** Waits for an alert with this text and for its timeout, which shows its next screen. */
    static void alert(String text) {
        Alert alert = waitFor(Alert.class, a -> text.equals(a.getString()));
        waitFor(Displayable.class, d -> d != alert);
    }

    /** Runs the command with this label on the screen, as a soft key or menu would. */
    static void command(Displayable d, String label) {
        // getCommands is read through reflection. The first command with a matching label runs,
        // called directly through the MIDlet's commandAction.
        for (Object c : (Vector<?>) invoke(d, "getCommands", Vector.class)) {
            if (((Command) c).getLabel().equals(label)) {
                midlet.commandAction((Command) c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d.getTitle());
    }

    static String[] items(List list) {
        String[] items = new String[list.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = list.getString(i);
        }
        return items;
    }

    /** Moves the list's selection to the item with this text. */
    static void highlight(List list, String item) {
        int index = java.util.Arrays.asList(items(list)).indexOf(item);
        if (index < 0) {
            throw new AssertionError("no item " + item + " in " + list.getTitle());
        }
        list.setSelectedIndex(index, true);
    }

    /** Selects the item with this text and fires the list's select command. */
    static void select(List list, String item) {
        highlight(list, item);
        // SELECT_COMMAND is what an implicit List sends when an item is chosen.
        midlet.commandAction(List.SELECT_COMMAND, list);
    }

    /** Retries the check for up to five seconds, as screens and key presses arrive on the event thread. */
    static void eventually(Runnable check) {
        // Polls every 20 ms for 5000 ms, about 250 tries. Only an AssertionError is retried; other
        // exceptions fail at once, and after the deadline the last failure is rethrown.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            try {
                check.run();
                return;
            } catch (AssertionError e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Record listeners registered on the store that Storage holds open. */
    static int storeListeners() {
        try {
            Field store = Storage.class.getDeclaredField("recordstore");
            store.setAccessible(true);
            Field listeners = org.microemu.util.RecordStoreImpl.class.getDeclaredField("recordListeners");
            listeners.setAccessible(true);
            // recordstore is a static field, so it is read with a null target.
            return ((Vector<?>) listeners.get(store.get(null))).size();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void key(int keyCode) {
        // Only a press is sent, with no release.
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
    }

    private static Object invoke(Displayable d, String name, Class<?> type) {
        try {
            // The method is looked up on Displayable itself, so it must be declared there and not
            // in a subclass.
            Method m = Displayable.class.getDeclaredMethod(name);
            m.setAccessible(true);
            return type.cast(m.invoke(d));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}

/*
 * A MIDlet that runs a calendar-based note keeper. It builds every list, text box and form, and
 * routes all of their commands through one commandAction. Each create method sets screenMode
 * before it builds its screen, and commandAction, acceptText, handleFormOk and handleListSelect
 * branch on that mode, so the mode follows the screen last built, not necessarily the one on
 * display. Notes are saved through Storage under a day path taken from the calendar engine, and a
 * month key keeps the set of day numbers that have notes, which save, delete, copy and move keep
 * in step. The fields itemName, formerTitle and returnMode carry state from one screen to the next
 * screen it opens.
 */
package seltatra;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Proxy to the other classes.
 */
public class Seltatra extends MIDlet implements CommandListener {
  /** The running instance. */
  private static Seltatra instance;


  /**
   * Set in the constructor so the static showAlert can reach it before and after startApp.
   */
  public static Display display;


  /**
   * Calendar canvas created in startApp; its engine field supplies the day paths, month paths and
   * date cells used throughout.
   */
  public CalcCanvas homeScreen;


  /**
   * The list most recently built by buildList; commandAction compares the sending displayable
   * against it, so only the latest list's OK or select is acted on.
   */
  private List optionList;


  /**
   * The form most recently built by createForm; handleFormOk and the edit-note Cancel read its
   * title and its first item.
   */
  private Form infoForm;


  /**
   * The text box most recently built by createTextBox; acceptText and the mark, cut, copy and
   * paste commands all work on it.
   */
  private TextBox textBox;


  private TextField inputField;


  /**
   * Thread running the Loader that startLoading creates for an import.
   */
  private Thread worker;


  /**
   * Non-interactive gauge with a maximum of 10 and a start value of 0, appended only to the
   * progress form.
   */
  public Gauge progressGauge;


  /**
   * Each create method replaces this with a new instance, and commandAction compares by identity,
   * so an OK from an older screen no longer matches.
   */
  private Command okCommand;


  /**
   * On lists this has the BACK type, and on boxes and forms the CANCEL type; in every case
   * commandAction decides where it leads from screenMode and returnMode.
   */
  private Command cancelCommand;


  private Command spareCommand;


  /**
   * Created once in startApp and attached only to the calendar canvas.
   */
  private Command optionsCommand;


  /**
   * Back on the calendar canvas, which also leaves calendar view.
   */
  private Command backCommand;


  /**
   * Added to both the file list and the URL list; commandAction picks the store to delete from
   * according to screenMode.
   */
  private Command deleteCommand;


  private Command deleteAllCommand;


  private Command editCommand;


  private Command crlfCommand;


  private Command markCommand;


  /**
   * Shared by the file list, where it copies an entry to another date, and by the note editors,
   * where it copies the marked text; screenMode tells the two apart.
   */
  private Command copyCommand;


  private Command cutCommand;


  private Command pasteCommand;


  private Command moveCommand;


  private Command saveUrlCommand;


  private Command fromListCommand;


  /**
   * Maps string keys to the translated text for the active locale; it is filled by loadStrings,
   * and a key it lacks makes getString return null.
   */
  public static Hashtable strings;


  /** Code of the active screen. */
  private int screenMode;


  /**
   * When true, getCurrentPath uses the day selected on the calendar; when false it uses today, so
   * the file list and save target follow this flag.
   */
  public boolean calendarView = false;


  private String spareText;


  private String spareLabel;


  public int spareValue;


  public boolean spareFlag;


  private String[][] table = null;


  private int rowIndex;


  private int counter;


  /**
   * Holds the note body while the title editor is open (set by openEditor), but holds the selected
   * entry's key during copy and move.
   */
  private String itemName;


  /**
   * Title the note had when the editor opened, empty for a new note; acceptText deletes the record
   * under this title when the note is saved under a different one.
   */
  private String formerTitle;


  /** For cut & paste functionality. */
  private int markPosition = -1;


  /**
   * Text from the last copy or cut; it is null until the first one, and paste does nothing while
   * it is null.
   */
  private String clipboard;


  /**
   * Where Cancel on the edit or title box leads: MODE_FILES after Edit in the list, MODE_VIEW_TEXT
   * after Edit in the viewer, and MODE_NONE after an import, which falls through to the start
   * screen.
   */
  private int returnMode;


  /**
   * Screen codes stored in screenMode and returnMode; the code only compares them, so each value
   * just has to be distinct.
   */
  final static int MODE_NONE = 0;


  final static int MODE_CONFIRM = 1;


  final static int MODE_SETTINGS = 2;


  final static int MODE_INFO = 3;


  final static int MODE_OPTIONS = 4;


  final static int MODE_START = 5;


  final static int MODE_NEW_TEXT = 6;


  final static int MODE_TITLE = 7;


  final static int MODE_FILES = 8;


  final static int MODE_VIEW_TEXT = 9;


  final static int MODE_EDIT_NOTE = 10;


  final static int MODE_GOTO = 11;


  final static int MODE_IMPORT = 12;


  final static int MODE_PROGRESS = 13;


  final static int MODE_IMPORT_RESULT = 14;


  final static int MODE_URL_LIST = 15;


  final static int MODE_COPY = 16;


  final static int MODE_MOVE = 17;


  /**
   * Record store name under which saved import URLs are kept as keys, read back by the URL list.
   */
  public final static String URL_STORE = "s0e1r5v0";


  /**
   * Runs before startApp, so instance and display are ready for static callers from the start.
   */
  public Seltatra() {
    instance = this;
    display = Display.getDisplay(this);
  }


  public void startApp() {
    // Strings must load first because every command label below comes from getString.
    loadStrings();
    homeScreen = new CalcCanvas(this);
    optionsCommand = new Command(getString("OPTIONS"), Command.OK, 1);
    backCommand = new Command(getString("BACK"), Command.CANCEL, 1);
    homeScreen.addCommand(optionsCommand);
    homeScreen.addCommand(backCommand);
    display.setCurrent(getStartScreen());
  }


  public void pauseApp() {
  }


  public void destroyApp(boolean unconditional) {
    // Drops references to the screens and closes the store so that Storage holds nothing open
    // after exit.
    homeScreen = null;
    releaseFields();
    Storage.closeStore();
    instance = null;
  }


  /**
   * Display a record-less alert with a picture defined by the type
   * parameter.  There is a 2 second timeout.
   */
  public static void showAlert(String title, String message,
                               AlertType type, Displayable to) {
    // The alert is built with an empty body and no image, and the message is set afterwards; a
    // timeout of 2000 ms dismisses it on its own.
    Alert alert = new Alert(title, "", null, type);
    alert.setTimeout(2000);
    alert.setString(message);
    // Shown after its next screen, not through setCurrent(alert, to), which in the emulator leaves
    // the keys bound to a text box it hides.
    display.setCurrent(to);
    display.setCurrent(alert);
  }


  /** Shortcut to the translated string. */
  public static String getString(String s) {
    // Returns the entry for s from the table loaded at start-up; a key missing from the resource
    // yields null.
    return (String) strings.get(s);
  }


  /** Load internationalized strings from files. */
  private void loadStrings() {
    InputStream in;
    String k, l;
    String locale = System.getProperty("microedition.locale");
    // Any locale containing "pl" loads the Polish table; every other locale, or none, loads "us".
    if (locale != null && locale.indexOf("pl") >= 0) {
      locale = "pl";
    } else {
      // everything other than Polish is English
      locale = "us";
    }
    in = this.getClass().getResourceAsStream("/seltatra/" + locale);
    // The resource holds consecutive pairs of modified-UTF-8 strings, key then text, and the loop
    // reads pairs until EOFException ends it.
    strings = new Hashtable();
    DataInputStream din = new DataInputStream(in);
    try {
      try {
        while(true) {
          k = din.readUTF();
          l = din.readUTF();
          strings.put(k, l);
        }
      } catch (EOFException e) {
        // this is ok
        din.close();
        // VERSION is added only when reading ends normally at EOF; it is "v. " followed by the
        // MIDlet-Version attribute and is used by the start title and the about text.
        String version = "v. " + getAppProperty("MIDlet-Version");
        strings.put("VERSION", version);
      } catch (Exception e) {
        din.close();
        throw e;
      }
    } catch (Exception e) {
       System.out.println("Exception:" + e.toString());
    }
  }


  /** Depending on the settings this may be either main list or the
      calendar screen. */
  public Displayable getStartScreen() {
    // The calendar canvas is the start screen only after Calendar has been chosen and Back has not
    // cleared the flag.
    if (calendarView) {
      return getHomeScreen();
    } else {
      return createList("mOrgan " + getString("VERSION"),
                        MODE_START);
    }
  }


  /** The calendar is always located in this instance. */
  public Displayable getHomeScreen() {
    homeScreen.setCommandListener(this);
    return homeScreen;
  }


  /**
   * Dispatches first on which command arrived and then, for commands that several screens share,
   * on screenMode.
   */
  public void commandAction(Command c, Displayable d) {
    if (c == optionsCommand) {
      display.setCurrent(createList(getString("OPTIONS"), MODE_OPTIONS));
    }
    else if (c == cancelCommand) {
      // Settings opened from the calendar's Options goes back to Options; when opened from the
      // start list it reaches the final else and goes back to the start screen.
      if ((screenMode == MODE_SETTINGS) && calendarView) {
        display.setCurrent(createList(getString("OPTIONS"), MODE_OPTIONS));
      }
      else if ((screenMode == MODE_VIEW_TEXT) ||
               (screenMode == MODE_COPY) ||
               (screenMode == MODE_MOVE)) {
        display.setCurrent(createList(getString("FILES") + " " +
                                      getCurrentPath(), MODE_FILES));
      }
      else if (screenMode == MODE_EDIT_NOTE) {
        // Cancel on a note's edit box returns to the screen that opened it, using returnMode set by
        // Edit or by the viewer.
        if (returnMode == MODE_FILES) {
          display.setCurrent(createList(getString("FILES") + " " +
                                        getCurrentPath(), MODE_FILES));
        } else if (returnMode == MODE_VIEW_TEXT) {
          openText(infoForm.getTitle());
        }
      }
      else if (screenMode == MODE_TITLE) {
        // return to calling screen
        if (returnMode == MODE_VIEW_TEXT) {
          // formerTitle holds the title the editor opened with, so Cancel reopens that entry in the
          // viewer.
          openText(formerTitle);
        }
        else if (returnMode == MODE_FILES) {
          display.setCurrent(createList(getString("FILES") + " " +
                                        getCurrentPath(), MODE_FILES));
        } else {
          display.setCurrent(getStartScreen());
        }
      }
      else if (screenMode == MODE_URL_LIST) {
        display.setCurrent(createTextBox(getString("URL"), "http://",
                                         MODE_IMPORT));
      }
      else {
        display.setCurrent(getStartScreen());
      }
    }
    else if ((c == okCommand) || (c == List.SELECT_COMMAND)) {
      // OK and the implicit list's SELECT take one path and are told apart by which displayable
      // sent them.
      if (d == infoForm) {
        handleFormOk();
      } else if (d == textBox) {
        acceptText();
      } else if (d == optionList) {
        handleListSelect();
      }
    }
    else if (c == backCommand) {
      // Leaving the calendar resets the flag, so getCurrentPath goes back to today's path.
      calendarView = false;
      display.setCurrent(getStartScreen());
    }
    else if (c == deleteCommand) {
      // Deletes the selected entry. If the day then has no entries, its store is dropped, its
      // circle is cleared and its day number leaves the month set; last, the month store is
      // dropped if no day remains in it.
      if (screenMode == MODE_FILES) {
        try {
          String path = getCurrentPath();
          String suff = getCurrentSuffix();
          Storage.deleteRecordByKey(path,
                              optionList.getString(optionList.getSelectedIndex()));
          if (!Storage.hasRecords(path)) {
            Storage.deleteStore(path);

            // just deleted last item for the given day
            // so, remove date from month set
            markCurrentDay(false);
            try {
              Storage.deleteRecordByKey(suff, getCurrentPrefix());
            } catch (Exception ignore) {
            }
          }
          if (!Storage.hasRecords(suff)) {
            Storage.deleteStore(suff);
          }
          // createList returns null when the day store is gone, after showing its own empty-list
          // alert; the DELETED alert then goes over the start screen instead.
          Displayable d1 =
              createList(getString("FILES") + " " +
                         getCurrentPath(), MODE_FILES);
          showAlert("", getString("DELETED"),
                    AlertType.CONFIRMATION, d1 != null ? d1 : getStartScreen());
        } catch (Exception e) {
          showAlert(getString("ERROR"), getString("DEL_ERROR"),
                    AlertType.ERROR, getStartScreen());
        }
      }
      else if (screenMode == MODE_URL_LIST) {
        // The URL list shows stored keys, so the selected text is the key to delete.
        try {
          Storage.deleteRecordByKey(URL_STORE, optionList.getString(optionList.getSelectedIndex()));
          Displayable d1 = createList(getString("URL"), MODE_URL_LIST);
          showAlert("", getString("DELETED"),
                    AlertType.CONFIRMATION, d1 != null ? d1 : 
                      createTextBox(getString("URL"), "http://", MODE_IMPORT));
        } catch (Exception e) {
          showAlert(getString("ERROR"), getString("DEL_ERROR"),
                    AlertType.ERROR, createTextBox(getString("URL"), "http://",
                                                   MODE_IMPORT));
        }
      }
    }
    else if (c == deleteAllCommand) {
      // Removes the whole day store at once, then tidies the calendar mark and month set in the
      // same order as a single delete.
      if (screenMode == MODE_FILES) {
        try {
          String path = getCurrentPath();
          String suff = getCurrentSuffix();
          Storage.deleteStore(path);

          // just deleted last item for the given day
          // so, remove date from month set
          markCurrentDay(false);
          try {
            Storage.deleteRecordByKey(suff, getCurrentPrefix());
          } catch (Exception ignore) {
          }
          if (!Storage.hasRecords(suff)) {
            Storage.deleteStore(suff);
          }
          showAlert("", getString("DELETED"),
                    AlertType.CONFIRMATION, getStartScreen());
        } catch (Exception e) {
          showAlert(getString("ERROR"), getString("DEL_ERROR"),
                    AlertType.ERROR, getStartScreen());
        }
      }
      else if (screenMode == MODE_URL_LIST) {
        try {
          Storage.deleteStore(URL_STORE);
          showAlert("", getString("DELETED"),
                    AlertType.CONFIRMATION, createTextBox(getString("URL"),
                                                        "http://", MODE_IMPORT));
        } catch (Exception e) {
          showAlert(getString("ERROR"), getString("DEL_ERROR"),
                    AlertType.ERROR, createTextBox(getString("URL"), "http://",
                                                   MODE_IMPORT));
        }
      }
    }
    else if (c == editCommand) {
      // Cancel on the edit box comes back to this file list; the box title is the entry key and
      // its text is the stored body.
      returnMode = MODE_FILES;
      String key = optionList.getString(optionList.getSelectedIndex());
      display.setCurrent(createTextBox(key, getPreview(key), MODE_EDIT_NOTE));
    }
    else if (c == crlfCommand) {
      insertAtCaret("\r\n");
    }
    else if (c == moveCommand) {
      // The entry key is kept for acceptText, and the target date box starts with the current
      // path.
      itemName = optionList.getString(optionList.getSelectedIndex());
      display.setCurrent(createTextBox("dd/mm/yyyy", getCurrentPath(), MODE_MOVE));
    }

    else if (c == copyCommand) {
      // In the file list this asks for a target date; in a note editor it copies the text between
      // the mark and the caret.
      if (screenMode == MODE_FILES) {
        itemName = optionList.getString(optionList.getSelectedIndex());
        display.setCurrent(createTextBox("dd/mm/yyyy", getCurrentPath(), MODE_COPY));
      } else {
        if (markPosition >= 0) {
          // The mark is clamped because the text may have shrunk since marking. Example: with mark
          // 10, caret 4 and size 12, min 4 and max 10 copy the characters at 4 to 9.
          if (markPosition > textBox.size()) {
            markPosition = textBox.size();
          }
          int cp = textBox.getCaretPosition();
          int max = cp > markPosition ? cp : markPosition;
          int min = cp > markPosition ? markPosition : cp;
          clipboard = textBox.getString().substring(min, max);
          markPosition = -1;
        }
      }
    }
    else if (c == pasteCommand) {
      if (clipboard != null) {
        insertAtCaret(clipboard);
      }
    }
    else if (c == cutCommand) {
      // As in copy, the mark is then cleared, so each cut takes one new mark.
      if (markPosition >= 0) {
        // Like copy, but the same range is then removed from the box, so the caret side and the
        // mark side can come in either order.
        if (markPosition >= textBox.size()) {
          markPosition = textBox.size();
        }
        int cp = textBox.getCaretPosition();
        int max = cp > markPosition ? cp : markPosition;
        int min = cp > markPosition ? markPosition : cp;
        clipboard = textBox.getString().substring(min, max);
        textBox.delete(min, max - min);
        markPosition = -1;
      }
    }
    else if (c == markCommand) {
      // The next copy or cut takes the text between this position and the caret at that time.
      markPosition = textBox.getCaretPosition();
    }
    else if (c == saveUrlCommand) {
      try {
        // The box text is saved as a URL entry in the URL_STORE store, which the URL list reads.
        Storage.saveKey(URL_STORE, textBox.getString());
        showAlert("", getString("SAVED"),
                  AlertType.CONFIRMATION, textBox);
      } catch (Exception e) {
        showAlert(getString("ERROR"), getString("SAVE_ERROR"),
                  AlertType.ERROR, textBox);
      }
    }
    else if (c == fromListCommand) {
      // createList returns null and shows its own alert when no URLs are saved, and showList then
      // does nothing.
      showList(createList(getString("URL"), MODE_URL_LIST));
    }
  }


  /** Puts s in at the caret; the emulator's TextBox.insert drops the character after it. */
  private void insertAtCaret(String s) {
    // Rebuilds the whole text around the caret. Example: with "abcd" and the caret at 2, inserting
    // "\r\n" gives "ab\r\ncd".
    String text = textBox.getString();
    int caret = textBox.getCaretPosition();
    textBox.setString(text.substring(0, caret) + s + text.substring(caret));
  }


  /** Build the text box used by the given screen mode. */
  public Displayable createTextBox(String label,
                                   String def, int mode) {
    screenMode = mode;
    textBox = new TextBox(label, def, def.length() + 100, TextField.ANY);
    textBox.addCommand(okCommand = new Command(getString("OK"),
                                               Command.OK, 1));
    textBox.addCommand(cancelCommand = new Command(getString("CANCEL"),
                                                   Command.CANCEL, 1));
    // Line break and clipboard commands are added only to the boxes that edit a note body or
    // title.
    if ((screenMode == MODE_NEW_TEXT) || (screenMode == MODE_EDIT_NOTE) ||
        (screenMode == MODE_TITLE)) {
      textBox.addCommand(crlfCommand =
                         new Command(getString("CRLF"), Command.SCREEN, 1));
      textBox.addCommand(markCommand =
                         new Command(getString("MARK"), Command.SCREEN, 1));
      textBox.addCommand(cutCommand =
                         new Command(getString("CUT"), Command.SCREEN, 1));
      textBox.addCommand(copyCommand =
                         new Command(getString("COPY"), Command.SCREEN, 1));
      textBox.addCommand(pasteCommand =
                         new Command(getString("PASTE"), Command.SCREEN, 1));
    }
    switch (screenMode) {
      case MODE_IMPORT: {
          // The import box can fill itself from the saved URL list or save its current text to
          // that list.
          textBox.addCommand(fromListCommand =
                         new Command(getString("FROMLIST"),
                                     Command.SCREEN, 1));
          textBox.addCommand(saveUrlCommand =
                         new Command(getString("SAVEURL"),
                                     Command.SCREEN, 1));
          break;
        }
      case MODE_NEW_TEXT: {
          textBox.setMaxSize(500);
          break;
        }
    }

    textBox.setCommandListener(this);
    return textBox;
  }


  private void acceptText() {
    // The box text means something different in each mode: a title, a body, a date, a URL or a
    // target date.
    String text = textBox.getString();

    switch (screenMode) {
      case MODE_TITLE: {
          // Here text is the title and itemName the body. With both empty nothing happens and the
          // box stays open.
          if (text.length() == 0 && itemName.length() == 0) {
            return;
          }
          if (text.length() == 0) {
            // An empty title is taken from the body. Example: "Shopping list" is 13 characters, so
            // the title becomes "Shopping...".
            text = itemName.length() > 8 ? (itemName.substring(0, 8) + "...") : itemName;
          }
          // we have to store under new name,
          // therefore delete the former entry
          if ((formerTitle.length() > 0) && (!formerTitle.equals(text))) {
            try {
              Storage.deleteRecordByKey(getCurrentPath(),
                                  formerTitle);
            } catch (Exception ignore) {
            }
          }
          try {
            String path = getCurrentPath();
            // After the record is saved, the day is circled and its day number is added to the
            // month set, which the delete paths undo.
            Storage.saveRecord(path, text, itemName);
            markCurrentDay(true);
            Storage.saveKey(getCurrentSuffix(), getCurrentPrefix());
            showAlert("", getString("SAVED"),
                      AlertType.CONFIRMATION, createList(getString("FILES") +
                         " " + getCurrentPath(), MODE_FILES));
          } catch (Exception e) {
            showAlert(getString("ERROR"), getString("SAVE_ERROR"),
                      AlertType.ERROR, createList(getString("FILES") +
                         " " + getCurrentPath(), MODE_FILES));
          }
          break;
        }
      case MODE_NEW_TEXT: {
          // A new body goes on to the title box with no former title.
          openEditor(text, "");
          break;
        }
      case MODE_EDIT_NOTE: {
          // The edit box title is the entry key, which becomes the former title so a rename can
          // remove the old record.
          openEditor(text, textBox.getTitle());
          break;
        }
      case MODE_GOTO: {
          try {
            // The day is the text before the first '/', the month the text between the first and
            // last '/', and the year the text after the last '/'. Missing slashes or non-numbers
            // throw and end in the BAD_FORMAT alert.
            String d = text.substring(0, text.indexOf('/'));
            String m = text.substring(text.indexOf('/') + 1,
                                      text.lastIndexOf('/'));
            String y = text.substring(text.lastIndexOf('/') + 1);
            // The month is typed 1-based but stored 0-based in the engine.
            homeScreen.engine.month = Integer.parseInt(m) - 1;
            homeScreen.engine.year = Integer.parseInt(y);
            homeScreen.engine.setDay(Integer.parseInt(d));
            homeScreen.engine.refresh();
            display.setCurrent(getHomeScreen());
          } catch (Exception e) {
            showAlert(getString("ERROR"), getString("BAD_FORMAT"),
                      AlertType.ERROR, textBox);
          }
          break;
        }
      case MODE_IMPORT: {
          // With returnMode MODE_NONE, Cancel on the later title box falls back to the start
          // screen.
          returnMode = MODE_NONE;
          startLoading(text);
          break;
        }
      case MODE_COPY:
      case MODE_MOVE: {

          String msg;
          if (screenMode == MODE_COPY) {
            msg = getString("COPIED");
          } else {
            msg = getString("MOVED");
          }

          String suff = getCurrentSuffix();
          String path = getCurrentPath();
          try {
            // Parsed like the go-to date; a parse failure reaches the outer catch and keeps the
            // date box open.
            int d = Integer.parseInt(text.substring(0, text.indexOf('/')));
            int m = Integer.parseInt(text.substring(text.indexOf('/') + 1,
                                                    text.lastIndexOf('/')));
            int y = Integer.parseInt(text.substring(text.lastIndexOf('/') + 1));
            // setDate only checks the target date; the engine stays on the source day, which
            // getCurrentPath relies on.
            homeScreen.engine.setDate(d, m - 1, y);

            try {
              // not current path?
              if (!homeScreen.engine.getPathFor(d, m, y).equals(path)) {

                // add to the selected date
                Storage.saveRecord(homeScreen.engine.getPathFor(d, m, y),
                                  itemName, Storage.readPairValue(path, itemName));

                // add to the dates set
                Storage.saveKey(homeScreen.engine.getMonthPath(m, y),
                                   Integer.toString(d));

                // eventually update calendar
                if ((homeScreen.engine.month + 1 == m) &&
                    (homeScreen.engine.year == y)) {
                  Button cell = homeScreen.engine.getButton(d);
                  if (cell != null) {
                    cell.rounded = true;
                  }
                }

                // remove from the present path (if moving)
                if (screenMode == MODE_MOVE) {
                  // remove the selected entry
                  Storage.deleteRecordByKey(path, itemName);
                  if (!Storage.hasRecords(path)) {
                    Storage.deleteStore(path);

                    // just deleted last item for the given day
                    // so, remove date from month set
                    markCurrentDay(false);
                    try {
                      Storage.deleteRecordByKey(suff, getCurrentPrefix());
                    } catch (Exception ignore) {
                    }
                  }
                  if (!Storage.hasRecords(suff)) {
                    Storage.deleteStore(suff);
                  }
                }
              }

              // getCurrentPath still gives the source day, so the list shown is the source day's
              // list.
              Displayable d1 =
                  createList(getString("FILES") + " " + getCurrentPath(),
                             MODE_FILES);
              showAlert("", msg,
                        AlertType.CONFIRMATION, d1 != null ? d1 : getStartScreen());

            } catch (Exception e) {
              // Storage failures land here and return to the file list, unlike format errors,
              // which return to the date box.
              showAlert(getString("ERROR"), getString("SAVE_ERROR"),
                        AlertType.ERROR, createList(getString("FILES") +
                            " " + getCurrentPath(), MODE_FILES));
              }
          } catch (Exception e) {
            showAlert(getString("ERROR"), getString("BAD_FORMAT"),
                      AlertType.ERROR, textBox);
          }
          break;
      }

    }
  }


  public Displayable createForm(String title, String login, String text,
                                int mode) {
    // The login parameter is not read; title, text and mode decide the form.
    screenMode = mode;
    infoForm = new Form(title);
    String commandLabel = getString("OK");
    // The single OK-type command reads YES on a confirm form, EDIT in the viewer and OK elsewhere.
    if (screenMode == MODE_CONFIRM) {
      commandLabel = getString("YES");
    }
    if (screenMode == MODE_VIEW_TEXT) {
      commandLabel = getString("EDIT");
    }
    infoForm.addCommand(okCommand = new Command(commandLabel,
                                                Command.OK, 1));
    switch (screenMode) {
      case MODE_CONFIRM: {
          infoForm.addCommand(cancelCommand =
                              new Command(getString("NO"), Command.CANCEL, 1));
          infoForm.append(text);
          break;
        }
      case MODE_INFO: {
          String txt = getString("ABOUT_TXT");
          int n;
          // The first "v." after the start of the about text is replaced by the VERSION string.
          // Example: "Abc v." has n 4 and gives "Abc " followed by the version; a "v." at index 0
          // is left alone.
          if ((n = txt.indexOf("v.")) > 0) {
            txt = txt.substring(0, n) + getString("VERSION") +
                   txt.substring(n + 2);
          }
          infoForm.append(txt);
          break;
        }
      case MODE_IMPORT_RESULT: {
          infoForm.addCommand(cancelCommand =
                              new Command(getString("BACK"), Command.CANCEL, 1));
          infoForm.append(text);
          break;
        }
      case MODE_VIEW_TEXT: {
          infoForm.addCommand(cancelCommand =
                              new Command(getString("BACK"), Command.CANCEL, 1));
          infoForm.append(text);
          break;
        }
      case MODE_PROGRESS: {
          // The progress form keeps no commands, so it stays until something else replaces the
          // display.
          infoForm.removeCommand(okCommand);
          progressGauge = new Gauge(getString("PROGRESS"), false, 10, 0);
          infoForm.append(progressGauge);
          break;
        }
    }
    infoForm.setCommandListener(this);
    return infoForm;
  }


  private void handleFormOk() {
    // Modes without a case here, such as a confirm form, ignore OK.
    switch (screenMode) {
      case MODE_INFO: {
          display.setCurrent(getStartScreen());
          break;
        }
      case MODE_IMPORT_RESULT: {
          // The item at index 0 is the StringItem appended when the form was built, so its text
          // goes to the editor as the note's text.
          openEditor(((StringItem) (infoForm.get(0))).getText(), "");
          break;
        }
      case MODE_VIEW_TEXT: {
          // The viewer form stays in infoForm while the edit box is open, so Cancel can reopen it
          // by the form's title.
          returnMode = MODE_VIEW_TEXT;
          display.setCurrent(createTextBox(infoForm.getTitle(),
                                           ((StringItem) (infoForm.get(0))).getText(),
                                           MODE_EDIT_NOTE));
          break;
        }
    }
  }


  private void buildList(String title, String[] data) {
    // An implicit list sends List.SELECT_COMMAND when an item is chosen, which commandAction
    // handles like OK.
    optionList = new List(title, List.IMPLICIT, data, null);
    optionList.addCommand(okCommand = new Command(getString("SELECT"),
                                                  Command.OK, 1));
    optionList.addCommand(cancelCommand =
                          new Command(getString("BACK"), Command.BACK, 1));
    optionList.setCommandListener(this);
  }


  /**
   * Returns null for the URL and file lists when their store is empty or cannot be read, after
   * showing an alert; callers check for null through showList or a fallback screen.
   */
  public Displayable createList(String title, int mode) {
    screenMode = mode;
    switch (screenMode) {
      case MODE_OPTIONS: {
          // With no day selected on the calendar, the options offer only go-to and settings, since
          // the other items need a selected day.
          if (homeScreen.engine.getSelectedText().length() != 0) {
            buildList(title, new String[] {getString("NEW"),
                      getString("FILES"), getString("GOTO"),
                      getString("IMPORT"), getString("SETTINGS")});
          } else {
            buildList(title, new String[] {getString("GOTO"),
                      getString("SETTINGS")});
          }
          break;
        }
      case MODE_START: {
          buildList(title, new String[] {getString("NEW"),
                    getString("TODAY"), getString("CALENDAR"),
                    getString("IMPORT"), getString("SETTINGS")});
          // The start list is the root screen, so it keeps no Back command.
          optionList.removeCommand(cancelCommand);
          break;
        }
      case MODE_SETTINGS: {
          buildList(title, new String[] {getString("ABOUT")});
          break;
        }
      case MODE_URL_LIST: {
          try {
            String[] lst = Storage.readAllStrings(URL_STORE);
            // A null result means the store holds nothing, which is shown as an empty list.
            if (lst != null) {
              buildList(title, lst);
              optionList.addCommand(deleteCommand =
                                  new Command(getString("DELETE"), Command.SCREEN, 1));
              optionList.addCommand(deleteAllCommand =
                                  new Command(getString("DELETEALL"), Command.SCREEN, 1));
              break;
            }
            showAlert("", getString("EMPTY_LIST"), AlertType.INFO,
                      createTextBox(getString("URL"), "http://", MODE_IMPORT));
            return null;
          } catch (Exception e) {
            showAlert(getString("ERROR"), getString("OPEN_ERROR"),
                      AlertType.ERROR, createTextBox(getString("URL"), "http://",
                                                     MODE_IMPORT));
            return null;
          }
        }
      case MODE_FILES: {
          try {
            String[] lst = Storage.readAllStrings(getCurrentPath());
            if (lst != null) {
              buildList(title, lst);

              // The OK command is replaced to relabel it VIEW for the file list.
              optionList.removeCommand(okCommand);
              optionList.addCommand(okCommand = new Command(getString("VIEW"),
                                                            Command.OK, 1));
              optionList.addCommand(editCommand =
                                    new Command(getString("EDIT"), Command.SCREEN, 1));
              optionList.addCommand(copyCommand =
                                  new Command(getString("COPY"), Command.SCREEN, 1));
              optionList.addCommand(moveCommand =
                                  new Command(getString("MOVE"), Command.SCREEN, 1));
              optionList.addCommand(deleteCommand =
                                    new Command(getString("DELETE"), Command.SCREEN, 1));
              optionList.addCommand(deleteAllCommand =
                                    new Command(getString("DELETEALL"), Command.SCREEN, 1));
              break;
            }
            showAlert("", getString("EMPTY_LIST"), AlertType.INFO,
                      getStartScreen());
            return null;
          } catch (Exception e) {
            showAlert(getString("ERROR"), getString("OPEN_ERROR"),
                      AlertType.ERROR, getStartScreen());
            return null;
          }
        }
    }
    return optionList;
  }


  private void handleListSelect() {
    // Choices are matched by their translated label rather than by index, so the text here must
    // match the text used by createList.
    String opt = optionList.getString(optionList.getSelectedIndex());
    switch (screenMode) {
      case MODE_OPTIONS: {
          if (opt.equals(getString("NEW"))) {
            display.setCurrent(createTextBox(homeScreen.engine.getSelectedPath(),
                                             "", MODE_NEW_TEXT));
          }
          else if (opt.equals(getString("FILES"))) {
            showList(createList(getString("FILES") + " " +
                                homeScreen.engine.getSelectedPath(), MODE_FILES));
          }
          else if (opt.equals(getString("GOTO"))) {
            // The go-to box starts with the current path, which the user edits into a new date.
            display.setCurrent(createTextBox("dd/mm/yyyy", getCurrentPath(),
              MODE_GOTO));
          }
          else if (opt.equals(getString("IMPORT"))) {
            display.setCurrent(createTextBox(getString("URL"), "http://",
                                             MODE_IMPORT));
          }
          else if (opt.equals(getString("SETTINGS"))) {
            display.setCurrent(createList(getString("SETTINGS"), MODE_SETTINGS));
          }
          break;
        }
      case MODE_START: {
          if (opt.equals(getString("NEW"))) {
            display.setCurrent(createTextBox(homeScreen.engine.getTodayPath(),
                                             "", MODE_NEW_TEXT));
          }
          else if (opt.equals(getString("TODAY"))) {
            // Here calendarView is false, so getCurrentPath gives today's path, matching this
            // title.
            showList(createList(getString("FILES") + "  " +
              homeScreen.engine.getTodayPath(), MODE_FILES));
          }
          else if (opt.equals(getString("CALENDAR"))) {
            calendarView = true;
            display.setCurrent(getHomeScreen());
          }
          else if (opt.equals(getString("IMPORT"))) {
            display.setCurrent(createTextBox(getString("URL"), "http://",
                                             MODE_IMPORT));
          }
          else if (opt.equals(getString("SETTINGS"))) {
            display.setCurrent(createList(getString("SETTINGS"), MODE_SETTINGS));
          }
          break;
        }
      case MODE_SETTINGS: {
          if (opt.equals(getString("ABOUT"))) {
            display.setCurrent(createForm(getString("ABOUT"), "", "", MODE_INFO));
          }
          break;
        }
      case MODE_URL_LIST: {
          // The chosen URL goes back into the import box for editing or loading.
          display.setCurrent(createTextBox(getString("URL"), opt, MODE_IMPORT));
         break;
        }
      case MODE_FILES: {
          // Each item in the file list is an entry key, which openText looks up and shows.
          openText(opt);
          break;
        }
    }
  }


  /**
   * Clear <code>TextField</code>s and <code>Form</code>.
   */
  private void releaseFields() {
    // Nulls the screen and worker references; the worker thread itself is not stopped here.
    inputField = null;
    infoForm = null;
    optionList = null;
    textBox = null;
    worker = null;
    progressGauge = null;
  }


  /** Read entry from the database. */
  private String getPreview(String entry) {
    // An entry that has no record shows as empty text rather than null.
    String val = Storage.readPairValue(getCurrentPath(), entry);
    return val != null ? val : "";
  }


  /** Load and show entry. */
  private void openText(String entry) {
    // The form title is the entry key, which Edit and the edit-note Cancel later read back.
    display.setCurrent(createForm(entry, "", getPreview(entry),
                                  MODE_VIEW_TEXT));
  }


  /** Return database key for current view. */
  private String getCurrentPath() {
    // Every store key the code builds starts from this path, so it changes with calendarView.
    return calendarView ? homeScreen.engine.getSelectedPath() :
                          homeScreen.engine.getTodayPath();
  }


  /** Circles or clears the current day on the calendar when its month is the one shown. */
  private void markCurrentDay(boolean rounded) {
    // The prefix must parse as an integer; the cell changes only when it exists and the path's
    // month matches the month shown, with engine.month made 1-based to compare.
    Button cell = homeScreen.engine.getButton(Integer.parseInt(getCurrentPrefix()));
    if (cell != null && getCurrentSuffix().equals(homeScreen.engine.getMonthPath(
        homeScreen.engine.month + 1, homeScreen.engine.year))) {
      cell.rounded = rounded;
    }
  }


  /** Shows the list; a null list has already shown its own alert. */
  private void showList(Displayable list) {
    // Does nothing for null, so the screen already shown by the alert stays.
    if (list != null) {
      display.setCurrent(list);
    }
  }


  /** Return suffix used for dates set within a month. */
  private String getCurrentSuffix() {
    // Drops everything up to the first '/'. Example: for a path "A/B/C" the suffix is "B/C", the
    // key of that month's set of days.
    String dpath = getCurrentPath();
    return dpath.substring(dpath.indexOf('/') + 1);
  }


  /** Return dd for the date set within a month. */
  private String getCurrentPrefix() {
    String dpath = getCurrentPath();
    // Keeps the text before the first '/'. Example: for "A/B/C" it is "A", the day number stored
    // in the month set.
    return dpath.substring(0, dpath.indexOf('/'));
  }


  public void openEditor(String text, String title) {
    // The body is kept in itemName and the title box is prefilled with the former title, so
    // acceptText can save under a new title and detect a rename.
    itemName = text;
    formerTitle = title;
    display.setCurrent(createTextBox(getString("TITLE"), formerTitle, MODE_TITLE));
  }


  private void startLoading(String where) {
    // The progress form is shown before the thread starts, and the Loader gets the URL and this
    // MIDlet.
    display.setCurrent(createForm("", "", "", MODE_PROGRESS));
    Loader loader = new Loader(where, this);
    worker = new Thread(loader);
    worker.start();
  }
}

/*
 * Lays out, fills and paints a month calendar on an MIDP Graphics surface and tracks one selected
 * day cell. The constructor sizes everything from the small system font, builds the 7 by 6 button
 * grid and both header bands, reads today's date, and calls reset, which clears the cells, zeroes
 * the selection and scroll, then fills the grid and sets the title. fillCalendar writes day
 * numbers starting at the weekday of the 1st, marks days that have a key in that month's record
 * store, and moves the selection to a requested day. changeYear and changeMonth only update
 * fields, so the grid and title follow only after fillCalendar or refresh and updateTitle run.
 */
package seltatra;

import java.util.Calendar;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Month grid of 7 weekday columns by 6 week rows, under a title band and a weekday header band.
 * cells is indexed [column][row].
 */
public class CalendarPanel {

	/**
	 * Selection indexes cells as [column][row]; paint highlights the single cell where both match.
	 */
	private int selCol = 0;
	private int selRow = 0;
	private final int dayCount = 7;
	private final int minYear = 1970;

	private int visibleRows;

	/**
	 * First column and row that paint draws, so the visible window is firstRow to firstRow +
	 * visibleRows - 1.
	 */
	private int firstCol = 0;
	private int firstRow = 0;

	private int width;
	private int height;
	private int originX;
	private int originY;

	private final int columnCount = 7;
	private final int rowCount = 6;

	private int cellWidth;
	private int cellHeight;

	private int headerHeight = 0;

	public Button[][] cells = null;
	private Button[] weekdayHeaders = null;
	private Button titleCell = null;

	Calendar calendar;

	private Font font;

	/**
	 * The displayed month, 0-based like Calendar.MONTH; titles, store names and date strings use
	 * month + 1.
	 */
	public int year;
	public int month;
	
	/**
	 * Set only in the constructor, so they keep the date from when the panel was created.
	 */
	public int todayYear;
	public int todayMonth;
	public int todayDay;
	
	/**
	 * Indexed by the 0-based month; monthLength replaces February's 28 with 29 in leap years.
	 */
	private static final int[] daysInMonth =
	    { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

	private String text;

	public void setText(String text) {
		this.text = text;
	}
	public String getText() {
		return text;
	}

	/**
	 * Throws when the upper-cased first character is outside A to Z; charAt throws on an empty
	 * string and parseInt throws when the rest is not a number.
	 */
	public static void checkCellRef(String ref, Integer col, Integer row) throws Exception{
		char c1;
		Integer col1, row1;

		c1 = Character.toUpperCase(ref.charAt(0));
		if (c1 < 'A' || c1 > 'Z') {
			throw new Exception();
		}
		col1 = new Integer(Character.toUpperCase(ref.charAt(0)) - 'A');
		row1 = new Integer(Integer.parseInt(ref.substring(1)) - 1);
	}

	/**
	 * Letter from the 0-based column and number from the 1-based row, so column 0 row 0 gives "A1"
	 * and column 2 row 9 gives "C10".
	 */
	public static String cellRef(int col, int row) {
		return (String.valueOf((char)('A' + col)) + String.valueOf(row + 1));
	}


	/**
	 * monthName takes a 1-based month, hence month + 1.
	 */
	public void updateTitle() {
		String title = monthName(month + 1) + "  " + String.valueOf(year);
		titleCell.setText(title);
	}

	private void createTitleCell() {
		titleCell = new Button("", 0, 0, width, headerHeight);
	}

	private void createCells() {
		// The outer index is the column, so cells.length is 7 and cells[0].length is 6.
		cells = new Button[columnCount][];
		for (int col = 0; col < columnCount; col++) {
			cells[col] = new Button[rowCount];
			for (int row = 0; row < rowCount; row++) {
				cells[col][row] = new Button("", col, row, cellWidth, cellHeight);
			}
		}
	}

	private void createWeekdayHeaders() {
		weekdayHeaders = new Button[dayCount];
		String[] strings = {
				Seltatra.getString("SUN"),
				Seltatra.getString("MON"),
				Seltatra.getString("TUE"),
				Seltatra.getString("WED"),
				Seltatra.getString("THU"),
				Seltatra.getString("FRI"),
				Seltatra.getString("SUT")};

		for (int i = 0; i < dayCount; i++) {
			weekdayHeaders[i] = new Button(strings[i], i, 0, cellWidth, headerHeight);
		}
	}

	public CalendarPanel(int x, int y, int width, int height) {
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);

		// cellWidth uses integer division, so a width of 176 gives 25 per column and leaves 1
		// pixel unused.
		headerHeight = font.getHeight() + 2;
		cellWidth = width / dayCount;
		cellHeight = font.getHeight() + 4;

		// Both header bands (title and weekday names) come off the height. With font height 12,
		// header is 14 and cell is 16, so height 120 gives (120-28)/16 = 5 rows. paint draws
		// visibleRows rows from firstRow, so firstRow + visibleRows must stay within rowCount.
		visibleRows = Math.min(rowCount, (height - 2 * headerHeight) / cellHeight);

		originX = x;
		originY = y;
		this.width = width;
		this.height = height;

		createCells();
		createWeekdayHeaders();
		createTitleCell();

		// This Calendar instance is reused by fillCalendar, which overwrites its year, month and
		// day fields.
		calendar = Calendar.getInstance();
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);
		todayYear = year;
		todayMonth = month;
		todayDay = calendar.get(Calendar.DAY_OF_MONTH);

		// Must come after the create calls and the date fields, because it clears cells, sets the
		// title and fills the grid for year and month.
		reset();
	}

	public void reset() {
		for (int col = 0; col < columnCount; col++) {
			for (int row = 0; row < rowCount; row++) {
				cells[col][row].clear();
			}
		}

		setText("");
		selCol = 0;
		selRow = 0;
		firstRow = 0;
		firstCol = 0;

		refresh();
		updateTitle();
	}

	/**
	 * month is 0-based, so 1 is February.
	 */
	private int monthLength(int year, int month) {
		if (month == 1) {
			if (isLeapYear(year)) {
				return 29;
			} else
				return 28;
		} else
			return daysInMonth[month];
	}

	/**
	 * Example: 1900 is divisible by 4 and by 100 but 1900 % 400 is 300, so false; 2000 % 400 is 0,
	 * so true.
	 */
	public static boolean isLeapYear(int year) {
		if (year % 4 != 0)
			return false;
		if (year % 100 != 0)
			return true; // if divisible by 4 but not 100

		return year % 400 == 0;
	}

	public void refresh() {
		// Selects today's day number even when another month is shown; if that month is shorter,
		// no cell matches and the selection keeps its previous position.
		fillCalendar(todayDay);
	}

	private boolean contains(String[] tab, String s)
	{
		// readAllStrings returns null for a missing or empty store, which here means no day is
		// marked.
		if (tab == null) {
			return false;
		}
		for (int i = 0; i < tab.length; i++) {
			if (tab[i].equals(s)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Rows run in the outer loop so day numbers fill left to right, then down.
	 */
	public void fillCalendar(int selectedDay) {
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, 1);

		int length = monthLength(year, month);
		// DAY_OF_WEEK counts Sunday as 1, matching column 0; a month whose 1st is a Wednesday
		// gives 4, so day 1 lands in column 3 of row 0.
		int pos = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		int day = 1;
		boolean first = true;

		// Each month has its own store, named by the 1-based month, a slash and the year; its
		// strings are the day numbers that have records.
		String[] stringtab = Storage.readAllStrings(Integer.toString(month + 1) + "/" + Integer.toString(year));

		for (int row = 0; row < cells[0].length; row++) {
			for (int col = 0; col < cells.length; col++) {

				// In row 0 only columns from pos onward take days; after that every cell does
				// until day passes the month length, and the rest stay blank.
				if ((pos <= col || !first) && (day <= length)) {
					cells[col][row].setText(String.valueOf(day));
					cells[col][row].rounded = contains(stringtab, Integer.toString(day));
					if (todayMonth == month && todayYear == year && todayDay == day) {
						cells[col][row].today = true;
					}

					// Selects this cell, then scrolls its row into view.
					if (selectedDay == day) {
						selCol = col;
						selRow = row;
						ensureSelectedVisible();
					}

					day++;
				} else {
					// Blank cells also lose their stored-record mark so none carries over from the
					// previous month.
					cells[col][row].setText("");
					cells[col][row].rounded = false;
				}
			}
			first = false;
		}
	}

	protected void paint(Graphics g) {
		g.setColor(0xffffff);
		// The background fill uses absolute coordinates before the translate; everything after is
		// drawn relative to the panel, and the clip is read in those translated coordinates.
		g.fillRect(originX, originY, width, height);
		g.setColor(0x000000);
		g.setFont(font);

		// Translate the graphics context origin for relative drawing
		g.translate(originX, originY);
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		titleCell.draw(g, 0, 0, false, true, clipX, clipY, clipWidth, clipHeight);

		// Iterate through each weekday header, drawing a cell for each
		int i = 0;
		for (int k = firstCol; k < firstCol + dayCount; k++) {
			weekdayHeaders[k].draw(g, i * cellWidth, headerHeight, false,
					false, clipX, clipY, clipWidth, clipHeight);
			i++;
		}

		int col = 0;
		int row = 0;
		// Cells start below both header bands: with header 14 and cell 16, visible row 2 is drawn
		// at y = 28 + 2 * 16 = 60.
		for (int j = firstCol; j < firstCol + dayCount; j++) {
			row = 0;
			for (int k = firstRow; k < firstRow + visibleRows; k++) {
				cells[j][k].draw(g, col * cellWidth, 2 * headerHeight + row
						* cellHeight, isSelected(j, k), false, clipX, clipY,
						clipWidth, clipHeight);
				row++;
			}
			col++;
		}

	}

	private boolean isSelected(int x, int y) {
		return (x == selCol) && (y == selRow);
	}

	public void moveLeft() {
		// Stops at column 0 with no wrap to the previous week.
		if (selCol > 0) {
			selCol--;

			if (selCol < firstCol)
				firstCol--;
		}
	}

	public void moveRight() {
		// Stops at column 6 with no wrap; the target may be a blank cell.
		if (selCol < columnCount - 1) {
			selCol++;

			if (selCol > firstCol + dayCount - 1)
				firstCol++;
		}
	}

	public void moveUp() {
		if (selRow > 0) {
			selRow--;

			if (selRow < firstRow)
				firstRow--;
		}
	}

	public void moveDown() {
		// Moves only when column 0 of the next row holds a day, i.e. that week exists; a 28-day
		// month starting on Sunday fills rows 0 to 3, so the selection stops at row 3.
		if (selRow < rowCount - 1 && cells[0][selRow+1].text.length() > 0) {
			selRow++;

			if (selRow > firstRow + visibleRows - 1)
				firstRow++;
		}
	}

	/**
	 * Scrolls only as far as needed to bring selRow into the visible range.
	 */
	private void ensureSelectedVisible() {
		if (selRow < firstRow)
			firstRow = selRow;
		else if (selRow > firstRow + visibleRows - 1)
			firstRow = selRow - visibleRows + 1;
	}

	public void changeYear(boolean next)
	{
		if (next) {
			year++;
		} else {
			year--;
		}
		// Clamped only from below; there is no upper limit.
		if (year < minYear) {
			year = minYear;
		}
	}

	public void changeMonth(boolean next) {
		if (next) {
			month++;
		} else {
			month--;
		}

		// Wraps between December and January without changing year.
		if (month > 11) {
			month = 0;
		}

		if (month < 0) {
			month = 11;
		}
	}

	/**
	 * Takes a 1-based month and returns an empty string for anything outside 1 to 12.
	 */
	private String monthName(int month) {
		String name = "";

		switch (month) {
		case 1:
			name = Seltatra.getString("JAN");
			break;
		case 2:
			name = Seltatra.getString("FEB");
			break;
		case 3:
			name = Seltatra.getString("MAR");
			break;
		case 4:
			name = Seltatra.getString("APR");
			break;
		case 5:
			name = Seltatra.getString("MAY");
			break;
		case 6:
			name = Seltatra.getString("JUN");
			break;
		case 7:
			name = Seltatra.getString("JUL");
			break;
		case 8:
			name = Seltatra.getString("AUG");
			break;
		case 9:
			name = Seltatra.getString("SEP");
			break;
		case 10:
			name = Seltatra.getString("OCT");
			break;
		case 11:
			name = Seltatra.getString("NOV");
			break;
		case 12:
			name = Seltatra.getString("DEC");
			break;
		}
		return name;
	}

	public String getTodayDate() {
		// Day/month/year with a 1-based month and no zero padding.
		return formatDate(todayDay, todayMonth + 1, todayYear);
	}

	public String getSelectedCellDate() {
		return getCellDate(selCol, selRow);
	}

	public String getCellDate(int col, int row) {
		// Uses the cell's text, so a blank cell yields a string that starts with a slash.
		return cells[col][row].text + "/" + Integer.toString(month + 1) + "/" + Integer.toString(year);
	}

	public String formatDate(int day, int month, int year) {
		return Integer.toString(day) + "/" + Integer.toString(month) + "/" + Integer.toString(year);
	}

	public String formatPair(int month, int year) {
		return Integer.toString(month) + "/" + Integer.toString(year);
	}

	public Button getSelectedCell() {
		return cells[selCol][selRow];
	}

	public Button findCell(int day) {
		// Scans column by column and returns the first cell with that text, or null when no cell
		// shows the day.
		for (int col = 0; col < dayCount; col++) {
			for (int row = 0; row < rowCount; row++) {
				if (cells[col][row].text.equals(Integer.toString(day))) {
					return cells[col][row];
				}
			}
		}
		return null;
	}

	/**
	 * month is 0-based here; every failure throws a plain Exception with no message.
	 */
	public void validateDate(int day, int month, int year) throws Exception {
		if (year < minYear) {
			throw new Exception();
		}
		if (month < 0 || month > 11) {
			throw new Exception();
		}
		if (day < 1 || day > monthLength(year, month)) {
			throw new Exception();
		}
	}

	public String getSelectedText() {
		return cells[selCol][selRow].text;
	}
}

package seltatra;

import javax.microedition.lcdui.Graphics;

/**
 * Drives the calendar panel for the canvas and the MIDlet. month (0-based) and year are the
 * month the panel shows; Goto sets them and then calls setDay and refresh.
 */
public class Engine {

	public CalendarPanel calendarPanel;

	public int month;
	public int year;

	private int day;

	/**
	 * takeMonth makes the Engine start on the month the panel already shows.
	 */
	public Engine(int x, int y, int width, int height) {
		calendarPanel = new CalendarPanel(x, y, width, height);
		takeMonth();
	}

	private void takeMonth() {
		month = calendarPanel.month;
		year = calendarPanel.year;
	}

	public void clear() {
		calendarPanel.reset();
	}

	public void draw(Graphics g) {
		calendarPanel.paint(g);
	}

	public void moveUp() {
		calendarPanel.moveUp();
	}

	public void moveDown() {
		calendarPanel.moveDown();
	}

	public void moveLeft() {
		calendarPanel.moveLeft();
	}

	public void moveRight() {
		calendarPanel.moveRight();
	}

	/**
	 * Previous month when byMonth is true, else previous year; never before January 1970.
	 */
	public void previous(boolean byMonth) {
		if (!byMonth) {
			calendarPanel.changeYear(false);
		} else if (calendarPanel.month > 0 || calendarPanel.year > 1970) {
			// At month 0 the year is stepped back as well. At January 1970 this branch is skipped
			// and nothing changes.
			if (calendarPanel.month == 0) {
				calendarPanel.changeYear(false);
			}
			calendarPanel.changeMonth(false);
		}
		// month and year are copied back after every step, because setDay checks against them.
		takeMonth();
	}

	/**
	 * Next month when byMonth is true, else next year.
	 */
	public void next(boolean byMonth) {
		if (!byMonth) {
			calendarPanel.changeYear(true);
		} else {
			// At month 11 the year is stepped forward as well.
			if (calendarPanel.month == 11) {
				calendarPanel.changeYear(true);
			}
			calendarPanel.changeMonth(true);
		}
		takeMonth();
	}

	public void recalculate() {
		calendarPanel.refresh();
	}

	public void updateView() {
		calendarPanel.updateTitle();
	}

	public String getSelectedText() {
		return calendarPanel.getSelectedText();
	}

	/**
	 * The selected day's path, d/m/yyyy.
	 */
	public String getSelectedPath() {
		return calendarPanel.getSelectedCellDate();
	}

	public String getTodayPath() {
		return calendarPanel.getTodayDate();
	}

	/**
	 * month is 1-based.
	 */
	public String getPathFor(int day, int month, int year) {
		return calendarPanel.formatDate(day, month, year);
	}

	public String getMonthPath(int month, int year) {
		return calendarPanel.formatPair(month, year);
	}

	public Button getButton(int day) {
		return calendarPanel.findCell(day);
	}

	/**
	 * Checks day in month and year; a bad date throws and puts month and year back to the month
	 * shown.
	 */
	public void setDay(int day) throws Exception {
		try {
			calendarPanel.validateDate(day, month, year);
		} catch (Exception e) {
			takeMonth();
			throw e;
		}
		// day is stored only after it passes the check, so refresh never fills the grid with a
		// rejected day.
		this.day = day;
	}

	/**
	 * Shows month and year with the day given to setDay selected.
	 */
	public void refresh() {
		// These must be copied before fillCalendar, which reads the panel's own month and year.
		calendarPanel.month = month;
		calendarPanel.year = year;
		calendarPanel.fillCalendar(day);
		calendarPanel.updateTitle();
	}

	/**
	 * Checks the date (0-based month); the calendar stays where it is.
	 */
	public void setDate(int day, int month, int year) throws Exception {
		calendarPanel.validateDate(day, month, year);
	}
}

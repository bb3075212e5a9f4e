/*
 * Fetches text from a URL with an empty POST through HttpFormClient and shows it in an
 * import-result form for the selected calendar day. An undefined URL instead shows an alert
 * leading to a URL text box prefilled from the stored URL; any exception shows an error alert and
 * returns to the start screen.
 */
package seltatra;

import javax.microedition.lcdui.AlertType;

public class Loader implements Runnable {

	private Seltatra seltatra;
	private String url;

	public Loader(String url, Seltatra seltatra) {
		this.url = url;
		this.seltatra = seltatra;
	}

	private void fetchAndShow() {

		try {
			if (url.equals("http://") || url.equals("")) {
				Seltatra.showAlert(
						Seltatra.getString("ERROR"),
						Seltatra.getString("URL_NOT_DEFINED"),
						AlertType.ERROR,
						seltatra.createTextBox(Seltatra.getString("URL"),
							Storage.readFirstString(Seltatra.URL_STORE),
							Seltatra.MODE_IMPORT));
				return;
			}

			String result = HttpFormClient.sendRequest(false, url, null, null,
					seltatra.progressGauge);

			Seltatra.display.setCurrent(seltatra.createForm(
					seltatra.homeScreen.engine.calendarPanel.getSelectedCellDate(), "", result, Seltatra.MODE_IMPORT_RESULT));

		} catch (Exception e) {
			Seltatra.showAlert(
					Seltatra.getString("ERROR"),
					Seltatra.getString("DATA_NOT_CHANGED"),
					AlertType.ERROR,
					seltatra.getStartScreen());
		}
	}

	public void run() {
		fetchAndShow();
	}
}

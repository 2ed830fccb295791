/*
 * Leads the user through picking a continent, a country and a city from bundled data files, then
 * stores the chosen city's coordinates, timezone and daylight-saving flag on owner and saves them.
 * Each step is a Form with a Quick Find text field above a popup list. Next shows this canvas as a
 * wait screen and starts a thread whose run() reads the pick for the current state and builds the
 * next form. The state field, shared between the event thread and these worker threads, tells
 * run(), itemStateChanged and commandAction which step is active. Setting owner.homeCitySetup to
 * null marks the screen finished, and the loaders check it before showing a form.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

import app.fixed.FixedPoint;

public class CityScreen extends Canvas implements CommandListener, ItemStateListener, Runnable {

	private PrayerTimesCanvas owner;

	private final Command cancelCommand = new Command("Cancel", Command.BACK, 1);

	private final Command backCommand = new Command("Back", Command.BACK, 2);

	private final Command nextCommand = new Command("Next", Command.ITEM, 1);

	/**
	 * Same label as nextCommand but a separate object, so commandAction can tell the city step's
	 * confirm from Next on the earlier forms.
	 */
	private final Command confirmCommand = new Command("Next", Command.ITEM, 1);

	private final Command yesCommand = new Command("Yes", Command.OK, 1);

	private final Command noCommand = new Command("No", Command.CANCEL, 2);

	/**
	 * Holds one whole data file at a time, sized owner.bufferSize, and is dropped after each
	 * parse.
	 */
	private byte[] buffer;

	private int dataLength = 0;

	/**
	 * Values 5 and 6 only pick which settings run() saves. 6 is set after "Yes" and also saves
	 * the daylight saving and 24-hour records.
	 */
	private int state = 0; // 0 continent, 1 country, 2 city, 5 and 6 save and close

	/**
	 * Continent whose countries countryChoice holds, or -1 before any load; loadCountries compares
	 * it with continentIndex to decide whether the list can be reused.
	 */
	private int loadedContinent = -1;

	private int continentIndex = -1;

	/**
	 * Country whose cities cityChoice holds, or -1; loadCities uses it the same way.
	 */
	private int loadedCountryIndex = -1;

	private int countryIndex = -1;

	private int cityIndex = -1;

	ChoiceGroup continentChoice = null;

	ChoiceGroup countryChoice = null;

	ChoiceGroup cityChoice = null;

	public TextField continentSearch = null;

	public TextField countrySearch = null;

	public TextField citySearch = null;

	private Form continentForm = new Form("Select Continent");

	private Form countryForm = null;

	private Form cityForm = null;

	String waitMessage = "Please Wait...";

	int waitMessageWidth = 0;

	/**
	 * Shows the continent form itself, so the caller only needs to create the screen.
	 */
	public CityScreen(PrayerTimesCanvas owner) {
		this.owner = owner;

		waitMessageWidth = owner.labelFont.stringWidth(waitMessage);

		continentChoice = new ChoiceGroup("Select Continent", Choice.POPUP);

		continentChoice.append("Africa", null);
		continentChoice.append("Antarctica", null);
		continentChoice.append("Asia", null);
		continentChoice.append("Europe", null);
		continentChoice.append("North America", null);
		continentChoice.append("South America", null);
		continentChoice.append("Oceania", null);
		continentChoice.append("Other", null);
		continentSearch = new TextField("Quick Find", "", 20, TextField.ANY);
		continentForm.append(continentSearch);
		continentForm.append(continentChoice);
		continentForm.addCommand(nextCommand);
		continentForm.addCommand(cancelCommand);
		continentForm.setCommandListener(this);
		continentForm.setItemStateListener(this);

		state = 0;
		owner.display.setCurrent(continentForm);		
	}
	
	/**
	 * Visible only while a worker thread reads a file or saves settings.
	 */
	protected void paint(Graphics g) {
		g.setColor(0xffffff);

		g.fillRect(0, 0, owner.canvasWidth, owner.canvasHeight);

		g.setColor(0x0);
		g.setFont(owner.labelFont);

		g.drawString(this.waitMessage, (((owner.canvasWidth - waitMessageWidth)) >> 1),
				(owner.canvasHeight >> 1), 0);
	}

	public void run() {
		// Gives the wait screen a Cancel so the user can leave while a file loads.
		addCommand(this.cancelCommand);

		this.setCommandListener(this);

		if (state == 0) {
			continentIndex = continentChoice.getSelectedIndex();
			loadCountries();
		} else if (state == 1) {
			countryIndex = countryChoice.getSelectedIndex();
			loadCities();
		} else if (state == 5) {
			owner.saveSettings(PrayerTimesCanvas.RECORD_LOCATION);
			owner.repaint();
			owner.display.setCurrent(owner);
			owner.homeCitySetup = null; // screen completed	
		} else if (state == 6) {
			owner.saveSettings(PrayerTimesCanvas.RECORD_LOCATION);
			owner.saveSettings(PrayerTimesCanvas.RECORD_24_HOUR);
			owner.repaint();
			owner.display.setCurrent(owner);
			owner.homeCitySetup = null; // screen completed	
		}
	}

	/**
	 * Only text fields are handled; a change to a list fails the cast and returns. Blank text
	 * leaves the selection alone. Otherwise the first entry whose name starts with the text,
	 * ignoring case, is selected, so typing "ge" picks the first name beginning with "Ge".
	 */
	public void itemStateChanged(Item item) {
		String s = null;

		try {
			s = ((TextField) item).getString();
		} catch (Exception e) {
			return;
		}

		if (s.trim().length() == 0) {
			return;
		}
		int i;
		ChoiceGroup cg = null;
		if (state == 0) {
			cg = continentChoice;
		} else if (state == 1) {
			cg = countryChoice;
		} else if (state == 2) {
			cg = cityChoice;
		}

		for (i = 0; i < cg.size(); i++) {
			if (cg.getString(i).toLowerCase().startsWith(s.toLowerCase())) {
				cg.setSelectedIndex(i, true);
				break;
			}
		}
	}

	/**
	 * Exceptions from any branch are swallowed, so the screen stays as it was when the failure
	 * happened.
	 */
	public void commandAction(Command command, Displayable displayable) {
		try {
			if (command == cancelCommand) {
				owner.display.setCurrent(owner);
				owner.homeCitySetup = null; // screen completed	
			} else if (command == nextCommand) {
				if (state == 0) {
					// The wait canvas goes up before the thread starts, so the wait message shows
					// while the next list loads.
					owner.display.setCurrent(this);
					Thread r = new Thread(this);
					r.start();
				} else if (state == 1) {
					owner.display.setCurrent(this);
					Thread r = new Thread(this);
					r.start();
				}
			} else if (command == backCommand) {
				// Back only switches forms. The cached lists and their selections stay, and state
				// steps back so the following Next works from the right step.
				if (state == 1) {
					state = 0;
					owner.display.setCurrent(this.continentForm);
				} else if (state == 2) {
					state = 1;
					owner.display.setCurrent(this.countryForm);
				}
			} else if (command == confirmCommand) {
				cityIndex = cityChoice.getSelectedIndex();
				owner.cityName = cityChoice.getString(cityIndex);
				// Keeps the part before the first hyphen, so an entry "Name-Area" becomes "Name".
				if (owner.cityName.indexOf("-") != -1) {
					owner.cityName = owner.cityName.substring(0, owner.cityName.indexOf("-"));
				}
				owner.countryName = countryChoice.getString(countryIndex);
				// Must run before daylightSavingAvailable is tested: it sets it from the selected
				// line's daylight flag.
				loadSelection();
				owner.needsRepaint = true;
				// When the city's line allows daylight saving the user is asked first; otherwise
				// the location is saved at once with saving off.
				if (owner.daylightSavingAvailable) {
					Form f = new Form("Enable Daylight Savings?");
					f.append("Would you like to enable daylight savings?");
					f.addCommand(yesCommand);
					f.addCommand(noCommand);
					f.setCommandListener(this);
					owner.display.setCurrent(f);
				} else {
					this.state = 5;
					owner.display.setCurrent(this);
					Thread r = new Thread(this);
					r.start();
				}
			} else if (command == yesCommand) {
				// The main canvas is shown here already; the thread then saves the records and
				// shows it again.
				owner.daylightSaving = 1;
				owner.daylightSavingAvailable = true;
				owner.repaint();
				owner.display.setCurrent(owner);
				owner.homeCitySetup = null; // screen completed	

				this.state = 6;
				Thread r = new Thread(this);
				r.start();
			} else if (command == noCommand) {
				owner.daylightSaving = 0;
				owner.repaint();
				owner.display.setCurrent(owner);
				owner.homeCitySetup = null; // screen completed	

				this.state = 5;
				Thread r = new Thread(this);
				r.start();
			}
		} catch (Exception err) {
		}
	}

	/**
	 * Rebuilds the country form only when the continent changed, so going Back and Next keeps the
	 * earlier list and selection. A new continent also drops the cached city list.
	 */
	private final void loadCountries() {
		try {
			if (countryChoice == null || loadedContinent != continentIndex) {
				countryForm = new Form("Select Country");
				loadedContinent = continentIndex;
				countryChoice = null;
				cityChoice = null;
				countryChoice = new ChoiceGroup("Select Country", Choice.POPUP);
				try {
					// Each continent's country list is /data/<continent index>/index.bin, and a
					// country's position in it is the number of its city file.
					InputStream is = getClass().getResourceAsStream("/data/" + continentIndex + "/index.bin");
					if (is == null)
						return;
					buffer = null;
					buffer = new byte[owner.bufferSize];

					dataLength = owner.readFully(buffer, is);
					is.close();

					// The number of bytes read must equal owner.countryListSizes for this continent,
					// otherwise the list is not built, nor kept for the next try.
					if (owner.countryListSizes[continentIndex] != dataLength) {
						countryChoice = null;
						owner.showAlert("Cannot load data", "Error", 1);
						return;
					}
					// one entry per line, each byte stored offset by 127
					StringBuffer s = new StringBuffer();
					for (int i = 0; i < dataLength; i++) {
						// A byte 0x0A ends an entry; text after the last newline is never
						// appended.
						if (buffer[i] == 0xa) {
							countryChoice.append(s.toString().trim(), null);
							s = new StringBuffer();
						} else {
							// Each stored byte, read as 0 to 255, minus 127 gives the character,
							// so 192 becomes 65, 'A'.
							s.append((char) ((buffer[i] & 0xff) - 127));
						}
					}
					buffer = null;
				} catch (Exception err) {
					err.printStackTrace();
				}
				// Also reached when reading throws, so the form is still built, with whatever
				// entries were read.
				countryForm.addCommand(cancelCommand);
				countryForm.addCommand(nextCommand);
				countryForm.addCommand(backCommand);

				countrySearch = new TextField("Quick Find", "", 20, TextField.ANY);
				countryForm.append(countrySearch);

				countryForm.append(countryChoice);
				countryForm.setItemStateListener(this);
				countryForm.setCommandListener(this);				
			}
			state = 1;
			// A Cancel pressed while the file was read has completed the screen.
			if (owner.homeCitySetup == this) {
				owner.display.setCurrent(countryForm);
			}

		} catch (Exception e) {
		}
	}

	private final void loadCities() {
		try {
			// Rebuilds only when the country changed; a new continent has already cleared
			// cityChoice in loadCountries, so the cities are reloaded then too.
			if (cityChoice == null || loadedCountryIndex != countryIndex) {
				cityForm = new Form("Select City");
				loadedCountryIndex = countryIndex;
				cityChoice = null;
				cityChoice = new ChoiceGroup("Select City", Choice.POPUP);
				try {
					InputStream is = getClass().getResourceAsStream(
							"/data/" + continentIndex + "/" + countryIndex + ".bin");
					if (is == null)
						return;
					buffer = null;
					buffer = new byte[owner.bufferSize];
					dataLength = owner.readFully(buffer, is);
					is.close();

					// only the part of each line before the first comma is the city name
					StringBuffer s = new StringBuffer();
					boolean skip = false;
					for (int i = 0; i < dataLength; i++) {
						// 0x2C is a comma. From the first comma up to the newline the bytes are
						// skipped, so each line contributes only its name.
						if (buffer[i] == 0x2C) {
							skip = true;
						}
						if (skip == true && buffer[i] != 0xa) {
							continue;
						}
						if (buffer[i] == 0xa) {
							skip = false;
							cityChoice.append(s.toString().trim(), null);
							s = new StringBuffer();
						} else {
							s.append((char) ((buffer[i] & 0xff) - 127));
						}
					}
					buffer = null;
				} catch (Exception err) {
				}
				cityForm.addCommand(cancelCommand);
				cityForm.addCommand(confirmCommand);
				cityForm.addCommand(backCommand);

				citySearch = new TextField("Quick Find", "", 20, TextField.ANY);
				cityForm.append(citySearch);
				cityForm.append(cityChoice);				
				cityForm.setCommandListener(this);
				cityForm.setItemStateListener(this);
			}
			state = 2;
			// As in loadCountries, the form is shown only if Cancel has not completed the screen
			// in the meantime.
			if (owner.homeCitySetup == this) {
				owner.display.setCurrent(cityForm);
			}

		} catch (Exception e) {
		}
	}
	
	/**
	 * Reads the chosen country's city file again and takes the fields of line cityIndex into
	 * owner. cur is the number of newlines passed minus one. select turns true at the start of
	 * line cityIndex, either at byte 0 when cityIndex is 0 or at the newline before that line. The
	 * loop ends once that line's newline makes cur equal cityIndex. Commas are counted only within
	 * the selected line, and each one moves on to the next field.
	 */
	private final void loadSelection() {
		try {

			InputStream is = getClass().getResourceAsStream(
					"/data/" + continentIndex + "/" + countryIndex + ".bin");
			if (is != null) {
				buffer = null;
				buffer = new byte[owner.bufferSize];
				dataLength = owner.readFully(buffer, is);
				is.close();
				boolean latitude = false;
				boolean longitude = false;
				boolean tz = false;
				boolean dls = false;
				boolean first = true;
				StringBuffer lat = new StringBuffer();
				StringBuffer lon = new StringBuffer();
				StringBuffer tzb = new StringBuffer();
				char dl = '\0';
				boolean select = false;
				
				int cur = -1;

				// selected line: name,latitude,longitude,timezone,daylight flag
				outer: for (int i = 0; i < dataLength; i++) {

					if (i == 0 && cur + 1 == cityIndex) {
						select = true;
					}
					if (cur == cityIndex) {
						break outer;
					}

					if (buffer[i] == 0x2c && select) {
						if (first) {
							first = false;
							latitude = true;
							continue;
						} else if (latitude) {
							latitude = false;
							longitude = true;
							continue;
						} else if (longitude) {
							longitude = false;
							tz = true;
							continue;
						} else if (tz) {
							tz = false;
							dls = true;
							continue;
						}
					}

					if (latitude) {
						lat.append((char) ((buffer[i] & 0xff) - 127));
					}

					if (longitude) {
						lon.append((char) ((buffer[i] & 0xff) - 127));
					}

					// A line with no daylight flag ends the timezone at its newline.
					if (tz && buffer[i] != 0xa) {
						tzb.append((char) ((buffer[i] & 0xff) - 127));
					}

					// Only the first character after the fourth comma is taken as the daylight
					// flag, and reading stops there.
					if (dls) {
						dl = (char) ((buffer[i] & 0xff) - 127);
						break;
					}

					if (buffer[i] == 0xa) {
						latitude = false;
						longitude = false;
						tz = false;
						dls = false;
						cur++;
						if (cur + 1 == cityIndex) {
							select = true;
						}
					}

				}

				buffer = null;
				long val = FixedPoint.parse(lat.toString());
				owner.latitudeValue = val;

				val = FixedPoint.parse(lon.toString());
				owner.longitudeValue = val;
				owner.daylightSaving = 0;
				// Any flag other than '0' counts as available, including a line with no flag,
				// where dl stays '\0'. Saving itself stays off until the user answers Yes.
				owner.daylightSavingAvailable = !(dl == '0');

				// The text "0" is set directly as 0 rather than parsed.
				if (tzb.toString().compareTo("0") == 0) {
					owner.timezoneValue = 0;
				} else {
					owner.timezoneValue = FixedPoint.parse(tzb.toString());
				}
				owner.continentIndex = continentIndex;
				owner.countryIndex = countryIndex;
				owner.cityIndex = cityIndex;
			}
		} catch (Exception e) {
		}
	}

}

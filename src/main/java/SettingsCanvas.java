/*
 * Draws a numbered settings menu and opens a dialog for the chosen row, borrowing fonts, sizes,
 * the selector image and the Display from the main prayer canvas. Keys and taps move a 1-based
 * selectedIndex and a pixel cursorY together. openSelected builds a Form, List or other screen for
 * that row and keeps its ChoiceGroups or List in fields. commandAction later reads them back into
 * the prayer canvas fields, saves the matching record and returns to this menu.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

public class SettingsCanvas extends Canvas implements CommandListener{
	
	/**
	 * Every setting read or written here lives on this canvas, which also supplies plainHeight,
	 * titleFont and display.
	 */
	private PrayerTimesCanvas prayerCanvas;
	
	private Form settingsForm = null;
	
	/**
	 * Row order must match the case numbers in openSelected: row 1 is case 1, through row 7 as
	 * case 7.
	 */
	private String[] menuItems = {
			"Change City",
			"Alarm Settings",
			"Auto Alerts",
			"Volume Setting",
			"Prayer Method",
			"Asr Method",
			"Clock Settings",
	};

	/**
	 * 1-based to match openSelected; starts on the first row.
	 */
	private int selectedIndex = 1;
	/**
	 * cursorY must always equal rowY(selectedIndex), or the selector image is drawn beside the
	 * wrong row.
	 */
	private int cursorY=0, firstItemY = 0;
	/**
	 * Upper limit for the scan in rowAt.
	 */
	int maxScrollY = 0;
	
	String title = null;
	int canvasHeight = 0, canvasWidth=0;
	
	String screenTitle = "Prayer Times Settings";
	int titleWidth = 0;

	/**
	 * The five save commands share the label "Save" but are separate objects, so commandAction can
	 * tell from identity which dialog sent the command.
	 */
	private final Command selectCommand, saveAutoAlertCommand, saveMethodCommand, saveAlarmCommand, 
				saveClockCommand, saveAsrCommand, cancelCommand, backCommand;
	
	List methodList = null;
	ChoiceGroup clockFormatGroup = null, optionGroup = null;	
	ChoiceGroup[] alarmGroups = null;
	ChoiceGroup alarmBeepGroup = null;
	
	public SettingsCanvas(PrayerTimesCanvas prayerCanvas) {
		
		this.selectCommand = new Command(AppStrings.selectLabel, Command.SCREEN, 1);
		this.saveAutoAlertCommand = new Command("Save", Command.SCREEN, 1);
		this.saveMethodCommand = new Command("Save", Command.SCREEN, 1);
		this.saveAsrCommand = new Command("Save", Command.SCREEN, 1);
		this.saveAlarmCommand = new Command("Save", Command.SCREEN, 1);
		this.saveClockCommand = new Command("Save", Command.SCREEN, 1);
		this.cancelCommand = new Command(AppStrings.cancelLabel, Command.BACK, 2);
		this.backCommand = new Command(AppStrings.backLabel, Command.BACK, 2);
		
		this.prayerCanvas = prayerCanvas;
		
		// Sizes are copied once here and are not updated later.
		this.canvasHeight = this.prayerCanvas.canvasHeight;
		this.canvasWidth = this.prayerCanvas.canvasWidth;
		
		// initial cursor position etc
		this.firstItemY = this.prayerCanvas.plainHeight + 1;
		// Puts the cursor image about 4 pixels above the vertical middle of the first row. With
		// plainHeight 16, firstItemY is 17 and cursorY is 21.
		this.cursorY = this.firstItemY + (this.prayerCanvas.plainHeight >> 1) - 4;
		// Cursor y of the last row, from the same formula as rowY. With plainHeight 16 and 7 items:
		// 21 + 16*6 = 117.
		this.maxScrollY = this.firstItemY + (this.prayerCanvas.plainHeight >> 1) - 4 + (this.prayerCanvas.plainHeight * (this.menuItems.length - 1));
		
		// calculated title width
		this.titleWidth = this.prayerCanvas.titleFont.stringWidth(screenTitle);

		// Only Select and Back belong to the menu itself; Cancel and the save commands are added
		// to each dialog.
		this.addCommand(selectCommand);
		this.addCommand(backCommand);
		this.setCommandListener(this);
	}
	
	protected void paint(Graphics g) {
		
		// paint background
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
		// Black stays set for drawMenu, and the title and cursor are drawn after the menu so they
		// appear over it.
		g.setColor(0x000000);

		//Paint menu
		this.drawMenu(g);
		
		//Paint title, top overlapping
		g.setColor(0x009910);
		g.setFont(this.prayerCanvas.titleFont);
		// Centers the title: with canvas width 176 and title width 120, x is 28.
		g.drawString(this.screenTitle, (this.canvasWidth - this.titleWidth) >> 1, 0, 0);
		
		// paint cursor, top overlapping
		g.drawImage(this.prayerCanvas.selectorImage, 0, this.cursorY, Graphics.LEFT | Graphics.TOP);
	}

	public void commandAction(Command c, Displayable d) {

		// Leaves the settings menu and shows the prayer canvas again.
		if (c == this.backCommand) {
			this.prayerCanvas.repaint();
			this.prayerCanvas.display.setCurrent(this.prayerCanvas);
		} else if (c == this.selectCommand) {
			this.openSelected();
		} else if (c == this.cancelCommand) {
			// Drops the dialog unchanged and goes back to the menu, repainting the prayer canvas
			// if an earlier save changed it.
			this.prayerCanvas.display.setCurrent(this);
			if (this.prayerCanvas.needsRepaint) {
				this.prayerCanvas.repaint();
			}
		} else if (c == this.saveAlarmCommand) {
			 
			// Index 0 is Beep Once and 1 is Beep 1 minute.
			this.prayerCanvas.alarmBeep = this.alarmBeepGroup.getSelectedIndex();
			
			// Six groups, matching the array built in case 2 of openSelected.
			for (int i = 0; i < 6; i++) {
				// 0 means No Sound and 1 means Alarm Tone; scheduleAlarm registers only when the
				// value is nonzero.
				this.prayerCanvas.alarmSettings[i] = (short) this.alarmGroups[i].getSelectedIndex();
			}
			// Groups are dropped once read, so they are rebuilt next time the dialog opens.
			this.alarmGroups = null;
			this.prayerCanvas.saveSettings(PrayerTimesCanvas.RECORD_ALERT_0);
			this.prayerCanvas.display.setCurrent(this);
			if (this.prayerCanvas.needsRepaint) {
				this.prayerCanvas.repaint();
			}
		} else if (c == this.saveMethodCommand) {
			
			// List positions are 0-based and calcMethodIndex is 1-based: ISNA at position 4 is
			// stored as 5.
			if (this.methodList.getSelectedIndex() + 1 != this.prayerCanvas.calcMethodIndex) {
				this.prayerCanvas.needsRepaint = true;
				this.prayerCanvas.saveAllPending = true;
			}
			
			this.prayerCanvas.calcMethodIndex = this.methodList.getSelectedIndex() + 1;
			this.methodList = null;
			// Settings are saved only when the method really changed. saveAllPending may also
			// still be set from an earlier edit.
			if (this.prayerCanvas.saveAllPending) {
				this.prayerCanvas.saveSettings(PrayerTimesCanvas.RECORD_CALC_METHOD);
			}
			this.prayerCanvas.repaint();
			this.prayerCanvas.display.setCurrent(this);
		} else if (c == this.saveAsrCommand) {
			 
			// Same offset: Standard at 0 is stored as 1 and Hanafi at 1 as 2.
			if (this.optionGroup.getSelectedIndex() + 1 != this.prayerCanvas.asrMethod) {
				this.prayerCanvas.needsRepaint = true;
				this.prayerCanvas.saveAllPending = true;
			}
			
			this.prayerCanvas.asrMethod = this.optionGroup.getSelectedIndex() + 1;
			this.methodList = null;
			this.optionGroup = null;
			
			if (this.prayerCanvas.saveAllPending) {
				// Saved under the same record key as the prayer method.
				this.prayerCanvas.saveSettings(PrayerTimesCanvas.RECORD_CALC_METHOD);
			}
			this.prayerCanvas.repaint();
			this.prayerCanvas.display.setCurrent(this);
		} else if (c == this.saveClockCommand) {
			 
			// Unlike the method dialogs, a clock save always marks a repaint and a save, even if
			// nothing changed.
			this.prayerCanvas.needsRepaint = true;
			this.prayerCanvas.saveAllPending = true;
			
			// Index 0 is AM/PM, 1 is 24 Hour Clock.
			if (this.clockFormatGroup.getSelectedIndex() == 0) {
				this.prayerCanvas.use24Hour = false;
			} else {
				this.prayerCanvas.use24Hour = true;
			}
			
			// Daylight Savings On (index 0) is stored as 1, Off as 0.
			if (this.optionGroup.getSelectedIndex() == 0) {
				this.prayerCanvas.daylightSaving = 1;
			} else {
				this.prayerCanvas.daylightSaving = 0;
			}
			this.methodList = null;
			this.optionGroup = null;
			this.prayerCanvas.saveSettings(PrayerTimesCanvas.RECORD_24_HOUR);
			this.prayerCanvas.repaint();
			
			this.prayerCanvas.display.setCurrent(this);
		} else if (c == this.saveAutoAlertCommand) {
			 
			// Auto Alerts "On" is stored in autoAlerts, which is the flag scheduleAlarm checks
			// before registering a wake-up.
			if (this.optionGroup.getSelectedIndex() == 0) {
				this.prayerCanvas.autoAlerts = true;
			} else {
				this.prayerCanvas.autoAlerts = false;
			}
			this.optionGroup = null;
			this.prayerCanvas.saveSettings(PrayerTimesCanvas.RECORD_AUTO_ALERTS);
			this.prayerCanvas.repaint();
			
			this.prayerCanvas.display.setCurrent(this);
		}
	}

	/**
	 * Each row is plainHeight tall, starting at firstItemY, and is drawn as "n. label" at x 5;
	 * anchor 0 means top-left.
	 */
	private void drawMenu(Graphics g) {
		
		int y = this.firstItemY;
		for (int i=0; i < this.menuItems.length; ++i) {
			g.drawString((i + 1) + ". " + this.menuItems[i], 5, y, 0);
			y += this.prayerCanvas.plainHeight;
		}
	}

	public final void keyPressed(int key) {
		
		// Read before the shortcut check so the switch below can use it.
		final int gameActionCode = this.getGameAction(key);
		
		// Keys 10 and 13 are line feed and carriage return from devices with text keyboards. Key 5,
		// '#' and '*' also open the row, like FIRE.
		if (key == 10 || key == 13 || key == Canvas.KEY_NUM5 || key == Canvas.KEY_POUND
				|| key == Canvas.KEY_STAR) {
			this.openSelected();
			return;
		}

		switch (gameActionCode) {
		      
			case Canvas.UP:
				// Stops at row 1: with plainHeight 16 the first row's cursorY is 21, and 21 - 16 =
				// 5 is below that limit, so nothing moves.
				if (this.cursorY - this.prayerCanvas.plainHeight >= this.firstItemY + (this.prayerCanvas.plainHeight >> 1) - 4 && this.selectedIndex - 1 >= 1) {
					this.cursorY -= this.prayerCanvas.plainHeight;
					this.selectedIndex--;
					this.repaint();
				}
					
				break;
			
			case Canvas.DOWN:
				// Stops at the last row, so selectedIndex never goes past menuItems.length (7).
				if (this.selectedIndex + 1 <= this.menuItems.length) {
					this.cursorY += this.prayerCanvas.plainHeight;
					this.selectedIndex++;
					this.repaint();
				}
				break;
			
			case Canvas.FIRE:
				this.openSelected();
				break;
				
		}
	}

	/**
	 * Only Up and Down repeat, so holding FIRE or a shortcut key does not reopen a dialog over and
	 * over.
	 */
	public final void keyRepeated(int key) {
		final int gameCode = this.getGameAction(key);

		// do minimal processing for up and down keys
		if (gameCode == Canvas.UP || gameCode == Canvas.DOWN) {
			this.keyPressed(key);
		}
	}

	/**
	 * Cursor y for row r: with plainHeight 16 and firstItemY 17, row 3 is 17 + 8 - 4 + 32 = 53.
	 */
	private int rowY(int r) {
		
		return this.firstItemY + (this.prayerCanvas.plainHeight >> 1) - 4 + (this.prayerCanvas.plainHeight * (r - 1));
	}
	
	/**
	 * Walks down in plainHeight steps from y 0. The title line counts as step 0, so the result is
	 * one less than the step count: a tap in the first item band returns 1.
	 */
	private int rowAt(int x, int y) {
		
		int scrollY = 0;
		int r = 1;
		while (scrollY <= this.maxScrollY) {
			// Both ends are inclusive, so a boundary y matches the earlier band. With plainHeight
			// 16, y 40 fails 0–16 and 16–32 and matches 32–48 at r 3, returning row 2.
			if (y >= scrollY && y <= scrollY + this.prayerCanvas.plainHeight) {
				break;
			}
			scrollY += this.prayerCanvas.plainHeight;
			r++;
		}
		
		return r-1;
	}
	
	public void pointerPressed(int x, int y) {

		// Ignores taps on the title and below the last row, so rowAt only returns rows of the
		// menu.
		if (y < this.firstItemY || y >= this.firstItemY + this.prayerCanvas.plainHeight * this.menuItems.length) {
			return;
		} else {
		
			// Sets both values together to keep the cursor on the tapped row; a tap only selects,
			// and Select or FIRE opens the row.
			this.selectedIndex = this.rowAt(x, y);
			this.cursorY = this.rowY(this.selectedIndex);
			this.repaint();
		}
	}

	/**
	 * Opens the screen for the current row; each dialog's save or cancel command is handled in
	 * commandAction.
	 */
	private final void openSelected() {
		
		switch (this.selectedIndex) {
		
	    	case 1:
	    		// Only builds the city screen and stores it on the prayer canvas; no setCurrent is
	    		// called here.
	    		this.prayerCanvas.homeCitySetup = new CityScreen(this.prayerCanvas);
	    		break;
	    	case 2:
	    		this.settingsForm = new Form("Alarm Settings");
	    		
	    		this.alarmBeepGroup = new ChoiceGroup("Alarm Beep", ChoiceGroup.POPUP);
	    		this.alarmBeepGroup.append("Beep Once", null);
	    		this.alarmBeepGroup.append("Beep 1 minute", null);
	    		// alarmBeep must be 0 or 1, the only indexes this group has.
	    		this.alarmBeepGroup.setSelectedIndex(this.prayerCanvas.alarmBeep, true);
	    		this.settingsForm.append(this.alarmBeepGroup);
	    		
	    		this.alarmGroups = new ChoiceGroup[6];
	    		for (int i = 0; i < 6; i++) {
	    			// Each group is titled with the first column of that prayer's row in
	    			// prayerNames.
	    			this.alarmGroups[i] = new ChoiceGroup(PrayerTimesCanvas.prayerNames[i][0], ChoiceGroup.POPUP);
	    			this.alarmGroups[i].append("No Sound", null);
		    		this.alarmGroups[i].append("Alarm Tone", null);
		    		// Each stored alarm setting must be 0 or 1 to be a valid index here.
		    		this.alarmGroups[i].setSelectedIndex(this.prayerCanvas.alarmSettings[i], true);
		    		this.settingsForm.append(this.alarmGroups[i]);
	    		}
	    		
	    		this.settingsForm.addCommand(this.saveAlarmCommand);
	    		this.settingsForm.addCommand(this.cancelCommand);
	    		this.settingsForm.setCommandListener(this);
	    		
	    		this.prayerCanvas.display.setCurrent(this.settingsForm);
	    		
	    		break;
	    	case 3:
	    		this.settingsForm = new Form("Auto Athan Alerts");
	    		this.optionGroup = new ChoiceGroup("Auto Alerts", ChoiceGroup.POPUP);
	    		this.optionGroup.append("On", null);
	    		this.optionGroup.append("Off", null);
	    		this.settingsForm.append(this.optionGroup);
	    		this.settingsForm.addCommand(this.saveAutoAlertCommand);
	    		this.settingsForm.addCommand(this.cancelCommand);
	    		this.settingsForm.setCommandListener(this);
	    		
	    		// Shows the current state: On at index 0 when autoAlerts is true.
	    		if (this.prayerCanvas.autoAlerts) {
	    			this.optionGroup.setSelectedIndex(0, true);
	    		} else {
	    			this.optionGroup.setSelectedIndex(1, true);
	    		}
	    		this.prayerCanvas.display.setCurrent(this.settingsForm);
	    		
	    		break;
	    	case 4:
	    		// Volume opens its own screen directly, with no form built here.
	    		AlarmScreen alarmScreen = new AlarmScreen(this.prayerCanvas, true, this);
	    		this.prayerCanvas.display.setCurrent(alarmScreen);
	    		break;
	    	case 5:
	    		this.methodList = new List("Select Prayer Method", List.EXCLUSIVE);
	    		this.methodList.append("Muslim World League", null);
	    		this.methodList.append("Egyptian General Authority of Survey", null);
	    		this.methodList.append("University Of Islamic Sciences, Karachi", null);
	    		this.methodList.append("Umm Al-Qura", null);
	    		this.methodList.append("ISNA", null);
	    		this.methodList.addCommand(this.saveMethodCommand);
	    		this.methodList.addCommand(this.cancelCommand);
	    		this.methodList.setCommandListener(this);
	    		// calcMethodIndex must be between 1 and 5 so that the 0-based index fits the five
	    		// entries; it is applied both before and after the list is shown.
	    		this.methodList.setSelectedIndex(this.prayerCanvas.calcMethodIndex - 1, true);
	    		this.prayerCanvas.display.setCurrent(this.methodList);
	    		this.methodList.setSelectedIndex(this.prayerCanvas.calcMethodIndex - 1, true);
	    		break;
	    	case 6:
	    		this.settingsForm = new Form("Asr Calc Method");
	    		this.optionGroup = new ChoiceGroup("Asr Calc Method", ChoiceGroup.EXCLUSIVE);
	    		this.optionGroup.append("Standard (Imam Shafi, Hanbali, Maliki)", null);
	    		this.optionGroup.append("Hanafi", null);
	    		this.settingsForm.append(this.optionGroup);
	    		this.settingsForm.addCommand(this.saveAsrCommand);
	    		this.settingsForm.addCommand(this.cancelCommand);
	    		this.settingsForm.setCommandListener(this);
	    		// asrMethod must be 1 or 2 to fit the two choices.
	    		this.optionGroup.setSelectedIndex(this.prayerCanvas.asrMethod - 1, true);
	    		this.prayerCanvas.display.setCurrent(this.settingsForm);
	    		break;
	    	case 7:
	    		
	    		this.settingsForm = new Form("Change Clock Format");
	    		this.clockFormatGroup = new ChoiceGroup("Clock Format", ChoiceGroup.POPUP);
	    		this.clockFormatGroup.append("AM/PM", null);
	    		this.clockFormatGroup.append("24 Hour Clock", null);
	    		
	    		this.optionGroup = new ChoiceGroup("Daylight Savings", ChoiceGroup.POPUP);
	    		this.optionGroup.append("On", null);
	    		this.optionGroup.append("Off", null);
	    		this.settingsForm.append(this.clockFormatGroup);
	    		this.settingsForm.append(this.optionGroup);
	    		this.settingsForm.addCommand(this.saveClockCommand);
	    		this.settingsForm.addCommand(this.cancelCommand);
	    		this.settingsForm.setCommandListener(this);
	    		
	    		// 24-hour mode selects index 1, matching how saveClockCommand reads it back.
	    		if (this.prayerCanvas.use24Hour) {
	    			this.clockFormatGroup.setSelectedIndex(1, true);
	    		} else {
	    			this.clockFormatGroup.setSelectedIndex(0, true);
	    		}
	    		
	    		// Stored value 1 shows On, any other value shows Off.
	    		if (this.prayerCanvas.daylightSaving == 1) {
	    			this.optionGroup.setSelectedIndex(0, true);
	    		} else {
	    			this.optionGroup.setSelectedIndex(1, true);
	    		}
	    		this.prayerCanvas.display.setCurrent(this.settingsForm);
	    		
	    		break;
		}
	}
}

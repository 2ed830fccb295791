/*
 * Acts as the MIDlet entry point. The constructor stores itself in a static field and builds the
 * main canvas with Start and Exit commands. startApp shows that canvas and restarts its timer, and
 * commandAction sends each menu command to a canvas method, with three commands only showing a
 * Pro-feature alert. On exit, destroyApp calls scheduleAlarm, which uses the canvas countdown to
 * register a push alarm for the next prayer.
 */
import java.util.Date;

import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class PrayerTimes extends MIDlet implements CommandListener {

	/**
	 * Set in the constructor so the static exitApp can reach the running MIDlet; exitApp clears it
	 * to null.
	 */
	static PrayerTimes instance;
	
	public PrayerTimesCanvas mainCanvas;
	public Display display;
	
	public final Command infoCommand = new Command("Info", Command.SCREEN, 1);
	public final Command settingsCommand = new Command("Settings", Command.SCREEN, 2);
	public final Command qiblaCommand = new Command("Qibla Compass", Command.SCREEN, 3);
	public final Command loadCityCommand = new Command("Load City", Command.SCREEN, 4);
	public final Command saveCityCommand = new Command("Save City", Command.SCREEN, 5);
	public final Command getTimesCommand = new Command("Get Times", Command.SCREEN, 6);
	
	public final Command startCommand = new Command("Start", Command.SCREEN, 1);
	
	public final Command aboutCommand = new Command("About", Command.HELP, 30);

	public final Command exitCommand = new Command("Exit", Command.SCREEN, 99);
	
	public PrayerTimes() {

		try {
			// Assigned before initUi so the instance is recorded even if building the UI throws.
			instance = this;
			mainCanvas = null;
			initUi();
			
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	private final void initUi() {

		this.display = Display.getDisplay(this);
		this.mainCanvas = new PrayerTimesCanvas(this.display, this);
		this.mainCanvas.addCommand(this.startCommand);
		this.mainCanvas.addCommand(this.exitCommand);
		this.mainCanvas.setCommandListener(this);
	}

	public final void startApp() {
		try {
			display.setCurrent(mainCanvas);
			// Runs on every startApp call, including a resume after pauseApp.
			mainCanvas.restartTimer();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public final void pauseApp() {
		
		System.gc();
	}

	public final void destroyApp(boolean unconditional) {
		
		// The next prayer alarm is registered as part of destroying the app, whether the platform
		// ends it or exitApp does.
		this.scheduleAlarm();
	}

	public final void commandAction(Command c, Displayable d) {

		if (c == exitCommand) {
			try {
				exitApp();
			} catch (MIDletStateChangeException e) {
			}
		} else if (mainCanvas != null) {
			
			if (c == aboutCommand) {
				mainCanvas.showAboutMenu();
			} else if (c == settingsCommand) {
				mainCanvas.showSettings();
			} else if (c == startCommand) {
				mainCanvas.showMainScreen();
			} else if (c == infoCommand) {
				mainCanvas.showSummaryInfo();
			} else if (c == loadCityCommand) {
				mainCanvas.showAlert("This feature will only be available in Prayer Times Pro for Mobiles. Coming soon on www.mobileapps.example", 
						"This is a Pro feature", 2);
			} else if (c == saveCityCommand) {
				mainCanvas.showAlert("This feature will only be available in Prayer Times Pro for Mobiles. Coming soon on www.mobileapps.example", 
						"This is a Pro feature", 2);
			} else if (c == qiblaCommand) {
				mainCanvas.showAlert("This feature will only be available in Prayer Times Pro for Mobiles. Coming soon on www.mobileapps.example", 
						"This is a Pro feature", 2);
			}
			
		}
	}
	
	public static void exitApp() throws javax.microedition.midlet.MIDletStateChangeException {
		
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
	
	private void scheduleAlarm() {
		
		try {
			// register the next alarm
			int prayerIndex = this.mainCanvas.currentPrayer + 1;
			if (prayerIndex >= PrayerTimesCanvas.prayerNames.length) {
				prayerIndex = 0;
			}
			// Registers only when that prayer's alarm is not "No Sound", the copy has not
			// expired, and Auto Alerts is on.
			if (this.mainCanvas.alarmSettings[prayerIndex] != 0 && 
					!this.mainCanvas.expired && this.mainCanvas.autoAlerts) {
				String midletClassname = this.getClass().getName();
				Date d = new Date();
				// Called before countdownMillis is read; its return value is unused here, so it
				// runs only for its effect on the canvas state.
				this.mainCanvas.countdownText();
				// Wake-up time is now plus the countdown: a 90-minute countdown adds 5,400,000 ms
				// to the current time.
				PushRegistry.registerAlarm(midletClassname, d.getTime() + (long) this.mainCanvas.countdownMillis);
			}
		} catch (Exception e) {
			// A failed registration is only printed, and the app still exits.
			e.printStackTrace();
		}
	}
}

/*
 * Plays the bundled MIDI tune on a canvas, either as a prayer-time alarm or as a preview while the
 * user sets the volume, and draws the volume as a row of rising bars. The constructor picks the
 * title and commands for the mode, loads the icons and starts a thread that builds, configures and
 * starts the player. Keys change a local level from 0 to maxLevel, which is applied to the player
 * as volume * 10. Stop and Save copy the level to owner and save it, while Cancel drops it.
 * startPlayback and closePlayer are synchronized on this screen, and the stopped flag keeps a late
 * thread from starting sound after the screen is left.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class AlarmScreen extends Canvas implements CommandListener, PlayerListener, Runnable {

	PrayerTimesCanvas owner = null;

	private String title = "Playing Athan";

	private int titleWidth = 0;

	/**
	 * Number of bars and highest volume step; since the level is set as volume * 10, step 10 gives
	 * level 100.
	 */
	private int maxLevel = 10;

	private int barGap = 3;

	private int barHeight = 0;

	private int barAreaHeight = 40;

	/**
	 * Starts at a quarter of the canvas width, but drawVolumeBars may overwrite it on the first
	 * paint.
	 */
	private int leftMargin = 20;

	private Image muteIcon = null;

	private Image volumeIcon = null;

	private Image currentIcon = null;

	private String message;

	private int messageWidth = 0;

	private Command stopCommand = new Command("Stop", Command.BACK, 1);

	private Command cancelCommand = new Command("Cancel", Command.BACK, 2);

	private Command saveCommand = new Command("Save", Command.BACK, 1);

	public Player player;

	private boolean isVolumeSetting = false;

	private SettingsCanvas returnScreen = null;

	/**
	 * Local copy of owner.volume in the range 0 to maxLevel; it reaches owner only through
	 * saveVolume.
	 */
	private int volume = 0;

	/**
	 * Stays null until startPlayback has realized the player, so keys pressed before then only
	 * change the bars, and startPlayback later applies the new level.
	 */
	private VolumeControl volumeControl = null;

	/** Set once the screen is left, so a player that the thread makes afterwards is not started. */
	private volatile boolean stopped = false;

	public AlarmScreen(PrayerTimesCanvas owner, boolean volumeSetting, SettingsCanvas returnScreen) {
		this.owner = owner;
		this.setCommandListener(this);
		this.isVolumeSetting = volumeSetting;
		this.returnScreen = returnScreen;
		this.volume = owner.volume;
		leftMargin = owner.canvasWidth / 4;

		if (volumeSetting == false) {
			this.addCommand(stopCommand);
			titleWidth = owner.boldFont.stringWidth(title);
		} else {
			this.addCommand(saveCommand);
			this.addCommand(stopCommand);
			this.addCommand(cancelCommand);			
			title = "Volume Setting";
			titleWidth = owner.boldFont.stringWidth(title);
		}

		try {
			muteIcon = Image.createImage("/images/mutevol.png");
			volumeIcon = Image.createImage("/images/vol.png");
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (volume == 0) {
			currentIcon = muteIcon;
		} else {
			currentIcon = volumeIcon;
		}

		if (volumeSetting == false) {
			message = "It's " + PrayerTimesCanvas.prayerNames[owner.currentPrayer][0]
					+ " time";
			messageWidth = owner.boldFont.stringWidth(message);
		}

		// On a new screen player is still null, so this only clears the field.
		try {
			closePlayer();
		} catch (MediaException ex) {
			player = null;
		}

		startAsync();

	}

	public void playerUpdate(Player player, String event, Object eventData) {

		// A finished non-looping alarm frees its player only when the current prayer's alarm
		// setting is nonzero. A looping tune posts END_OF_MEDIA at the end of every pass.
		boolean looping = owner.alarmBeep == 1 || isVolumeSetting;
		if ((event == PlayerListener.STOPPED || event == PlayerListener.END_OF_MEDIA && !looping)
				&& owner.alarmSettings[owner.currentPrayer] != 0) {
			try {
				closePlayer();
			} catch (MediaException ex) {
			}
			player = null;
		}
	}

	public void commandAction(Command c, Displayable s) {
		// Set before closing so that a thread not yet inside startPlayback returns without
		// creating a player. If the thread is already inside, closePlayer waits on the same lock
		// and then closes the player it started.
		stopped = true;
		if (c == stopCommand) {
			try {
				closePlayer();
				player = null;
			} catch (MediaException ex) {
				player = null;
			}

			// The volume is kept in owner.volume only on Stop or Save. Cancel discards
			// changes.
			saveVolume();

			// A volume-setting screen goes back to the settings screen that opened it; an alarm
			// goes back to the main canvas.
			if (isVolumeSetting) {
				owner.display.setCurrent(returnScreen);
			} else {
				owner.display.setCurrent(owner);
			}
		} else if (c == cancelCommand) {
			try {
				closePlayer();
				player = null;
			} catch (MediaException ex) {
				player = null;
			}
			
			owner.display.setCurrent(returnScreen);
		} else if (c == saveCommand) {
			try {
				closePlayer();
				player = null;
			} catch (MediaException ex) {
				player = null;
			}

			saveVolume();
			
			owner.display.setCurrent(returnScreen);
		}
	}

	public void startAsync() {
		Thread r = new Thread(this);
		r.start();
	}

	public void run() {
		startPlayback();
	}

	/**
	 * Runs on the thread from startAsync. A loop count of -1 repeats the tune until it is stopped.
	 * The control is fetched after realize because a player offers its controls only once
	 * realized. Any failure, such as a missing resource, marks the screen stopped and releases the
	 * player.
	 */
	synchronized void startPlayback() {
		try {
			if (stopped) {
				return;
			}
			closePlayer();
			player = Manager.createPlayer(getClass().getResourceAsStream("/wav/alarm.mid"), "audio/midi");

			player.addPlayerListener(this);
			if (owner.alarmBeep == 1 || isVolumeSetting) {
				player.setLoopCount(-1);
			}

			player.realize();

			volumeControl = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
			volumeControl.setLevel(volume * 10);

			player.start();

		} catch (Exception ex) {
			stopQuietly();
			ex.printStackTrace();
		}
	}

	/**
	 * Walks the player down its life cycle one state at a time: stop takes STARTED to PREFETCHED,
	 * deallocate takes PREFETCHED to REALIZED, and close ends it from REALIZED or UNREALIZED. Each
	 * check reads the state again, so a player in any of these states ends up closed.
	 */
	public final synchronized void closePlayer() throws MediaException {
		if (player != null) {

			if (player.getState() == Player.STARTED) {
				player.stop();
			}

			if (player.getState() == Player.PREFETCHED) {
				player.deallocate();
			}

			if (player.getState() == Player.REALIZED || player.getState() == Player.UNREALIZED) {
				player.close();
			}
		}
		player = null;
	}

	public final void stopQuietly() {
		stopped = true;
		try {
			closePlayer();
		} catch (MediaException ex) {
		}
		player = null;
	}

	public void paint(Graphics g) {
		g.setColor(0xccccff);

		g.fillRect(0, 0, owner.canvasWidth, owner.canvasHeight);

		drawVolumeBars(g);

		g.setColor(0x009910);

		g.setFont(owner.boldFont);
		g.drawString(title, ((owner.canvasWidth - titleWidth) >> 1), 3, 0);

	}

	private final void saveVolume() {
		owner.volume = volume;
		owner.saveSettings(PrayerTimesCanvas.RECORD_VOLUME);
	}

	private final void drawVolumeBars(Graphics g) {

		g.setColor(0x0);

		// Fits maxLevel bars, each followed by barGap pixels, into the width left after
		// leftMargin. For a 240 pixel canvas with margin 60, (240 - 60 - 30) / 10 gives 15, which
		// is capped at 9. The margin then becomes 240 - (90 + 30) = 120, and half of it, 60, is
		// the left edge, so the bars sit centered. The stored margin makes later paints compute 9
		// directly.
		int width = ((owner.canvasWidth - leftMargin - (maxLevel * barGap)) / maxLevel);

		if (width > 9) {
			width = 9;
			leftMargin = -1 * (((width * maxLevel) + (maxLevel * barGap)) - owner.canvasWidth);
			if (leftMargin <= 0)
				leftMargin = 4;
		}

		int left = leftMargin >> 1;
		// Bottom edge of the bars, with the 40 pixel bar area centered vertically; each bar is 4
		// pixels taller than the one before, from 4 up to 40.
		int top = ((((owner.canvasHeight - barAreaHeight) >> 1) + barAreaHeight));
		int increment = barAreaHeight / maxLevel;
		barHeight = increment;
		// bars grow taller from left to right; filled up to the current volume
		for (int i = 0; i < maxLevel; i++) {
			if (i < volume) {
				g.fillRect(left, top - barHeight, width, barHeight);
			} else {
				g.drawRect(left, top - barHeight, width, barHeight);
			}
			left = left + (width + barGap);
			barHeight = barHeight + increment;
		}

		// The icon is placed as if it were 18 pixels wide, centered across, at half of the space
		// above the bars less 30.
		g.drawImage(currentIcon, ((owner.canvasWidth - 18) >> 1),
				((top - 30) >> 1), Graphics.TOP | Graphics.LEFT);
		if (isVolumeSetting == false) {
			g.setColor(0x3300ff);
			g.setFont(owner.boldFont);
			// The prayer message is centered across and set halfway between the bars and the
			// bottom edge.
			g.drawString(message, ((owner.canvasWidth - messageWidth) >> 1),
					top + (((owner.canvasHeight - top) >> 1)), 0);
		}
	}

	/**
	 * Up or right raises the level by one and down or left lowers it, always within 0 to maxLevel.
	 * The player hears each change at once when the control exists, but the level is kept only if
	 * Stop or Save is pressed. The other listed cases do nothing.
	 */
	public final void keyPressed(int code) {
		int action = getGameAction(code);

		switch (action) {
		case Canvas.RIGHT:
		case Canvas.UP:
			if (volume < maxLevel) {
				volume++;
				if (volumeControl != null)
					volumeControl.setLevel(volume * 10);
				currentIcon = volumeIcon;
				this.repaint();
			}

			break;
		case Canvas.FIRE:
		case Canvas.KEY_POUND:
		case Canvas.KEY_STAR:
			break;
		case Canvas.LEFT:
		case Canvas.DOWN:
			if (volume > 0) {
				volume--;
				if (volume == 0) {
					currentIcon = muteIcon;
				}
				if (volumeControl != null)
					volumeControl.setLevel(volume * 10);
				this.repaint();
			}
			break;
		}
	}

}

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

/**
 * Shows the athan or alarm playback screen, or, in volume mode, a screen that only adjusts and
 * saves the volume with no sound played. The ten bars show volumeLevel in either mode.
 */
public class AthanPlayerCanvas
   extends Canvas
   implements CommandListener, PlayerListener, Runnable
{
        PrayerCanvas prayerCanvas = null;
	private String title = "Playing Athan"; // default
	private int titleWidth = 0;

	private int maxVolume = 10;
	private int barGap = 3;
	private int barHeight = 0;
	private int barAreaHeight = 40;
	private int barWidth = 20;

	private Image muteIcon = null;
	private Image volumeIcon = null;
	private Image currentIcon = null;

	private String timeMessage;
	private int timeMessageWidth = 0;

	private Command stopCommand = new Command("Stop",Command.BACK, 1);
	private Command cancelCommand = new Command("Cancel",Command.BACK, 2);
	private Command saveCommand = new Command("Save",Command.SCREEN, 1);

	public Player player;	/** Plays the athan or alarm sound */
	private boolean volumeMode = false;

	private SettingsScreen returnScreen = null;

	private int volumeLevel = 0;
	private VolumeControl volumeControl = null;
	/** Set by stopPlayer, so a player that the thread would make afterwards is not made. */
	private volatile boolean stopped = false;

        /** Constructor. */
	public AthanPlayerCanvas(PrayerCanvas prayerCanvas, boolean volumeMode, SettingsScreen returnScreen) {
		this.prayerCanvas = prayerCanvas;
		setCommandListener(this);
		this.volumeMode = volumeMode;
		this.returnScreen = returnScreen;
		// volumeLevel runs from 0 to maxVolume (10) and is sent to VolumeControl times ten, so a
		// saved level of 7 plays at 70 out of 100.
		volumeLevel = prayerCanvas.adjustment;
		barWidth=prayerCanvas.canvasWidth/4;
		if(!volumeMode) {
			addCommand(stopCommand);
			titleWidth = prayerCanvas.midFont.stringWidth(title);
		}
		else {
			addCommand(saveCommand);
			addCommand(cancelCommand);
			title = "Volume Setting";
			titleWidth = prayerCanvas.midFont.stringWidth(title);
		}
		try {
			muteIcon = Image.createImage("/images/mutevol.png");
			volumeIcon = Image.createImage("/images/vol.png");
		}
		catch(Exception e) { e.printStackTrace(); }
		if(volumeLevel == 0) currentIcon = muteIcon; else currentIcon = volumeIcon;
		if(!volumeMode) {
			// timeMessage is only built outside volume mode, and drawVolumeBars draws it only
			// then, so it is never drawn while null.
			timeMessage = "It's " + PrayerCanvas.PRAYER_NAMES[prayerCanvas.nextPrayerIndex][0] + " time";
			timeMessageWidth = prayerCanvas.midFont.stringWidth(timeMessage);
		}
		try {
                  closePlayer();
		}
		catch(MediaException me) { player = null; }
		// Playback starts on its own thread so the constructor returns without waiting for the
		// player to prefetch.
		startThread();		// Start the thread

	}//end AthanPlayerCanvas()

        /** Method: PlayerListener.playerUpdate.
	*@param String event of PlayerListener.END_OF_MEDIA is sent by the
	* Player when it reaches the end of its playable MediaData
	*Note: Midlet should return to the menu screen.
	*/
	public void playerUpdate(Player player, String event, Object eventData) {
		if(event == PlayerListener.END_OF_MEDIA) {
			// The screen returns to the main canvas by itself only when an alarm is set for the
			// next prayer.
			if( prayerCanvas.alarmStates[prayerCanvas.nextPrayerIndex] != 0) {
				// It is an automatic athan time
				try {
                                  closePlayer();
				}
				catch(MediaException me){}
                          player = null;
                          prayerCanvas.display.setCurrent(prayerCanvas);
			}
		}
	}//end playerUpdate()

	public void commandAction(Command c, Displayable d) {
		if(c == stopCommand) {
			// Stop also saves the volume, so changes made while listening are kept. Cancel leaves
			// prayerCanvas.adjustment as it was.
			stopPlayer();
			saveVolume();
			prayerCanvas.display.setCurrent(prayerCanvas);
		}
		else if(c == cancelCommand) {
			prayerCanvas.display.setCurrent(returnScreen);
		}
		else if(c == saveCommand) {
			saveVolume();
			prayerCanvas.display.setCurrent(returnScreen);
		}

	}//end commandAction()

	/** Starts our Thread */
	public void startThread() {
		Thread thread = new Thread(this);
		thread.start();
	}

  public void run() {
	startPlayer();
  }//endRun()

	//Method to start playing the athan (WAV) or the alarm (MIDI)
	synchronized void startPlayer() {


		try {
			// In volume mode no player is created, so volumeControl stays null and keyPressed
			// checks for that. After a Stop no player is created either.
			if(!volumeMode && !stopped) {
				closePlayer();
				// State 2 plays the WAV athan once. State 1 loops the MIDI alarm with no end (-1)
				// until it is stopped. Any other state plays nothing.
				if(prayerCanvas.alarmStates[prayerCanvas.nextPrayerIndex] == 2) {
					player = Manager.createPlayer
						(getClass().getResourceAsStream("/wav/athan.wav"), "audio/x-wav");
					player.addPlayerListener(this);
					player.prefetch();
					player.realize();
					// The level is set before start so playback begins at the saved volume.
					volumeControl = (VolumeControl)(((Controllable)player).getControl("VolumeControl"));
					volumeControl.setLevel(volumeLevel*10);
					player.start();
				}
				else if(prayerCanvas.alarmStates[prayerCanvas.nextPrayerIndex] == 1) {
					player = Manager.createPlayer
						(getClass().getResourceAsStream("/wav/alarm.mid"), "audio/midi");
					player.addPlayerListener(this);
					player.setLoopCount(-1);
					player.prefetch();
					player.realize();
					volumeControl = (VolumeControl)(((Controllable)player).getControl("VolumeControl"));
					volumeControl.setLevel(volumeLevel*10);
					player.start();
				}
			}
		}
		catch(Exception me) { stopPlayer(); me.printStackTrace(); }
 	}//end startPlayer();

	// close player
	public final synchronized void closePlayer() throws MediaException {
		// Steps the player down one state at a time, STARTED to PREFETCHED to REALIZED to closed.
		// Each check reads the state again after the call before it. If stop or deallocate throws,
		// the exception leaves player set.
		if(player != null) {
			if(player.getState() == Player.STARTED)	player.stop();
			if(player.getState() == Player.PREFETCHED) player.deallocate();
			if(player.getState() == Player.REALIZED ||
			   player.getState() == Player.UNREALIZED) player.close();
		}
		player = null;
	}

	public final void stopPlayer() {
		stopped = true;
		try {
			closePlayer();
		}
		catch(MediaException me) {}
		// Cleared here as well because closePlayer skips its own reset when it throws.
		player = null;
	}

	/** Method to draw the entire screen */
	public void paint(Graphics g) {
		// BG
		g.setColor(0xCCCCFF);
		g.fillRect(0, 0, prayerCanvas.canvasWidth, prayerCanvas.canvasHeight);

		drawVolumeBars(g);
		// Title
		g.setColor(0x009910);
		g.setFont(prayerCanvas.midFont);
		g.drawString(title, (prayerCanvas.canvasWidth-titleWidth)>>1, 3, 0);

	}//end paint()

	private final void saveVolume() {
		prayerCanvas.adjustment = volumeLevel;
		prayerCanvas.saveSettings(16);
	}//end saveVolume()

	private final void drawVolumeBars(Graphics g) {
		g.setColor(0x0);
		// Bar width is capped at 9. Then barWidth becomes the total side margin. For example, on a
		// 176-wide canvas: (176-44-30)/10 = 10, capped to 9, so the margin is 176-(90+30) = 56 and
		// drawing starts at x=28. Later paints keep 9 and 56.
		int currentWidth = (prayerCanvas.canvasWidth-barWidth-(barGap*maxVolume))/maxVolume;// width of a single bar
		if(currentWidth > 9) {
			currentWidth = 9;
			barWidth = ((currentWidth*maxVolume)+(barGap*maxVolume)-prayerCanvas.canvasWidth) * -1;
			if(barWidth <= 0) barWidth = 4;
		}
		int currentX = barWidth>>1;
		// barHeight is reset on every paint, so the bars grow 4, 8, ... 40 upward from barY, the
		// bottom of a 40-pixel band centred vertically.
		int barY = (((prayerCanvas.canvasHeight-barAreaHeight)>>1) + barAreaHeight); int nextHeight = barHeight=barAreaHeight/maxVolume;
		for(int i=0;i< maxVolume;i++) {
			if(i < volumeLevel) {
				g.fillRect(currentX, barY-barHeight, currentWidth, barHeight);
			}
			else {
				g.drawRect(currentX, barY-barHeight, currentWidth, barHeight);
			}
			currentX+=barGap+currentWidth;
			barHeight+=nextHeight;
		}
		// Anchor 20 is TOP|LEFT.
		g.drawImage(currentIcon, (prayerCanvas.canvasWidth-18)>>1, (barY-30)>>1, 20);
		if(!volumeMode) {
			g.setColor(0x3300ff);
			g.setFont(prayerCanvas.midFont);
			// The message is centred between the bottom of the bars and the bottom of the screen.
			g.drawString(timeMessage, (prayerCanvas.canvasWidth-timeMessageWidth)>>1,
			  barY + ((prayerCanvas.canvasHeight-barY)>>1), 0);

		}
	}//end drawVolumeBars()

	public final void keyPressed(int keyCode) {
		switch(getGameAction(keyCode)) {
			case UP:
			case RIGHT:
				// The level is clamped to 0..maxVolume. Any raise shows the volume icon, and only
				// reaching 0 shows the mute icon.
				if(volumeLevel <  maxVolume) {
					volumeLevel++;
					if(volumeControl!= null)volumeControl.setLevel(volumeLevel*10);
					currentIcon = volumeIcon;
					repaint();
				}
			break;
			case DOWN:
			case LEFT:
				if(volumeLevel > 0) {
					volumeLevel--;
					if(volumeLevel == 0) currentIcon = muteIcon;
					if(volumeControl!= null)volumeControl.setLevel(volumeLevel*10);
					repaint();
				}
			break;
			case FIRE: case KEY_STAR: case KEY_POUND: break;
		}

	}//end keyPressed()

}//end class AthanPlayerCanvas

/*
 * Shows a seven-entry About menu, lets the user move a selector over it and opens a text Form for
 * the chosen entry. Layout, fonts, the selector image and the Display all come from the
 * PrayerTimesCanvas passed in, so that canvas must have its sizes and fonts set before this one is
 * built. The selection is held twice, as the 1-based index selectedItem and the selector's pixel
 * row selectionY, and keys, taps and openSelectedItem all keep the two in step. Back returns to
 * the prayer canvas, and Back on an opened form returns to this menu.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

public class AboutMenuCanvas extends Canvas implements CommandListener {

	private PrayerTimesCanvas prayerCanvas;
        private Form form = null;
        private String []menuItems = {"About Us","Legal Rights","Earn $$","Other Softwares","Promotion","Support","Suggestion/bugs"};
	private final Command viewCommand = new Command("View", Command.SCREEN, 1);
	private final Command backCommand = new Command("Back", Command.BACK, 2);
	/**
	 * Kept apart from backCommand so commandAction can tell leaving a form, which returns to this
	 * menu, from leaving the menu, which returns to the prayer canvas.
	 */
	private final Command formBackCommand = new Command("Back", Command.BACK, 1);

	/**
	 * 1-based so it matches the switch cases 1 to 7 in openSelectedItem; it starts on item 1 to
	 * agree with the starting selectionY.
	 */
	private int selectedItem = 1;
	private int selectionY = 0;
	private int firstItemY = 0;int lastItemY = 0;
	String extraText = null;
	int screenHeight = 0; int screenWidth = 0;
	String title = "About Section"; int titleWidth = 0;

	/** Constructor. */
	public AboutMenuCanvas(PrayerTimesCanvas prayerCanvas) {
		this.prayerCanvas = prayerCanvas;
		screenHeight = prayerCanvas.canvasHeight;
		screenWidth = prayerCanvas.canvasWidth;
		firstItemY = prayerCanvas.smallHeight+1;
		// The selector sits half a row below the top of item 1, less 4 pixels; with smallHeight
		// 14, firstItemY is 15 and selectionY is 15+7-4 = 18.
		selectionY = (firstItemY+((prayerCanvas.smallHeight>>1)-4));
		// This is the selector row of the last item, the same value itemY(7) gives; with
		// smallHeight 14 it is 18+14*6 = 102.
		lastItemY =  (firstItemY+((prayerCanvas.smallHeight>>1)-4) + (prayerCanvas.smallHeight *(menuItems.length -1)));
		titleWidth = prayerCanvas.smallFont.stringWidth(title);
		addCommand(viewCommand);
		addCommand(backCommand);
		setCommandListener(this);
	}//end AboutMenuCanvas()

	/** Handles painting the menu */
	protected void paint(Graphics g) {
		// Background
		g.setColor(0xFFFFFF);
		g.fillRect(0,0,screenWidth,screenHeight);
		g.setColor(0x000000);
		// Items are drawn before the header and the selector, so those two are painted over the
		// list.
		drawMenuItems(g);

		// Header
		g.setColor(0x009910);
		g.setFont(prayerCanvas.smallFont);
		// Anchor 0 is treated as top-left here, and shifting by one halves the spare width to
		// centre the title.
		g.drawString(title, (screenWidth-titleWidth)>>1, 0, 0);

		// Draw the selector Image
		g.drawImage(prayerCanvas.selectorImage, 0, selectionY, 20);
	}//end paint()

	// Handles events when a Command button is pressed
	public void commandAction(Command c, Displayable d) {
		// Commands are matched by identity, so only these exact Command objects are recognised.
		if(c == backCommand) {
			prayerCanvas.display.setCurrent(prayerCanvas);
		}
		else if(c == viewCommand) {
			openSelectedItem();
		}
		else if(c == formBackCommand) {
			prayerCanvas.display.setCurrent(this);
		}
	}//end commandAction()

	private void drawMenuItems(Graphics g) {
		int currentY = firstItemY;
		for(int i=0;i < menuItems.length;i++) {
			// Labels are numbered from 1 and each row starts smallHeight pixels below the previous
			// one, beginning at firstItemY.
			g.drawString((i+1) + ". " + menuItems[i],5,currentY,0);
			currentY += (prayerCanvas.smallHeight);
		}
	}//end drawMenuItems()

	public final void keyPressed(int key) {
		int action = getGameAction(key);
		// Line feed, carriage return and the 5, '*' and '#' keys open the selected item
		if(key == 10 || key == 13 || key == KEY_NUM5 || key == KEY_STAR || key == KEY_POUND) openSelectedItem();
		else {
			switch(action) {
				case DOWN:
					// Stops at the last item, so with 7 entries selectedItem never passes 7 and
					// the selector never goes below item 7.
					if((selectedItem+1)<=menuItems.length) {
						selectionY+=prayerCanvas.smallHeight;
						selectedItem++;
						repaint();
					}
				break;
				case UP:
					// Both tests hold or fail together while selectionY tracks selectedItem; each
					// keeps the selector from going above item 1.
					if((selectionY - prayerCanvas.smallHeight)>=(firstItemY+((prayerCanvas.smallHeight>>1)-4)) &&
					   (selectedItem-1)>=1) {
						selectionY-=prayerCanvas.smallHeight;
						selectedItem--;
						repaint();
					}
				break;
				case FIRE: openSelectedItem();
				break;
			}// end switch

		}// end else
	}//end keyPressed()

	public final void keyRepeated(int key) {
			int gameAction = getGameAction(key);
			// Only UP and DOWN repeat, so holding a select key opens the form once instead of
			// rebuilding it on every repeat.
			if(gameAction == UP || gameAction == DOWN) keyPressed(key);
	}

	private int itemY(int itemName) {
		// Same formula as the constructor, so a tap leaves selectionY exactly where key presses
		// would put it for that item.
		return (firstItemY+((prayerCanvas.smallHeight>>1)-4) +
						  (prayerCanvas.smallHeight *(itemName-1)));
	}

  /**
   * Rows are smallHeight tall and counted from y=0, so the title band gives 0 and item n
   * starts at n*smallHeight. A y on a shared boundary belongs to the upper row. x is not used.
   */
  private int indexAt(int x, int y) {
		int currentItem = 0;
		int currentIndex = 1;
		// With smallHeight 14 and y = 30, rows 0-14 and 14-28 miss, row 28-42 matches with
		// currentIndex 3, and 2 is returned.
		while(currentItem <= lastItemY) {
			if(y >= currentItem && y <= (currentItem+prayerCanvas.smallHeight)) break;
			currentItem += prayerCanvas.smallHeight;
			currentIndex++;
	  }
	return currentIndex-1;
  }

	// For Touch Enabled Devices
 	public void pointerPressed(int x, int y) {
 		// Only taps on the rows, below the title and above the bottom of the last row, move the
 		// selection.
 		if(y >= firstItemY && y < (firstItemY+prayerCanvas.smallHeight*menuItems.length)) {
			// The tap range above keeps y between 15 and 112 when smallHeight is 14, so indexAt
			// returns 1 to 7 there; y = 28 still gives item 1, because boundaries go to the upper
			// row.
			selectedItem = indexAt(x,y); selectionY = itemY(selectedItem);
			repaint();
 		}
 	}

	private final void openSelectedItem() {
		Image image = null;
		String text = null;

		// A value outside 1 to 7 matches no case, so nothing is shown.
		switch(selectedItem) {
		case 1:
                  // A missing or unreadable icon only leaves image null; the form is still built.
                  try{image = Image.createImage("/images/fileicon.png");} catch(IOException ioe){}
			// Each opening builds a new Form into the shared form field, so the text always
			// reflects the current selection.
			form = new Form("About Prayer Times");
                        ImageItem ii = new ImageItem("\u00a9 www.sampleapps.example", image,ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_NEWLINE_AFTER, "");
			// releaseDate is read from PrayerTimesCanvas each time this item is opened.
			text = new String("Prayer Times v1.0b\n" +
               "Get instant prayer time updates and alerts for cities round the globe\n" +
               "All rights reserved. Property of www.sampleapps.example\n" +
               "This copy expires on: " + PrayerTimesCanvas.releaseDate);
			String text2 = new String("Email: reader@sampleapps.example");
			String text3 = new String("URL: www.sampleapps.example");
			form.append(ii);
			form.append(text);
			form.append(text2);
			form.append(text3);
			form.addCommand(formBackCommand);
			// Every form sends its commands back to this canvas, where formBackCommand makes this
			// menu current again.
			form.setCommandListener(this);
			prayerCanvas.display.setCurrent(form);
		break;
		case 2:
			form = new Form("Legal Rights");
			text = new String("SampleApps reserves ALL rights " +
					   "to this software.\n\nBy using this software you agree to abide by the End User " +
					   "Lisense Agreement (EULA).\n\nYou may not distribute this software to anyone without the " +
					   "permission and prior approval from www.sampleapps.example.\n\nFor more information " +
					   "please write to: mobile@sampleapps.example");
			form.append(text);
			form.addCommand(formBackCommand);
			form.setCommandListener(this);
			prayerCanvas.display.setCurrent(form);
		break;
		case 3:
			form = new Form("Earn $$");
			text = new String("Become a Retailer!\n\nIf you are interested in becoming a " +
                        "SampleApps reseller in your country, write to us at " +
                        "mobile@sampleapps.example with details about your company or website, " +
                        "the products you're interested in, the country & cities you'll wish to " +
                        "sell our products in, and your sales forecast for each product. " +
                        "We will go through the request and get back to you shortly.\n\n\n");
			text2 = new String("Become an Affiliate!\n\nIf you are interested in earning some quick $$ " +
					    "and wouldn't mind promoting our products on your website, write to us at" +
					   " mobile@sampleapps.example with details about your website/company and the " +
					   "average volume of visitors you receive per week and we'll provide you with more details. " +
					   "Your request will be considered and you'll receive a response shortly thereafter.\n");
			form.append(text);
			form.append(text2);
			form.addCommand(formBackCommand);
			form.setCommandListener(this);
			prayerCanvas.display.setCurrent(form);
		break;
		case 4:
			form = new Form("Other Softwares");
			// Each case repeats the same add-Back, set-listener, show sequence; a new item needs
			// all three or its form cannot be left.
			text = new String("Do you enjoy using Prayer Times for Mobile Phones? " +
                                           "Check out our other popular products such as " +
                                          "Quran Reader for Mobile phones and Hadith Reader for mobile phones:");
			text2 = new String("URL: www.sampleapps.example");
			text3 = new String("Now you can read and search through the Noble Qur'an and " +
														"the Hadith of the Holy Prophet (sw) at your convenience!");
			form.append(text);
			form.append(text2);
			form.append(text3);
			form.addCommand(formBackCommand);
			form.setCommandListener(this);
			prayerCanvas.display.setCurrent(form);
		break;
		case 5:
			form = new Form("Promote SampleApps");
			text = new String("Promote Quran Reader and other great products available at www.sampleapps.example " +
                                           "by telling your friends and family about them. You can use the " +
                                           "'Tell a Friend' feature from the main Menu to send a SMS message " +
                                          "to a friend about Quran Reader Pro");
			form.append(text);
			form.addCommand(formBackCommand);
			form.setCommandListener(this);
			prayerCanvas.display.setCurrent(form);
		break;
		case 6:
			form = new Form("Support SampleApps");
			text = new String("Please make sincere dua for the SampleApps team and remember " +
                                           "us in your prayers.");
			form.append(text);
			form.addCommand(formBackCommand);
			form.setCommandListener(this);
			prayerCanvas.display.setCurrent(form);
		break;
		case 7:
			form = new Form("Suggestions");
			text = new String("This is a beta release and a newer more feature-full release will soon " +
                                             "be available. We need your help in tracking problems so if you find " +
                                            "any, please send an email to mobile@sampleapps.example");
			form.append(text);
			form.addCommand(formBackCommand);
			form.setCommandListener(this);
			prayerCanvas.display.setCurrent(form);
		break;
		}//end switch
}

}//ends AboutMenuCanvas

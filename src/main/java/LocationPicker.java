/*
 * Lets the user pick a location in three steps (continent, country, city) and writes the chosen
 * city's coordinates and timezone into the shared PrayerCanvas. The state field records the step:
 * 0 for the continent list, 1 for the country list, 2 for the city list and 5 while saving.
 * commandAction reacts to list commands; for the slow steps it puts this canvas's wait message on
 * screen and starts a thread whose run() loads the next list or saves settings. Country names come
 * from a per-continent list.txt and city records from a per-country .bin resource in the same
 * continent folder, and all three loaders share the data buffer.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

import app.fixed.FixedPoint;

public class LocationPicker extends Canvas implements CommandListener, Runnable
{
    private PrayerCanvas mainCanvas;
    private final Command cancelCommand=new Command("Cancel", Command.BACK, 1);
    private final Command backCommand=new Command("Back", Command.BACK, 2);
    private final Command selectCommand=new Command("Select", Command.ITEM, 1);
    /**
     * This command has the same label and type as selectCommand but is a separate object, and
     * commandAction compares commands by reference, so a choice in the city list is told apart
     * from a choice in the continent or country list.
     */
    private final Command selectCityCommand=new Command("Select", Command.ITEM, 1);

    //Control vri
    private byte[] data;
    /**
     * Count of valid bytes in data after the last read; the parse loops stop here rather than at
     * the buffer's length.
     */
    private int dataLength=0;

    //State vri
    private int state=0;

    //Somethin to connect continent.list's terminology to those bin files
    private int lastContinent=-1;
    /**
     * lastContinent is the continent whose countries countryList currently holds, and
     * continentIndex is the one just chosen; when they differ, loadCountries rebuilds the list.
     */
    private int continentIndex=-1;

    //Somethin to connect country.list's terminology to those bin files
    private int lastCountryIndex=-1;
    /**
     * lastCountryIndex and countryIndex play the same part for cityList in loadCities.
     */
    private int countryIndex=-1;

    //City
    private int cityIndex=-1;

    List continentList=null;
    List countryList=null;
    List cityList=null;

    //Please wait thing
    String waitText="Please Wait...";
    int waitWidth=0;

    //Constructs th thing        
    public LocationPicker(PrayerCanvas mainCanvas)
    {
        //Save the canvas so the commands can be called there..
        this.mainCanvas=mainCanvas;

        //Bold small font
        waitWidth=mainCanvas.boldSmallFont.stringWidth(waitText);

        //Construct the continent list
        continentList=new List("Select Continent", List.EXCLUSIVE);
        continentList.append("Africa", null);
        continentList.append("Antarctica", null);
        continentList.append("Asia", null);
        continentList.append("Europe", null);
        continentList.append("North America", null);
        continentList.append("South America", null);
        continentList.append("Oceania", null);
        continentList.append("Other", null);
        continentList.addCommand(selectCommand);
        continentList.addCommand(cancelCommand);
        continentList.setSelectCommand(selectCommand);
        continentList.setCommandListener(this);
        state=0;
        // The continent list is shown at once, so constructing the picker is enough to start the
        // selection flow.
        mainCanvas.display.setCurrent(continentList);
    }

    //Shows a simple loading thing..
    protected void paint(Graphics g)
    {
        g.setColor(0xffffff);
        g.fillRect(0, 0, mainCanvas.canvasWidth, mainCanvas.canvasHeight);
        g.setColor(0x000000);
        g.setFont(mainCanvas.boldSmallFont);
        // The text is centred horizontally, e.g. a 176-pixel canvas and a 76-pixel string give x =
        // 50; anchor 0 is taken as top-left, so the text's top edge sits at mid-height.
        g.drawString(waitText,
                     (mainCanvas.canvasWidth-waitWidth)>>1,
                     mainCanvas.canvasHeight>>1,
                     0);
    }

    //Loads the next list, or stores the chosen city, off the UI thread
    public void run()
    {
        // Runs on the thread started by commandAction after this wait canvas is shown; the state
        // at that moment decides which job is done.
        if(state==0)
        {
            continentIndex=continentList.getSelectedIndex();
            loadCountries();
        }
        else if(state==1)
        {
            countryIndex=countryList.getSelectedIndex();
            loadCities();
        }
        else if(state==5)
        {
            // State 5 is set only after applyCity has filled in the location, so here only the
            // settings are saved and the main canvas is brought back.
            mainCanvas.saveSettings(3);
            mainCanvas.repaint();
            mainCanvas.display.setCurrent(mainCanvas);
            mainCanvas.cityForm = null;
        }
    }

    //implements CommandListener.commandAction()
    public void commandAction(Command cmd, Displayable d)
    {
        // Cancel returns to the main canvas from any list and leaves state and the cached lists
        // unchanged.
        if(cmd==cancelCommand)
            mainCanvas.display.setCurrent(mainCanvas);
        else if(cmd==selectCommand)
        {
            // Both list steps show the wait canvas first, so paint draws the message while run()
            // reads the resource away from the event thread.
            if(state==0)
            {
                mainCanvas.display.setCurrent(this);
                new Thread(this).start();
            }
            else if(state==1)
            {
                mainCanvas.display.setCurrent(this);
                new Thread(this).start();
            }
        }
        else if(cmd==backCommand)
        {
            // Back only steps one list back and resets state to match; the lists it returns to are
            // the cached ones, so nothing is reloaded.
            if(state==1)
            {
                state=0;
                mainCanvas.display.setCurrent(continentList);
            }
            else if(state==2)
            {
                state=1;
                mainCanvas.display.setCurrent(countryList);
            }
        }
        else if(cmd==selectCityCommand)
        {
            cityIndex=cityList.getSelectedIndex();
            //First, lets save the new name
            mainCanvas.city = cityList.getString(cityIndex);
            // The stored name ends before the first hyphen, e.g. "Springfield-East" becomes
            // "Springfield".
            if(mainCanvas.city.indexOf("-")!=-1)
            {
                mainCanvas.city=mainCanvas.city.substring(0, mainCanvas.city.indexOf("-"));
            }
            mainCanvas.country = countryList.getString(countryIndex);
            // applyCity runs here on the event thread and reads continentIndex, countryIndex and
            // cityIndex, so all three must already be set.
            applyCity();
            mainCanvas.needsRepaint=true;
            state=5;
            mainCanvas.display.setCurrent(this);
            new Thread(this).start();
        }
    }

    //Loads selected continent country.lists
    private final void loadCountries()
    {
        // The country list is reused when the same continent is picked again. Any other continent
        // rebuilds it from the file and drops the cached city list.
        if(countryList==null||lastContinent!=continentIndex)
        {
            lastContinent=continentIndex;
            countryList=null;
            // Dropping cityList here matters because loadCities decides whether to reuse it by
            // comparing country indexes only; without this, a country at the same index in another
            // continent would show stale cities.
            cityList=null;
            System.gc();
            countryList=new List("Select Country", List.EXCLUSIVE);
            //Now load the countries for the currently selected continent
            String fileName=null;
            switch(continentIndex)
            {
                case 0:
                    fileName="africa";
                break;

                case 1:
                    fileName="antarctica";
                break;

                case 2:
                    fileName="asia";
                break;

                case 3:
                    fileName="europe";
                break;

                case 4:
                    fileName="namerica";
                break;

                case 5:
                    fileName="samerica";
                break;

                case 6:
                    fileName="oceania";
                break;

                case 7:
                    fileName="other";
                break;

                default:
                    return;
            }

            try
            {
                // E.g. continent index 2 opens "/data/asia/list.txt".
                InputStream in=getClass().getResourceAsStream("/data/"+fileName+"/list.txt");
                if(in==null)
                    return;
                data=null;
                System.gc();
                data=new byte[mainCanvas.bufferSize];
                // The count returned from the read, not the buffer size, bounds the parse loop
                // below.
                dataLength=mainCanvas.readFully(data, in);
                in.close();

                StringBuffer line=new StringBuffer();
                for(int i=0;i<dataLength;i++)
                {
                    if(i%6==0)
                    {
                        System.gc();
                    }
                    // Each newline ends one country name; bytes here are used as-is, unlike the
                    // shifted characters in the .bin files.
                    if(data[i]=='\n')
                    {
                        countryList.append(line.toString().trim(), null);
                        line=new StringBuffer();
                    }
                    else
                    {
                        line.append((char)data[i]);
                    }
                }
                data=null;
                System.gc();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        // These run for both fresh and cached lists; MIDP ignores adding a command a screen
        // already has, so the list does not collect duplicates.
        countryList.addCommand(cancelCommand);
        countryList.addCommand(selectCommand);
        countryList.addCommand(backCommand);
        countryList.setSelectCommand(selectCommand);
        countryList.setCommandListener(this);
        // From here the country list's select and back commands are handled as step 1.
        state=1;
        mainCanvas.display.setCurrent(countryList);
    }

    //Loads the cities of the selected country
    private final void loadCities()
    {
        // Picking the same country again reuses the list; loadCountries clears cityList on a
        // continent change, so the index check is enough.
        if(cityList==null||lastCountryIndex!=countryIndex)
        {
            lastCountryIndex=countryIndex;

            cityList=null;
            System.gc();
            cityList=new List("Select City", List.EXCLUSIVE);
            //Now load the cities of the currently selected country
            String countryFile=countryKey();
            String fileName=null;
            switch(continentIndex)
            {
                case 0:
                    fileName="africa";
                break;

                case 1:
                    fileName="antarctica";
                break;

                case 2:
                    fileName="asia";
                break;

                case 3:
                    fileName="europe";
                break;

                case 4:
                    fileName="namerica";
                break;

                case 5:
                    fileName="samerica";
                break;

                case 6:
                    fileName="oceania";
                break;

                case 7:
                    fileName="other";
                break;

                default:
                    return;
            }

            //Now open the bin file, read each name up to the first comma and add it to the city list
            try
            {
                // E.g. "/data/europe/united_kingdom.bin", with the file name built from the
                // country's displayed name by countryKey.
                InputStream in=getClass().getResourceAsStream("/data/"+fileName+"/"+countryFile+".bin");
                if(in==null)
                    return;

                data=null;
                System.gc();
                data=new byte[mainCanvas.bufferSize];
                dataLength=mainCanvas.readFully(data, in);
                in.close();
                StringBuffer line=new StringBuffer();
                // doIt becomes 1 at the first comma of a line and back to 0 at its newline, so
                // only the part before the first comma (the city name) is collected.
                int doIt=0;
                for(int i=0;i<dataLength;i++)
                {
                    if(i%10==0)
                    {
                        System.gc();
                    }
                    // Commas and newlines are compared as raw bytes, so the files keep them
                    // unshifted while every other character is shifted.
                    if(data[i]==',')
                    {
                        doIt=1;
                    }
                    if((doIt==0)||(data[i]=='\n'))
                    {
                        if(data[i]=='\n')
                        {
                            doIt=0;
                            cityList.append(line.toString().trim(), null);
                            line=new StringBuffer();
                        }
                        else
                        {
                            //Characters are stored shifted up by 127
                            line.append((char)((data[i]&0xff)-127));
                        }
                    }
                }
                data=null;
                System.gc();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        cityList.addCommand(cancelCommand);
        cityList.addCommand(selectCityCommand);
        cityList.addCommand(backCommand);
        cityList.setSelectCommand(selectCityCommand);
        cityList.setCommandListener(this);
        state=2;
        mainCanvas.display.setCurrent(cityList);
    }

    //Turns the selected country into its data file name
    private final String countryKey()
    {
        // E.g. "South Africa" becomes "south_africa", which names the .bin file under the
        // continent folder.
        return countryList.getString(countryIndex).toLowerCase().replace(' ', '_').trim();
    }

    //Reads the selected city's coordinates and timezone
    private final void applyCity()
    {
        String countryFile=countryKey();
        String fileName=null;
        switch(continentIndex)
        {
            case 0:
                fileName="africa";
            break;

            case 1:
                fileName="antarctica";
            break;

            case 2:
                fileName="asia";
            break;

            case 3:
                fileName="europe";
            break;

            case 4:
                fileName="namerica";
            break;

            case 5:
                fileName="samerica";
            break;

            case 6:
                fileName="oceania";
            break;

            case 7:
                fileName="other";
            break;

            default:
                return;
        }

        try
        {
            InputStream in=getClass().getResourceAsStream("/data/"+fileName+"/"+countryFile+".bin");
            if(in!=null)
            {
                data=null;
                System.gc();
                data=new byte[mainCanvas.bufferSize];
                dataLength=mainCanvas.readFully(data, in);
                in.close();
                //Now read the file and reach cityIndex's postion
                boolean id=false;
                boolean lat=false;
                boolean lon=false;
                boolean tz=false;
                boolean dst=false;
                // On the chosen line exactly one of these flags is true at a time; each comma
                // moves on to the next field: id, then lat, lon, tz and dst.
                id=true;
                StringBuffer latBuffer=new StringBuffer();
                StringBuffer lonBuffer=new StringBuffer();
                StringBuffer tzBuffer=new StringBuffer();
                int dstSet=0;
                boolean set=false;
                // Counts the lines already passed, starting at -1; after the newline that ends
                // line k it equals k.
                int interation=-1;
                for(int i=0;i<dataLength;i++)
                {
                    if(i==0&&interation+1==cityIndex)
                    {
                        set=true;
                    }
                    // Commas on lines before the target are ignored because set is still false, so
                    // id stays true until the target line's first comma.
                    if(data[i]==',' && set)
                    {
                        if(id)
                        {
                            id=false;
                            lat=true;
                            continue;
                        }
                        if(lat)
                        {
                            lat=false;
                            lon=true;
                            continue;
                        }
                        if(lon)
                        {
                            lon=false;
                            tz=true;
                            continue;
                        }
                        if(tz)
                        {
                            tz=false;
                            dst=true;
                            continue;
                        }
                    }
                    if(lat)
                    {
                        latBuffer.append((char)((data[i]&0xff)-127));
                    }
                    if(lon)
                    {
                        lonBuffer.append((char)((data[i]&0xff)-127));
                    }
                    // A line with no DST field ends the timezone at its newline.
                    if(tz&&data[i]!='\n')
                    {
                        // Without the newline test, a line ending straight after the timezone
                        // would add its newline byte, shifted, to the timezone text.
                        tzBuffer.append((char)((data[i]&0xff)-127));
                    }
                    if(dst)
                    {
                        // Only the first byte after the fourth comma is decoded, and the loop ends
                        // there.
                        dstSet=(char)((data[i]&0xff)-127);
                        break;
                    }
                    if(interation==cityIndex)
                    {
                        // Reached on the first byte after the target line's newline, by which
                        // point all wanted fields have been collected.
                        break;
                    }
                    if(data[i]=='\n')
                    {
                        // All field flags are cleared at every line end, so a short line cannot
                        // carry a field into the next one.
                        lat=lon=tz=dst=false;
                        interation++;
                        if(interation+1==cityIndex)
                        {
                            set=true;
                        }
                    }
                }
                //Set the long, lat and timezone
                data=null;
                // The decoded texts are converted by FixedPoint.parse; DST is switched off for the
                // newly chosen city.
                mainCanvas.latitude=FixedPoint.parse(latBuffer.toString());
                mainCanvas.longitude=FixedPoint.parse(lonBuffer.toString());
                mainCanvas.dstSetting=0;
                mainCanvas.dstEnabled=false;
                // A timezone of exactly "0" is set directly without going through FixedPoint.parse.
                mainCanvas.timezone=tzBuffer.toString().compareTo("0")==0?0L:FixedPoint.parse(tzBuffer.toString());
                System.gc();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}

/*
 * Runs the MIDlet lifecycle and holds the services the game canvas shares: localized string
 * tables, a five-entry high-score list, key/value settings and a playtime limit, each persisted as
 * a single record in an RMS store, plus a packed resource file and a pseudo-random generator.
 * startApp calls initResources, which loads the strings and then, on the first run, calls
 * loadState; loadState builds the name entry box and then reads the stored scores and settings.
 * Screens are switched through the canvas, and commandAction passes every command to
 * handleCommand. promptName blocks its calling thread, polling a volatile field that handleCommand
 * sets from the command thread.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class MainMidlet extends MIDlet implements CommandListener
{

    public String lastError = null;

    public String name;
    public int count;
    public String names[];
    public int scores[];
    private String scoreStoreName;
    private String settingsStoreName;

    protected Display display;
    /**
     * Set by every writeRecord call to the outcome of that write; showStartupNotice reports it
     * when no trial message takes priority.
     */
    boolean saveFailed;
    protected Command exitCommand;
    /**
     * Maps String keys to String values; loadState fills it from its store and saveSettings writes
     * the whole table back.
     */
    private Hashtable settings = new Hashtable();
    /**
     * Indexed by string id; it stays empty until loadStrings succeeds, and getString uses that
     * emptiness as its "not loaded yet" test.
     */
    protected String strings[] = new String[0];
    public boolean sfxOn;
    public boolean vibrationOn;
    public boolean fullScreen;
    public boolean musicOn;

    /**
     * Leaves an empty list with room for five entries; readScores also falls back here when a
     * stored record cannot be parsed.
     */
    public void clearScores()
    {
        name = "";
        names = new String[5];
        scores = new int[5];
        count = 0;
    }

    /**
     * Zwraca miejsce w rankingu na które wsklakuje dany wynik
     */
    int findSlot(int i)
    {
        int j;
        // Scans while the stored score is at least i, so a tie is placed below the equal scores
        // already listed. Example: scores {50,30,10}, count 3, i=30 stops at j=2. A score lower
        // than every entry returns count, so 5 means the list is full and the score does not
        // qualify.
        for(j = 0; j < count && i <= scores[j]; j++) { }
        return j;
    }

    public int checkHighScore(int i)
    {
        // Only a score that reaches one of the five places leads to a name prompt.
        if(findSlot(i) < 5)
        {
            promptAndAdd(i);
            return 3;
        } 
        else
        {
            return 3;
        }
    }

    public boolean promptAndAdd(int i)
    {
        // promptName blocks until the player confirms; on back or interruption nothing is inserted
        // or saved. Otherwise the whole list is serialized and replaces the stored record.
        if(!promptName(null)) return false;
        insertScore(i, name);
        saveScores(serializeScores());
        return true;
    }

    public void onUnhandledCommand(Command cmd, Displayable disp)
    {
    }

    public String truncateName(String name)
    {
        // 12 matches the maximum size given to the name TextBox in initNameScreen.
        if(name.length() > 12)
            name = name.substring(0, 12);
        return name;
    }

    public boolean insertScore(int i, String s)
    {
        int j = findSlot(i);
        if(j == 5) return false;
        // count grows only while below 5, so the shift loop either opens a fresh slot or, on a
        // full list, overwrites the last entry. Example: count 5 and j=1 moves entries 3..1 down
        // to 4..2, drops the old fifth entry and writes the new score at 1.
        if(count < 5) count++;
        for(int k = count - 1; k > j; k--)
        {
            names[k] = names[k - 1];
            scores[k] = scores[k - 1];

        }

        scores[j] = i;
        names[j] = s;

        return true;
    }

    public void readScores(DataInputStream dis)
    {
        try
        {
            if(dis != null)
            {
                // Record layout: int count, then count pairs of UTF name and int score, then the
                // UTF of the last entered name, matching serializeScores. A null stream (no
                // record) leaves the current state; any exception, including a count above 5
                // overrunning the arrays, resets through clearScores.
                count = dis.readInt();
                for(int i = 0; i < count; i++)
                {
                    names[i] = dis.readUTF();
                    scores[i] = dis.readInt();
                }

                name = dis.readUTF();
            }
        } 
        catch(Exception e)
        {
            clearScores();
        }
    }
    
    public byte[] serializeScores()
    {
        try
        {
            ByteArrayOutputStream robch = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(robch);
            dos.writeInt(count);
            for(int i = 0; i < count; i++)
            {
                dos.writeUTF(names[i]);
                dos.writeInt(scores[i]);
            }

            // A null name is written as the empty string because writeUTF cannot take null.
            dos.writeUTF(name == null ? "" : name);
            return robch.toByteArray();
        } 
        catch(Exception e)
        {
            return null;
        }
   }

    public static final String buildResourcePath(int i, String s)
    {
        // Example: i=26 and s="png" give "/_1A.png".
        return (new StringBuffer()).append("/_").append(Integer.toHexString(i).toUpperCase()).append(".").append(s).toString();
    }

    public void loadStrings(String resourceName, String localeId) throws IOException
    {
        // Layout: an int locale count, then header entries of a UTF locale id and an int giving
        // the absolute byte position of that locale's block. The loop stops at the first id that
        // is a prefix of localeId, or at the last entry when none matches.
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(resourceName));
        int count = dis.readInt();
        int offset = 4;
        String curLocale;
        int totalSize;
        int pos = 0;
        do
        {
            curLocale = dis.readUTF();
            totalSize = dis.readInt();
            // offset counts header bytes read so far: 4 for the count, then per entry a 2-byte
            // length prefix, the id and a 4-byte int; length() equals the UTF byte count only for
            // ASCII ids.
            offset += 4 + curLocale.length() + 2;
        } 
        while (++pos < count && !localeId.startsWith(curLocale));

        
        // Converts the absolute block position into a relative skip. Example: with "en" as the
        // first entry, offset is 4+8=12, so the stream skips totalSize-12 bytes.
        dis.skip(totalSize - offset);
        count = dis.readInt();
        // A block starts with its string count and the highest index it uses; the array grows to
        // hold that index and keeps any strings loaded earlier.
        pos = dis.readInt();
        if(pos > strings.length - 1)
        {
            String old[] = this.strings;
            strings = new String[pos + 1];
            System.arraycopy(old, 0, strings, 0, old.length);
        }
        int s = 0;
        while(s < count) 
        {
            pos = dis.readInt();
            // Each string carries its own index, so unused indices stay null.
            strings[pos] = dis.readUTF();
            ++s;
        }
        dis.close();
    }

    void loadLocalizedStrings()
    {
        String localeId;
        // Tries the full locale (e.g. "en-us" gives "/sr_en-us.ini"), then its first two letters
        // ("/sr_en.ini"), then "/sr.ini"; a missing or malformed file ends in an exception that is
        // caught, and if all three fail the array stays empty.
        if((localeId = System.getProperty("microedition.locale")) == null)
            localeId = "";
        localeId = localeId.toLowerCase();
        try
        {
            loadStrings("/sr_" + localeId + ".ini", localeId);
            return;
        }
        catch(Exception exception) { }
        if(localeId.length() > 2)
            try
            {
                loadStrings("/sr_" + localeId.substring(0, 2) + ".ini", localeId);
                return;
            }
            catch(Exception exception) { }
        try
        {
            loadStrings("/sr.ini", localeId);
        }
        catch(Exception exception) { }

    }

    public String getString(int i)
    {
        // Loads lazily on the first lookup; if no table could be loaded, the array is still empty
        // and indexing it throws.
        if(strings.length == 0)
            loadLocalizedStrings();
        return strings[i];
    }

    public void initResources()
    {
        loadLocalizedStrings();
        scoreStoreName = "RSHS7";
        settingsStoreName = "RSAD8";
        setResourcePath("/res.raw");
        // names is null only until the first loadState, so a later initResources call keeps the
        // in-memory scores.
        if(names == null) 
            loadState();
    }

    public void putSetting(String key, String value, boolean flag)
    {
        // A null value removes the key; flag decides whether the table is written to the store
        // immediately.
        if(value == null) 
            settings.remove(key);
        else settings.put(key, value);
        if(flag) saveSettings();
    }

    public String getSetting(String key)
    {
        return (String)settings.get(key);
    }

    public byte[] readRecord(String storeName)
    {
        // MIDP limits record store names to 32 characters, so longer names are cut.
        if(storeName.length() > 32) 
            storeName = storeName.substring(0, 32);
        try
        {
            byte buf[] = null;
            // Passing false means a missing store throws and the method returns null; only the
            // first enumerated record is read, since writeRecord keeps a single record per store.
            RecordStore rs = RecordStore.openRecordStore(storeName, false);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            if(re.hasNextElement())
            {
                buf = re.nextRecord();
                rs.closeRecordStore();
                return buf;
            }
            rs.closeRecordStore();
        } 
        catch(Exception e) { }
        return null;
    }
    
    public DataInputStream openRecordStream(String storeName)
    {
        byte[] buf = readRecord(storeName);
        if(buf != null)
            return new DataInputStream(new ByteArrayInputStream(buf));
        return null;
    }

    protected void loadState()
    {
        // initNameScreen also calls clearScores, so the scores start empty before the stored
        // record, if one exists, is read over them.
        initNameScreen();
        DataInputStream dis = openRecordStream(scoreStoreName);
        readScores(dis);
        try
        {
            dis = openRecordStream(settingsStoreName);
            if(dis != null)
            {
                // Layout: int pair count, then UTF key and UTF value per pair, as saveSettings
                // writes it; pairs put before a read failure stay in the table.
                int i1 = dis.readInt();
                for(int k = 0; k < i1; k++)
                {
                    String s = dis.readUTF();
                    settings.put(s, dis.readUTF());
                }

            }
        } 
        catch(Exception e) { }
    }

    public void saveScores(byte abyte0[])
    {
        writeRecord(scoreStoreName, abyte0);
    }

    public void writeRecord(String storeName, byte abyte0[])
    {
        if(storeName.length() > 32) storeName = storeName.substring(0, 32);
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(storeName, true);
            int i = -1;
            if(rs.getNumRecords() > 0)
            {
                RecordEnumeration re = rs.enumerateRecords(null, null, false);
                i = re.nextRecordId();
                re.destroy();
            }
            // The new record is added before the old one is deleted, so a failed add leaves the
            // previous data in place.
            rs.addRecord(abyte0, 0, abyte0.length);
            if(i != -1)
                rs.deleteRecord(i);
            rs.closeRecordStore();
            saveFailed = false;
        } catch(Exception e)
        {
            saveFailed = true;
            try
            {
                if(rs != null)
                    rs.closeRecordStore();
            }
            catch(RecordStoreException rse){}
        }
    }

    public void saveSettings()
    {
        try
        {
            ByteArrayOutputStream robch = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(robch);
            // Writing keys and values from two separate enumerations relies on keys() and
            // elements() walking the unchanged table in the same order.
            dos.writeInt(settings.size());
            if(!settings.isEmpty())
            {
                Enumeration keys = settings.keys();
                Enumeration values = settings.elements();
                while(keys.hasMoreElements())
                {
                    dos.writeUTF((String)keys.nextElement());
                    dos.writeUTF((String)values.nextElement());
                }
            }
            writeRecord(settingsStoreName, robch.toByteArray());
        } 
        catch(Exception e) { }
    }

    protected boolean checkTrialExpired()
    {
        // String 98 holds the limit as a decimal number: absent means no limit, unparseable counts
        // as expired. The "TS" record holds the time of the last check and the accumulated time,
        // both as millisecond longs.
        String limit = getString(98);
        if(limit == null)
            return false;
        int min;
        try
        {
            min = Integer.parseInt(limit);
        } 
        catch(Exception exception)
        {
            return true;
        }
        String storeName = "TS";
        long curtime = System.currentTimeMillis();
        long lastTime = curtime;
        long playedTime = 0L;
        DataInputStream dis = openRecordStream(storeName);
        try
        {
            if(dis != null)
            {
                lastTime = dis.readLong();
                playedTime = dis.readLong();
            }
        } 
        catch(Exception e)
        {
            lastTime = curtime;
        }
        long timediff = curtime - lastTime;
        // Wall time since the last check, not only time spent running, is added; a negative gap
        // counts as zero. Example: 1000 ms stored and 5000 ms since the last check store 6000
        // along with the current time.
        timediff = Math.max(0L, timediff);
        long tottime = playedTime + timediff;
        ByteArrayOutputStream robch = new ByteArrayOutputStream();
        try
        {
            DataOutputStream dos = new DataOutputStream(robch);
            dos.writeLong(curtime);
            dos.writeLong(tottime);
        }
        catch(Exception e) { }
        writeRecord(storeName, robch.toByteArray());
        // A stored check time later than now is also reported as expired.
        return lastTime > curtime || tottime > 0x5265c00L * (long)min;
    }

    protected boolean showStartupNotice()
    {
        // display is kept for showMenu. An expired trial takes priority over a failed save;
        // returning false makes startApp stop before options load and the menu opens.
        display = Display.getDisplay(this);
        String message = null;
        if(checkTrialExpired())
            message = getString(99);
        else if(saveFailed)
            message = getString(26);
        exitCommand = new Command(getString(9), Command.CANCEL, 10);
        if(message != null)
        {
            // An existing Form is not replaced, so a notice already on screen stays.
            if(!(display.getCurrent() instanceof Form))
            {
                Form screen = new Form(getString(14));
                screen.append(message);
                screen.setCommandListener(this);
                screen.addCommand(exitCommand);
                display.setCurrent(screen);
            }
            return false;
        }
        return true;
    }

    public static byte[] readResource(String name)
    {
        try
        {
            // Copies the resource byte by byte; any failure, including a missing resource, returns
            // null.
            DataInputStream res = new DataInputStream(name.getClass().getResourceAsStream(name));
            ByteArrayOutputStream robos = new ByteArrayOutputStream();
            int c;
            while((c = res.read()) != -1)
                robos.write(c);
            res.close();
            return robos.toByteArray();
        } 
        catch(Throwable e) { }
        return null;
    }

    public int getResourceType()
    {
        return resourceType;
    }

    public static void setResourcePath(String path)
    {
        // Changing the file drops any cached data so nothing from the previous file is reused.
        releaseResourceCache();
        resourcePath = path;
    }

    public static void releaseResourceCache()
    {
        resourceCache = null;
        System.gc();
    }

    public static InputStream openResource(int resourceId)
    {
        try
        {
            DataInputStream res = new DataInputStream(resourcePath.getClass().getResourceAsStream(resourcePath));
            // Layout: 4 skipped bytes, a one-byte entry count, then 10-byte entries of id byte,
            // type byte, int offset and int size; offsets are measured from the end of the table.
            res.skip(4L);
            int count = res.read() & 255;
            int i = 0;
            int curId, type, offset, size;
            do
            {
                curId = res.readByte() & 255;
                type = res.readByte() & 255;
                offset = res.readInt();
                size = res.readInt();
            } 
            while(++i < count && resourceId != curId);
            if(resourceId != curId) 
            {
                res.close();
                return null;
            }
            // i entries were read, so the remaining (count - i) * 10 table bytes are skipped along
            // with offset. Example: count 3 and a match at the second entry skip offset + 10.
            res.skip(offset + (count - i) * 10);
            // Size and type of the found entry are left in statics for the caller, so this call
            // and the reads of those statics belong together, as readResourceBytes does under its
            // lock.
            resourceLength = size;
            resourceType = type;
            return res;
        }
        catch(Exception e) { return null; }
    }

    public static synchronized byte[] readResourceBytes(int resourceId)
    {
        try
        {
            // An unknown id makes openResource return null, and the resulting exception is caught
            // here, giving null.
            DataInputStream is = (DataInputStream)openResource(resourceId);
            byte[] data = new byte[resourceLength];
            is.readFully(data);
            is.close();
            return data;
        } 
        catch(Exception e) { }
        return null;
    }

    public static int nextRandom(int max)
    {
        randomSeed = randomSeed * 1091289595L + 2542161L & -1L;
        // Bits 16 to 31 of the seed give a value from 0 to 65535, scaled into 0..max-1 for
        // positive max. Example: 32768 with max 10 gives 5.
        return (int)(((randomSeed >> 16) & 65535L) * max / 65536L);
    }

    protected void initNameScreen()
    {
        // The box holds at most 12 characters, matching truncateName.
        nameBox = new TextBox(getString(18), name, 12, TextField.ANY);
        okCommand = new Command(getString(21), Command.OK, 0);
        nameBox.addCommand(okCommand);
        backCommand = new Command(getString(22), Command.BACK, 0);
        nameBox.addCommand(backCommand);
        nameBox.setCommandListener(this);
        clearScores();
    }

    public boolean promptName(Alert alert)
    {
        // 0 means still waiting; handleCommand sets 1 for cancel, 2 for OK and 3 for back. The
        // caller must be on a thread other than the one delivering commands, or the loop never
        // ends.
        dialogResult = 0;
        nameBox.setString(name != null ? name : "");
        Display display = Display.getDisplay(this);
        if(alert != null)
            display.setCurrent(alert, nameBox);
        else
            showScreen(nameBox);
        try
        {
            while(dialogResult == 0)
                Thread.sleep(250L);
        } 
        catch(Exception exception)
        {
            return false;
        }
        // Only back (3) counts as a refusal; an interrupted wait also returns false.
        return dialogResult < 3;
    }

    public void handleCommand(Command cmd, Displayable disp)
    {
        if(cmd == cancelCommand || cmd == okCommand)
        {
            name = truncateName(nameBox.getString());
            // A name shorter than 3 characters shows an alert and leaves dialogResult at 0, so
            // promptName keeps waiting.
            if(name.length() < 3)
                showScreen(new Alert(getString(1), getString(23), null, null));
            else
            if(cmd == okCommand)
                dialogResult = 2;
            else
                dialogResult = 1;
        } 
        else 
        if(cmd == backCommand)
            dialogResult = 3;
        else
        if(cmd == exitCommand)
            try
            {
                destroyApp(true);
                notifyDestroyed();
            }
            catch(Exception e)
            {
            }
        else
            onUnhandledCommand(cmd, disp);
    }

    public void startApp()
    {
        // Later calls, such as resuming after a pause, only notify the existing canvas.
        if(canvas != null)
        {
            canvas.showNotify();
            return;
        }
        initResources();
        firstStart = true;
        try
        {
            canvas = createCanvas();
        } 
        catch(Exception e)
        {
            // canvas stays null here, so the next startApp runs the whole initialization again.
            return;
        }
        if(!showStartupNotice())
            return;
        canvas.loadOptions();
        if(firstStart)
            showMenu();
        else
            canvas.resumeCurrent();
    }

    private void showMenu()
    {
        // The list offers two choices; commandAction keeps option 0 only when the first entry is
        // selected.
        if(!sfxOn && !vibrationOn)
            canvas.resumeCurrent();
        else
        {
            menuList = new List(getString(3), List.IMPLICIT, new String[] {
                getString(7), getString(8)
            }, null);
            menuList.setCommandListener(this);
            menuClosed = false;
            display.setCurrent(menuList);
        }
    }

    public void commandAction(Command cmd, Displayable disp)
    {
        handleCommand(cmd, disp);
        // menuClosed is false only while the list from showMenu is open, so the first command
        // after it opens closes it and later commands go only through handleCommand.
        if(menuClosed)
            return;
        menuClosed = true;
        boolean sound = menuList.isSelected(0);
        menuList = null;
        if(!sound)
        {
            boolean opts[] = canvas.getOptions();
            opts[0] = false;
            canvas.applyOptions(opts);
        }
        canvas.resumeCurrent();
    }

    public void pauseApp()
    {
        if(canvas != null)
            canvas.hideNotify();
        notifyPaused();
    }

    public void shutdown(boolean unconditional)
    {
        canvas.stopLoop();
        canvas.saveOptions();
        notifyDestroyed();
    }

    public void showScreen(Displayable screen)
    {
        if(canvas != null)
            canvas.setScreen(screen);
    }

    public void destroyApp(boolean unconditional)
    {
        if(canvas == null)
            return;
        // Saves the game before shutdown stops the loop and saves the options; before the canvas
        // exists nothing is done.
        canvas.saveGame();
        shutdown(unconditional);
    }

    public GameCanvas createCanvas() throws IOException
    {
        return new GameCanvas(this);
    }
    
    public GameCanvas gameView;

    TextBox nameBox;
    /**
     * volatile so the thread polling in promptName sees values written by handleCommand on another
     * thread.
     */
    private volatile int dialogResult;
    GameCanvas canvas;
    boolean firstStart;
    private List menuList;
    private boolean menuClosed = true;
    public Command okCommand;
    public Command cancelCommand;
    public Command backCommand;

    static String resourcePath;
    static int resourceLength;
    static int resourceType;
    static byte resourceCache[];
    static long randomSeed;
    static {
        System.gc();
        // Seeds the generator from the clock when the class loads.
        randomSeed = System.currentTimeMillis();
    }
}

/*
 * Runs the navigator MIDlet. It holds the menu commands, the static display flags and the single
 * running instance, and moves data between record stores, bundled resources and AppData. The
 * constructor restores flags, the three user waypoint lists and timestamps from record stores,
 * then reads the waypoints of tile "0" from resources. saveSettings and saveData write the same
 * stores back, in the same field order that loadSettings and loadData read them. loadTransitions
 * and buildRouteDistanceText scan the "/0.9" resource on each call and build text from records
 * whose end points match the query. Store access shares the one recordStore field, and each step
 * swallows its exceptions.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GeoNavigator extends MIDlet {
	/**
	 * Set by the constructor and cleared by exitApp, so getInstance returns null once the app has
	 * exited.
	 */
	private static GeoNavigator instance=null;
	/**
	 * Shared by every load and save method. Each method reopens it and closes it again, so those
	 * methods must not run interleaved.
	 */
	private RecordStore recordStore;
	/**
	 * Read by showPlace, which acts only while this equals commandLandmarks.
	 */
	Command activeCommand;
    
	//commands
	final static Command commandBack = new Command("Назад",Command.BACK, 1);
	/**
	 * All commands except commandBack are ITEM type. A lower priority number is more important in
	 * the device menu. Several commands share a number (5, 8, 16, 20, 38), and the device decides
	 * their relative order.
	 */
	final static Command commandLandmarks = new Command("Ориентири", Command.ITEM, 2);
	final static Command commandZoomIn = new Command("Приближи", Command.ITEM, 3);
	final static Command commandZoomOut = new Command("Отдалечи", Command.ITEM, 4);
	final static Command commandAzimutInput = new Command("Данни", Command.ITEM, 5);
	final static Command commandMarkerA = new Command("=Репер A", Command.ITEM, 5);
	final static Command commandMarkerB = new Command("=Репер B", Command.ITEM, 6);
	final static Command commandCoordinates = new Command("Координати", Command.ITEM, 7);
    final static Command commandTriangulate = new Command("Привързване", Command.ITEM, 8);    
    final static Command commandDistances = new Command("Разстояния", Command.ITEM, 8);   
    final static Command commandTransitions = new Command("Преходи", Command.ITEM, 8);
    final static Command commandClear = new Command("Изчисти", Command.ITEM, 9);
    final static Command commandMap = new Command("Карта", Command.ITEM, 11);
    final static Command commandAzimut = new Command("Азимут", Command.ITEM, 12);
    final static Command commandOption = new Command("Настройки/Инфо", Command.ITEM, 16);
    final static Command commandFullScreen = new Command("Завърти екран", Command.ITEM, 13);
    final static Command commandExit = new Command("Изход", Command.ITEM, 20);
    final static Command commandSelect=new Command("Избери", Command.ITEM, 1);
    final static Command commandSearch=new Command("Търси", Command.ITEM, 2);
    final static Command commandOk=new Command("Ok", Command.ITEM, 1);
    final static Command commandSettings=new Command("Настройки", Command.ITEM, 18);
    final static Command commandRoute=new Command("маршрут", Command.ITEM, 19);
    final static Command commandTrack=new Command("следа", Command.ITEM, 20);
    final static Command commandMyPoints=new Command("мои точки", Command.ITEM, 21);
    final static Command commandNavigation=new Command("Навигация", Command.ITEM, 22);
    final static Command commandObjectUp=new Command("Обект нагоре", Command.ITEM, 23);
    final static Command commandObjectDown=new Command("Обект надолу", Command.ITEM, 24);
    final static Command commandDelete=new Command("Изтрий", Command.ITEM, 25);
    final static Command commandReverse=new Command("Обърни посока", Command.ITEM, 26);
    final static Command commandAddToRoute=new Command("Добави в маршрут", Command.ITEM, 28);
    final static Command commandAddToTrack=new Command("Добави в следа", Command.ITEM, 29);
    final static Command commandRouteClear=new Command("Изтрий маршрут", Command.ITEM, 30);
    final static Command commandTrackClear=new Command("Изтрий следа", Command.ITEM, 31);
    final static Command commandRouteLoad=new Command("справка  маршрут", Command.ITEM, 32);
    final static Command commandTrackLoad=new Command("справка  следа", Command.ITEM, 33);
    final static Command commandAddToMyPoints=new Command("Добави в мои точки", Command.ITEM, 34);
    final static Command commandDeleteMyPoints=new Command("Изтрий мои точки", Command.ITEM, 35);
    final static Command commandInfo = new Command("Инфо", Command.ITEM, 16);
    final static Command commandAddPoint = new Command("Добави ...", Command.ITEM, 36);
    final static Command commandWrite = new Command("Запиши ...", Command.ITEM, 37);
    final static Command commandObjectsByName = new Command("oбекти с имена", Command.ITEM, 38);
    final static Command commandAllObjects = new Command("всички обекти", Command.ITEM, 38);
    //canvas
    MapCanvas mainScreen;
    
    /**
     * These start values stay in force until loadSettings reads a stored settings record.
     * saveSettings writes all nine flags as one record.
     */
    static boolean flagGrid=true;
    static boolean flagContours=false;
    static boolean flagCompass=false;
    static boolean flagRoutes=false; 
    static boolean flagRouteDistances=false;
    static boolean flagFullScreen=false;
    static boolean flagRouteHint=true;
    static boolean flagTouch=false; 
    static boolean flagNoLabels=false;
    
    /**
     * loadFiles sets this to true before each line load, and loadLines clears it on failure. It
     * therefore reflects the most recent line load.
     */
    static boolean dataLoaded=true;
    
    public GeoNavigator(){
        recordStore=null;
        // Constructed before loadSettings and loadFiles, because both write through
        // AppData.instance.
        new AppData();
    	instance=this;
        // Runs before loadFiles. loadFiles replaces the point arrays of categories 0 to 28 only,
        // so the route, track and user lists that this puts in categories 29, 30 and 31 stay in
        // place.
        loadSettings();
        // Level 0 matches neither line-loading branch, and dataLoaded has just been set to true,
        // so only waypoints are read at start-up.
        loadFiles("0","",0);
    }
    
    static GeoNavigator getInstance(){
    	return instance;
    }
   
    public final void showPlace(Waypoint waypoint){
        // Calls made while any other command is active are ignored.
        if(activeCommand == commandLandmarks){
        	Display.getDisplay(this).setCurrent(mainScreen);
            showGeoData(waypoint);          
        }
    }
    
    protected void startApp() {
    	// startApp runs again when the app resumes after pauseApp, and each run replaces
    	// mainScreen with a new canvas. mainScreen is null until the first run, and showPlace and
    	// showGeoData depend on it.
    	mainScreen=new MapCanvas(this);
    }
    
    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
    
    public final void exitApp() {
    	destroyApp(true);
    	notifyDestroyed();
    	// Cleared after notifyDestroyed, so getInstance can still return this object while
    	// destroyApp runs.
    	instance=null;
        
    }
  
    final void showGeoData(Waypoint waypoint){
    	// Passes z, then -1, then y before x. The created form is not kept here.
    	new PositionForm("Гео данни:",waypoint.label,waypoint.z,-1,waypoint.y,waypoint.x,this);
    	mainScreen.showPlace(waypoint);
    }
    public final void saveSettings(){
        try{
            // Deleting first means the single record written below gets record id 1, which is the
            // id loadSettings reads.
            RecordStore.deleteRecordStore("mGeoNavigator.set");
        }catch(Exception e){
        }
        try {
            recordStore = RecordStore.openRecordStore("mGeoNavigator.set", true);
        }catch(Exception e){   
        }                                
        try {
            ByteArrayOutputStream output=new ByteArrayOutputStream();
            DataOutputStream writer=new DataOutputStream(output); 
            // Nine booleans of one byte each make a 9-byte record. The order must match the reads
            // in loadSettings, so any new flag has to go at the same position in both methods.
            writer.writeBoolean(flagGrid);
            writer.writeBoolean(flagContours);
            writer.writeBoolean(flagCompass);
            writer.writeBoolean(flagRouteHint);
            writer.writeBoolean(flagRoutes);
            writer.writeBoolean(flagFullScreen);
            writer.writeBoolean(flagRouteDistances);
            writer.writeBoolean(flagTouch);
            writer.writeBoolean(flagNoLabels);
            writer.flush();
            byte[] record = output.toByteArray();
            recordStore.addRecord(record, 0, record.length);
        }catch(Exception e){ 
        }        
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }
    
    /**
     * Persists the route, track and user waypoint lists of categories 29, 30 and 31.
     */
    public final void saveData(){
        saveRecords("mGeoNavigator.rou",29,AppData.routeLastIndex);
        saveRecords("mGeoNavigator.tra",30,AppData.trackLastIndex);
        saveRecords("mGeoNavigator.wpt",31,AppData.myPointsLastIndex);
    }    
        
    /**
     * Rewrites store storeName with one record per waypoint of category: name, x, y, altitude.
     * It writes entries 0..lastIndex and stops early at the first null. A lastIndex of -1 leaves
     * the store empty. It also rewrites the whole time store on every call.
     */
    public final void saveRecords(String storeName, int category, int lastIndex){
        try{
            // Deleting the store restarts record ids at 1, which matches the 1..getNumRecords loop
            // in loadData.
            RecordStore.deleteRecordStore(storeName);
        }
        catch(Exception e){
        }
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
            if(lastIndex >-1){
                ByteArrayOutputStream output=new ByteArrayOutputStream();
                DataOutputStream writer=new DataOutputStream(output); 
                // The bound is inclusive, because lastIndex is the last used index and not a count.
                // For example, lastIndex 2 writes three records.
                for(int n=0; n<=lastIndex; n++){
                    // Entries after the first null are not written, even when lastIndex is larger.
                    if(AppData.instance.categories[category].points[n]==null){
                        break;
                    }
                    String name=AppData.instance.categories[category].points[n].label;
                    int x=AppData.instance.categories[category].points[n].x;
                    int y=AppData.instance.categories[category].points[n].y;
                    int altitude=AppData.instance.categories[category].points[n].z;
                    // Each record is a UTF string (a 2-byte length plus the encoded bytes)
                    // followed by three 4-byte ints. For example, "Peak" takes 2+4+12 = 18 bytes.
                    // loadData reads into a 100-byte buffer, so the encoded name must stay within
                    // 86 bytes to be read back.
                    writer.writeUTF(name);writer.writeInt(x);writer.writeInt(y);writer.writeInt(altitude);
                    writer.flush();
                    byte[] record = output.toByteArray();
                    recordStore.addRecord(record, 0, record.length);
                    // Resetting keeps each record down to a single waypoint. Without it, every
                    // record would repeat all earlier ones.
                    output.reset();
                }
                output.close();
                writer.close();
            }
        }
        catch(Exception e){            
        }
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }  
        
        try{
            RecordStore.deleteRecordStore("mGeoNavigator.tim");
        }
        catch(Exception e){
        }
        try {
            recordStore = RecordStore.openRecordStore("mGeoNavigator.tim", true);
            ByteArrayOutputStream output=new ByteArrayOutputStream();
            DataOutputStream writer=new DataOutputStream(output); 
            // Always writes 101 records, for indices 0 through 100, so timestamps needs at least 101
            // slots. An out-of-range read throws, that is swallowed, and the store is left short.
            for(int n=0; n<=100; n++){
                long time=AppData.instance.timestamps[n];
                writer.writeLong(time);
                writer.flush();
                byte[] record = output.toByteArray();
                recordStore.addRecord(record, 0, record.length);
                output.reset();
            }
            output.close(); 
            writer.close(); 
        }
        catch(Exception e){
        }
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }    
    
    /**
     * Restores the flags, then the three waypoint lists, then timestamps. Any store that is missing
     * or short leaves the current values unchanged, because every failure is swallowed.
     */
    public final void loadSettings(){
        try {
            recordStore = RecordStore.openRecordStore("mGeoNavigator.set", true);
        }catch(Exception e){ 
            System.out.println("Error!");
        }
        try {
            // The array is newly allocated, so it is all zeros, and the reader wraps that same
            // array. getRecord copies the stored bytes into it, and the readBoolean calls then see
            // them.
            byte[] record =new byte[100];
            ByteArrayInputStream input = new ByteArrayInputStream(record);
            DataInputStream reader = new DataInputStream(input);
            // A missing record throws here and leaves every flag unchanged. A record shorter than
            // nine bytes does not throw: the trailing flags read the zero bytes and become false.
            recordStore.getRecord(1,record,0);
            flagGrid=reader.readBoolean();
            flagContours=reader.readBoolean();
            flagCompass=reader.readBoolean();
            flagRouteHint=reader.readBoolean();
            flagRoutes=reader.readBoolean();
            flagFullScreen=reader.readBoolean();
            flagRouteDistances=reader.readBoolean();
            flagTouch=reader.readBoolean();
            flagNoLabels=reader.readBoolean();
            input.reset();input.close();reader.close();
        } catch (Exception e){
        }     
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }  
        // Each call reopens recordStore for its own store. The returned indices are what saveData
        // passes back as lastIndex.
        AppData.routeLastIndex = loadData("mGeoNavigator.rou",29);
        AppData.trackLastIndex = loadData("mGeoNavigator.tra",30);
        AppData.myPointsLastIndex = loadData("mGeoNavigator.wpt",31);  
        
        try {
            recordStore = RecordStore.openRecordStore("mGeoNavigator.tim", true);
        }catch(Exception e){ 
        }      
        
        try {
            byte[] record =new byte[100];
            ByteArrayInputStream input = new ByteArrayInputStream(record);
            DataInputStream reader = new DataInputStream(input);            
            // Record ids start at 1, so record n fills timestamps[n-1].
            for(int n=1;n<recordStore.getNumRecords()+1;n++){
                recordStore.getRecord(n,record,0);
                long time = reader.readLong();
                // Once the records outnumber the timestamps slots, the write throws, reading
                // stops, and the earlier slots keep their loaded values.
                AppData.instance.timestamps[n-1]=time;
                input.reset();
            }
            input.close();reader.close();
        } catch (Exception e){
        }
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }   
        
    /**
     * Fills categories[category].points from store storeName in record order. It returns the last
     * filled index, or -1 when the store is empty or cannot be read. That matches the lastIndex
     * argument saveRecords expects.
     */
    final int loadData(String storeName, int category){        
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
        }catch(Exception e){
        }
                
        String name = null;
        int x = 0;
        int y = 0;
        int altitude = 0;
        // Stays at -1 when the store has no records or the first read fails.
        int lastIndex = -1;
        
        try {
            byte[] record =new byte[100];
            ByteArrayInputStream inputStream = new ByteArrayInputStream(record);
            DataInputStream reader = new DataInputStream(inputStream);
            // Record n goes to points[n-1]. For example, three records fill indices 0 to 2 and
            // return 2. If the array is too short, the store throws, and the return value is the
            // index of the last entry that was stored.
            for(int n=1;n<recordStore.getNumRecords()+1;n++){
                recordStore.getRecord(n,record,0);                   
                name=reader.readUTF();
                x=reader.readInt();
                y=reader.readInt();
                altitude=reader.readInt();
                AppData.instance.categories[category].points[n-1]=new Waypoint(name,x,y,altitude);
                inputStream.reset();
                lastIndex++;
            }
            inputStream.close();reader.close();
        } catch (Exception e){
        }                
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {
        } 
        return lastIndex;
    }     
    
    /**
     * Reads resource "/0/<tile>". The layout is a short total count, then 29 shorts giving the
     * array size for each category, then the records. Each record is a category byte, a length
     * byte, name bytes, an int, an int, and a short. After that it may load line data from subTile
     * (level 2) or tile (level 1). It also retries with tile when the subTile load fails.
     */
    public final void loadFiles(String tile, String subTile, int level) {
        // Counts, per category, the points stored so far. It has 30 slots, but only categories 0
        // to 28 are used.
        int[] filled = new int[30];        
        int recordCount;        
        int size;
        int category;
        int k;        
        byte[] nameBytes;
        int length;
        int b;
        String name;
        int x,y;        
        int altitude;
        
        // For example, tile "0" opens "/0/0". If the resource is missing, the first read throws
        // and is caught before any array is replaced.
        DataInputStream in =  new DataInputStream(getClass().getResourceAsStream("/0/" + tile));
        try {
            // Read as a signed short, so the count is at most 32767. A negative count skips the
            // record loop.
            recordCount = in.readShort();
            for (k = 0; k < 29; k++) {
                size = in.readShort();
                // Each array is replaced with an exactly sized new one. The previous waypoints of
                // categories 0 to 28 are dropped even if a later read fails.
                AppData.instance.categories[k].points = new Waypoint[size];
                filled[k] = 0;
            }        
            for (k = 0; k < recordCount ; k++) {
                category = in.readByte();
                // Masking gives a length of 0 to 255. For example, the signed byte -56 becomes
                // 200.
                length = in.readByte() & 255;
                nameBytes = new byte[length];
                for (b = 0; b < length; b++) {
                    nameBytes[b] = in.readByte();
                }              
                name = ByteDecoder.decode(nameBytes);
                x = in.readInt();
                y = in.readInt();
                // The short is sign-extended, so altitudes range from -32768 to 32767.
                altitude = in.readShort();
                // Records with an out-of-range category are still read in full, so the stream
                // stays aligned, and are then dropped. If a category gets more records than its
                // header size, the store throws and the remaining records are not loaded.
                if((category > -1)&&(category < 29)){
                    AppData.instance.categories[category].points[filled[category]] = new Waypoint(name,x,y,altitude);
                    filled[category]++;
                }
            }
            in.close();
        }catch (Exception ex) {}        
        // Set true before the line load so that loadLines can clear it on failure.
        // That lets the fallback on the next lines see the failure.
        dataLoaded = true;
        // Level 2 loads only subTile when that works, and tile when it fails. Level 1 loads tile.
        // Level 0 loads no lines.
        if(level == 2) loadLines(subTile, 2);
        if(level == 1 || dataLoaded==false) loadLines(tile, 1);
    }
    
    private void loadLines(String localFile,int folder) {
        
        
        int lineCount;
        int elevation;
        int pointCount;
        int p;
        DataInputStream in;
        try{
            // resource name is relative: "<folder>/<file>.<folder>"
            in = new DataInputStream(getClass().getResourceAsStream(folder+"/"+localFile+"."+folder));
            lineCount = in.readInt();
            // Only contours[0] is filled, and each successful call replaces its previous entries.
            AppData.instance.contours[0].entries = new Segment[lineCount]; 
            
            for (int line=0;line<lineCount; line++) {
                elevation = in.readShort();
                // The count byte is signed. Values 0 to 127 give 1 to 128 points, and -1 gives
                // none. Anything lower makes the array creation throw, which is caught here and
                // clears dataLoaded.
                pointCount = in.readByte() +1;
                AppData.instance.contours[0].entries[line]=new Segment(elevation, new Pair[pointCount]);
                for (p = 0; p < pointCount; p++) {
                	// Java evaluates arguments left to right, so the first int in the file is x
                	// and the second is y.
                	AppData.instance.contours[0].entries[line].points[p] = new Pair(in.readInt(),in.readInt());
                }
            }
            in.close();
        }catch (Exception ex) {
            // Signals failure to loadFiles, which then retries with the tile file.
            dataLoaded = false;
        }
    }
    
    public final String loadTransitions(int x,int y) {
        String s = "";
        try {
            String otherName;     
            String firstName;
            String secondName;
            int recordCount;
            int r,secondX,b,length;
            byte[] nameBytes;
            int minutes,km,secondY;
            int meters;
            DataInputStream in;
            int firstY,firstX; 
            // Integer division by 10 means matching works on 10-unit cells. For example, 12345 and
            // 12349 both become 1234. The record coordinates are divided the same way.
            int x0 = x / 10;
            int y0 = y / 10;
            
            in = new DataInputStream(getClass().getResourceAsStream("/0.9"));
            recordCount = in.readInt();
            for (r = 0; r < recordCount; r++) {
                length = in.readByte() & 255;
                nameBytes = new byte[length];
                for (b = 0; b < length; b++) {
                    nameBytes[b] = in.readByte();
                }
                firstName = ByteDecoder.decode(nameBytes);
                firstX = in.readInt() / 10;
                firstY = in.readInt() / 10;
                length = in.readByte() & 255;
                nameBytes = new byte[length];
                for (b = 0; b < length; b++) {
                    nameBytes[b] = in.readByte();
                }
                secondName = ByteDecoder.decode(nameBytes);
                secondX = in.readInt() / 10;
                secondY = in.readInt() / 10;
                // The record ends with minutes, km and meters. They are read even for records that
                // do not match, which keeps the stream on the next record's start.
                minutes = in.readInt();
                km = in.readInt();
                meters = in.readInt();
                // Each record names both ends. When the query point is the first end, the second
                // end's name is shown, and the reverse when it is the second end.
                if ((x0 == firstX && y0 == firstY) ||
                        (x0 == secondX && y0 == secondY)) {
                    if (x0 == firstX && y0 == firstY) {
                        otherName = secondName;
                    } else {
                        otherName = firstName;
                    }
                    // A match appends a line such as "\nName: <duration>, 12 km  300 m". Parts
                    // whose value is not set are left out.
                    s = s + "\n" + otherName + ":";
                    // Minutes of -1 leave out the duration, while 0 is still shown. km and meters
                    // are shown only when positive.
                    if (minutes > -1) {
                        s = s + " " + GeoFormat.formatDuration(minutes) + ",";
                    }
                    if (km > 0) {
                        s = s + " " + km + " km ";
                    }
                    if (meters > 0) {
                        s = s + " " + meters + " m";
                    }
                }
            }
            in.close();
        } catch (Exception e) {
        }
        // When nothing matched, s is still the literal "" and no header is added. Any appended
        // text is a new string, so the header is added.
        if (s != "") {
            s = "\nпреходи до:" + s;
        }
        return s;
   
    }
   
    /**
     * Like loadTransitions, but it matches only the record joining the two given points, in either
     * direction. It returns the time, km and m text of every such record.
     */
    public final String buildRouteDistanceText(int x1,int y1,int x2,int y2) {
        String s = "";
        int recordCount;
        int r,secondX,b,length;
        byte[] nameBytes;
        int minutes,km,secondY;
        int meters;
        DataInputStream in;
        int firstY,firstX;
        int x01 = x1 / 10;
        int y01 = y1 / 10;
        int x02 = x2 / 10;
        int y02 = y2 / 10;
        try {
            in = new DataInputStream(getClass().getResourceAsStream("/0.9"));
            recordCount = in.readInt();
            for (r = 0; r < recordCount; r++) {
                // Both names are read here only to move past their bytes, because the result
                // contains no names.
                length = in.readByte() & 255;
                nameBytes = new byte[length];
                for (b = 0; b < length; b++) {
                    nameBytes[b] = in.readByte();
                }
                firstX = in.readInt() / 10;
                firstY = in.readInt() / 10;
                length = in.readByte() & 255;
                nameBytes = new byte[length];
                for (b = 0; b < length; b++) {
                    nameBytes[b] = in.readByte();
                }
                secondX = in.readInt() / 10;
                secondY = in.readInt() / 10;
                minutes = in.readInt();
                km = in.readInt();
                meters = in.readInt();
                
                // The pair matches in either direction. If several records match, their texts are
                // concatenated in file order.
                if ((x01 == firstX && y01 == firstY && x02 == secondX && y02 == secondY)
                || (x02 == firstX && y02 == firstY && x01 == secondX && y01 == secondY)
                ) {
                    
                    if (minutes > -1) {
                        s = s + " " + GeoFormat.formatDuration(minutes) + ",";
                    }
                    if (km > 0) {
                        s = s + " " + km + " km ";
                    }
                    if (meters > 0) {
                        s = s + " " + meters + " m";
                    }
                }
            }
            in.close();
        } catch (Exception e) {
        }     
        return s;   
    }
}

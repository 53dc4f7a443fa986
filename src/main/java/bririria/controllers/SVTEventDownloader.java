/*
 * Downloads one terminal's event log as a CSV file over HTTP, turns its rows into Event objects
 * and stores them. getTerminalEventsFile is the entry point. It saves the file under the
 * application's csv folder and parses it with Commons CSV. It then passes each record through
 * csvLineToEvent, which checks the event-type lists filled by the constructor and looks up
 * fingerprints, cards and workers in the shared ServerDataObjects singleton. Events that carry a
 * card id are inserted through EventDAO, with SQLiteEventDAO as the fallback when that insert
 * fails. The result is the number of rows converted, or -1 when the download fails or both stores
 * reject the events.
 */
package bririria.controllers;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.FileUtils;

import svt.PassPro.helpers.Constants;
import svt.PassPro.helpers.Log;

import bririria.DataAccessLayer.EventDAO;
import bririria.DataAccessLayer.SQLiteEventDAO;
import bririria.Models.AccessCard;
import bririria.Models.Event;
import bririria.Models.FingerprintIndex;
import bririria.Models.Terminal;
import bririria.server.ServerDataObjects;

public class SVTEventDownloader {
    private static final String CSV_HEADER_INDEX = "index";
    private static final String CSV_HEADER_TIME = "time";
    private static final String CSV_HEADER_TYPE = "type";
    private static final String CSV_HEADER_PARAM = "param";
    private static final String CSV_HEADER_CARD_NUMBER = "card_number";
    private static final String CSV_HEADER_USER_ID = "user_id";
    /**
     * Event types this terminal's rows may carry. It is filled once in the constructor according
     * to the terminal type.
     */
    private final ArrayList<Integer> allowedEventTypes = new ArrayList<>();
    /**
     * Subset of event types that are resolved through the fingerprint index instead of a card
     * number.
     */
    private final ArrayList<Integer> fingerprintEventTypes = new ArrayList<>();
    private final Terminal terminal;

    public SVTEventDownloader(Terminal terminal) {
        this.terminal = terminal;
        //init allowed event types for given terminal type
        switch (terminal.getTerminalType()) {
            case 0:
            case 1: {
                allowedEventTypes.add(135);
                allowedEventTypes.add(151);
                allowedEventTypes.add(136);
                allowedEventTypes.add(153);
                allowedEventTypes.add(8);
                allowedEventTypes.add(9);

                break;
            }
            case 2: {
                allowedEventTypes.add(119);
                allowedEventTypes.add(6);
                allowedEventTypes.add(8);
                allowedEventTypes.add(9);
            }
            break;
        }
        //Init allowed fingerprint event types
        fingerprintEventTypes.add(119);
        fingerprintEventTypes.add(6);
    }

    /**
     * Returns the list size when EventDAO reports success and 0 otherwise. The caller only calls
     * it with a non-empty list, so 0 always means the insert failed and triggers the SQLite
     * fallback.
     */
    private int insertEventsToDB(List<Event> unsavedEvents) {
        EventDAO eventDB = new EventDAO();
        if (eventDB.insertEventIntoDB(unsavedEvents)) {
            return unsavedEvents.size();
        }
        return 0;
    }

    /**
     * Returns null for rows that fail the length check, have a type not allowed here or an
     * unparseable card number. An unknown fingerprint, card or worker gives a placeholder Event
     * with zero ids and no timestamp. The last constructor argument is 2 for fingerprint rows and
     * 1 for card rows.
     */
    private Event csvLineToEvent(CSVRecord record) {
        Event retval = null;
        // A row is accepted when its field count matches the seven-name header given to the
        // parser, or when it has 5 or 6 fields.
        if (record.isConsistent() || record.size() == 5 || record.size() == 6) {
            // An unparseable type becomes 0, which is in neither list, so the row yields null.
            int eventType = getIntFromRecord(record, CSV_HEADER_TYPE, 0);
            if (is_allowedEventType(eventType)) {
                if (is_fingerprintEventType(eventType)) {
                    // The fingerprint index comes from the user_id column. A bad value falls back
                    // to 0 and is then looked up like any other index.
                    Integer fpIndex = getIntFromRecord(record, CSV_HEADER_USER_ID, 0);
                    // A bad time gives 0L. It is only applied when the worker is found.
                    Long timeStamp = getTimeAsTimestampFromRecord(record, CSV_HEADER_TIME, 0L);
                    // Fingerprint events always take the terminal's own direction, encoded as 1
                    // for true and 0 for false in the first Event argument.
                    Boolean direction = terminal.getDirection();
                    ServerDataObjects sdo = ServerDataObjects.getInstance();
                    FingerprintIndex fp = sdo.Fingers.getFingerObject(fpIndex);
                    if (fp == null) {
                        Log.logToFile_notification("csv-Fingerprint missing: " + fpIndex);
                        return new Event(direction ? 1 : 0, terminal.getTerminalId(), terminal.getTerminalGroupId(), 0, 0, 0, 0, 2);
                    }
                    int workerId = fp.getWorkerId();
                    int tempId = fp.getIndex();
                    try {
                        // If getWorkerObject yields null, the chained getWorkerGroupId call throws
                        // NullPointerException, which the catch below turns into a placeholder
                        // event.
                        int wg_id = sdo.Workers.getWorkerObject(workerId).getWorkerGroupId();
                        retval = new Event(direction ? 1 : 0, terminal.getTerminalId(), terminal.getTerminalGroupId(), workerId, wg_id, tempId, 0, 2);
                        retval.setTimeStamp(timeStamp);
                    } catch (NullPointerException ex) {
                        Log.logToFile_notification("csv-Worker missing: " + workerId);
                        return new Event(direction ? 1 : 0, terminal.getTerminalId(), terminal.getTerminalGroupId(), 0, 0, 0, 0, 2);
                    }
                } else {
                    Long nr;
                    try {
                        // Parsing and re-printing the number normalises it before the card lookup.
                        // For example, "000123" becomes "123".
                        nr = Long.parseLong(record.get(CSV_HEADER_CARD_NUMBER));
                    } catch (NumberFormatException ex) {
                        Log.logToFile_error("UnsavedEvents parse error to card number! CSV record \"" + CSV_HEADER_CARD_NUMBER + "\" : " + record.get(CSV_HEADER_CARD_NUMBER) + "; Error: " + ex.getMessage());
                        return null;
                    }
                    String cardNr = nr.toString();
                    long timeStamp = getTimeAsTimestampFromRecord(record, CSV_HEADER_TIME, 0L);
                    // Types 151, 8 and 9 keep the terminal's direction, and every other allowed
                    // card type gets the opposite one. On a terminal whose direction is true, type
                    // 135 therefore gives direction 0.
                    Boolean direction = (eventType == 151 || eventType == 8 || eventType == 9) ? terminal.getDirection() : !terminal.getDirection();
                    ServerDataObjects sdo = ServerDataObjects.getInstance();
                    AccessCard ac = sdo.AccessCards.getAccessCardObject(cardNr);
                    if (ac == null) {
                        Log.logToFile_error("Card number not recognized: " + cardNr);
                        return new Event(direction ? 1 : 0, terminal.getTerminalId(), terminal.getTerminalGroupId(), 0, 0, 0, 0, 1);
                    }
                    int workerId = ac.getWorkerId();
                    int cardId = ac.getCardId();
                    if (sdo.Workers.getWorkerObject(workerId) == null) {
                        Log.logToFile_notification("csv-Worker missing: " + workerId);
                        return new Event(direction ? 1 : 0, terminal.getTerminalId(), terminal.getTerminalGroupId(), 0, 0, 0, 0, 1);
                    }
                    int wg_id = sdo.Workers.getWorkerObject(workerId).getWorkerGroupId();
                    retval = new Event(direction ? 1 : 0, terminal.getTerminalId(), terminal.getTerminalGroupId(), workerId, wg_id, cardId, 0, 1);
                    retval.setTimeStamp(timeStamp);
                }
            } else if (eventType == 135 || eventType == 153 || eventType == 136) {
                Log.logToConsole("Itt volt az ujlenyomatos bug!");
            }
        } else {
            Log.logToFile_error("CSV line length error. Possible values : 5,6,7; found: " + record.size() + "; Record:" + record.toString());
        }
        return retval;
    }

    /**
     * mkdirs also creates missing parent folders. Its result is not checked.
     */
    private void checkPathExists(String path) {
        File tf = new File(path);
        if (!(tf.exists()) || !(tf.isDirectory()))
            tf.mkdirs();
    }

    /**
     * Downloads and converts rows until unsavedEventCount non-null events have been counted or the
     * file runs out. Placeholder events count toward that limit, but only events with a non-zero
     * card id are stored.
     */
    public int getTerminalEventsFile(int unsavedEventCount) {
        int count = 0;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        System.out.println(terminal.getTerminalName() + "(" + terminal.getIpAddress() + ") unsaved events found: " + unsavedEventCount);
        List<Event> unsavedEvents = new ArrayList<>();

        // Rows from this call are written to their own file in the csv folder, named after the
        // terminal id, today's date and the current milliseconds, so repeated calls never
        // overwrite each other.
        String path = Constants.ApplicationDirectoryPath + "csv" + File.separator;
        checkPathExists(path);
        String fileName = path + "csv_" + terminal.getTerminalId() + "_" + dateFormat.format(new Date()) + "_" + System.currentTimeMillis() + ".csv";
        try {
            // Authenticator.setDefault is process-wide, so any HTTP authentication challenge is
            // answered with this terminal's user name and password until another call replaces it.
            Authenticator.setDefault(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(terminal.getUserName(), terminal.getUserPassword().toCharArray());
                }
            });

            File csvFile = new File(fileName);

            URL fileUrlObject = new URL("http", terminal.getIpAddress(), terminal.getHttpPort(), "/protect/eventdb.csv");
            // Also process-wide. It is installed before the download so cookies the terminal sets
            // during authentication are sent back on the same fetch.
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
            // Connect timeout 30 s, read timeout 60 s. A failure throws IOException and skips all
            // parsing.
            FileUtils.copyURLToFile(fileUrlObject, csvFile, 30000, 60000);
            List<CSVRecord> records;
            try (Reader in = new FileReader(fileName);
                 CSVParser parser = new CSVParser(in, CSVFormat.DEFAULT.withHeader(new String[]{"index", "time", "type", "param", "card_number", "user_id", "dummy"}))) {
                records = parser.getRecords();
            }
            Iterator<CSVRecord> iterator = records.iterator();

            // The do-while checks the limit only after a record. With unsavedEventCount 0 the
            // first record is still converted and may be stored. With a limit of 3 and rows of
            // valid, rejected, placeholder and valid, count goes 1, 1, 2, 3, so four rows are read
            // and two events are stored.
            do {
                if (!iterator.hasNext()) {
                    break;
                }
                CSVRecord record = iterator.next();
                Event nEvent = this.csvLineToEvent(record);
                if (nEvent != null) {
                    // Events built with card id 0 are counted but not stored.
                    if (nEvent.getCardId() != 0){
                        unsavedEvents.add(nEvent);
                    }

                    ++count;
                }
            } while (count < unsavedEventCount);
        } catch (IOException ex) {
            // A failed download or read marks the terminal status -1 and makes the method return
            // -1. Nothing is stored, since unsavedEvents is still empty.
            this.terminal.setStatus(-1);
            Log.logToFile_error("Can't download terminal lost events(" + this.terminal.getTerminalName() + ";IP: " + this.terminal.getIpAddress() + ")! Error: " + ex.getMessage());
            ex.printStackTrace();
            count = -1;
        }

        System.out.println("Events downloaded(" + terminal.getTerminalName() + "): " + unsavedEvents.size());
        Log.logToFile_notification("Events downloaded: " + unsavedEvents.size());


        // Only when EventDAO rejects a non-empty batch is the same list written to SQLite instead.
        // If that also fails, the method returns -1, even though the rows were counted.
        if (unsavedEvents.size() > 0 && this.insertEventsToDB(unsavedEvents) == 0) {
            Log.logToFile_error("Can't insert unsaved events into db");
            SQLiteEventDAO sqliteDAO = new SQLiteEventDAO();
            if(sqliteDAO.insertEventIntoDB(unsavedEvents)) {
                return count;
            } else {
                return -1;
            }
        }

        return count;
    }

    private boolean is_fingerprintEventType(Integer eventType) {
        // indexOf compares with equals, so boxed Integers match by value and not by identity.
        return fingerprintEventTypes.indexOf(eventType) >= 0;
    }

    private boolean is_allowedEventType(Integer eventType) {
        return allowedEventTypes.indexOf(eventType) >= 0;
    }

    /**
     * Returns the default on a NumberFormatException. For example, "abc" in the type column logs
     * an error and yields 0.
     */
    private Integer getIntFromRecord(CSVRecord record, String header, Integer defaultValue) {
        try {
            return Integer.parseInt(record.get(header));
        } catch (NumberFormatException ex) {
            Log.logToFile_error("UnsavedEvents parse error to integer! CSV record \"" + header + "\" : " + record.get(header) + "; Error: " + ex.getMessage());
            return defaultValue;
        }
    }

    private Long getTimeAsTimestampFromRecord(CSVRecord record, String header, Long defaultValue) {
        // The time text must match yyyy-MM-dd HH:mm:ss and is read as UTC. The result is epoch
        // milliseconds, independent of the server's own time zone.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar dt = Calendar.getInstance();
        try {
            dt.setTime(df.parse(record.get(header)));
        } catch (ParseException ex) {
            Log.logToFile_error("UnsavedEvents parse error to time! CSV record \"" + header + "\" : " + record.get(header) + "; Error: " + ex.getMessage());
            return defaultValue;
        }
        return dt.getTimeInMillis();
    }
}

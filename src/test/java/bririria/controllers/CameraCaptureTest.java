/*
 * Runs the camera worker of ServerDataObjects against a CameraStandIn that serves snapshots. The
 * tests check the image files and thumbnail an event leaves, which record settings queue an event,
 * a queue add made while the queue is being sorted, a slow camera, and the need for the camera
 * licence. Before each test the tables and the images folder are emptied, and one terminal on a
 * closed port and one camera row pointing at the CameraStandIn are inserted. tearDown hands the
 * worker an empty camera list and stops the camera. Asynchronous results are awaited by polling
 * files, the live-view queue or the alert table.
 */
package bririria.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.output.TeeOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import bririria.DataAccessLayer.CameraDAO;
import bririria.Models.Event;
import bririria.Models.ImageRecordSetting;
import bririria.server.ServerDataObjects;
import bririria.testsupport.TestSupport;
import stubs.CameraStandIn;

/** Event images of a terminal's camera, against the camera stand-in. */
public class CameraCaptureTest {

    /**
     * These are the terminal id and terminal group id shared by the inserted rows, the Event
     * objects and the settings lookups.
     */
    private static final int TID = 5, TG = 2;
    /**
     * The worker writes images into this folder. It is deleted before each test, so existence
     * checks see only this test's files.
     */
    private final File images = new File(TestSupport.APP_DIR, "images");
    private CameraStandIn camera;
    private ServerDataObjects sdo;

    @Before
    public void setUp() throws Exception {
        TestSupport.clear("terminals", "terminals_group", "cameras", "events", "failed_events", "system_alert");
        FileUtils.deleteDirectory(images);
        // The camera requires these credentials, which match stream_user and stream_password in
        // the cameras row.
        camera = new CameraStandIn(0, "admin", "secret");
        int closed;
        // Binding port 0 and closing the socket at once gives a port that nothing listens on, so
        // the terminal itself never answers.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        TestSupport.sql("INSERT INTO terminals_group (id, name, mainEntry) VALUES (" + TG + ", 'Gate', 1)",
                "INSERT INTO terminals (id, name, ip, port, tg_id) VALUES (" + TID + ", 'Door', '127.0.0.1:" + closed + "', " + closed + ", " + TG + ")",
                "INSERT INTO cameras (terminal_id, cam_name, stream_ip, stream_port, stream_link, stream_user, stream_password, save_image, direction)"
                        + " VALUES (" + TID + ", 'cam1', '127.0.0.1', " + camera.getPort() + ", '/snapshot.jpg', 'admin', 'secret', 1, 2)");
    }

    @After
    public void tearDown() {
        if (sdo != null) {
            // An empty camera list stops the camera threads started by loadServerData, so they do
            // not keep probing during the next test.
            sdo.cameraWorker.reinitCameras(new ArrayList<>());
        }
        camera.stop();
    }

    @Test
    public void accessEventLeavesImagesThumbnailAndCameraLossAlert() throws Exception {
        // The first flag enables cameras; camerasRunOnlyWithTheCameraLicence passes 0 there and
        // sees no frames.
        sdo = TestSupport.loadServerData(1, 1, 0);
        ServerDataObjects.startNotificationServer();
        List<ImageRecordSetting> settings = new CameraDAO().getRecordingSettingsFromDB(TID);
        // Two fetched frames show that the camera thread is running before any event is queued.
        await(() -> camera.getFrameCount() >= 2);
        Event granted = new Event(1, TID, TG, 7, 4, 11, 0, 1);
        granted.insertIntoDB(false);
        Event failed = new Event(0, TID, TG, 0, 0, 0, 0, 1);
        failed.insertFailedEvent();
        // Both events use the settings read from the cameras row. The failed one was stored in
        // failed_events instead of events.
        sdo.cameraWorker.addEventToCue(granted, settings);
        sdo.cameraWorker.addEventToCue(failed, settings);

        String id = granted.get_imageIdString();
        // The granted event must leave three files named from its image id (plain, _b and _a). The
        // failed event leaves one named f_0_0_ plus its capture time in seconds. Each file must be
        // a full 640-pixel-wide frame.
        for (String name : Arrays.asList(id, id + "_b", id + "_a", "f_0_0_" + failed.getImageCaptureTimeStamp() / 1000)) {
            File f = new File(images, name + ".jpg");
            await(() -> f.length() > 0);
            assertEquals(640, ImageIO.read(f).getWidth());
        }
        // The thumbnail travels as a live-view message with eventType 6 that mentions the image
        // id, and it is read from LiveViewProcessor's private queue.
        String thumb = await(() -> queued().stream().filter(m -> m.contains("\"eventType\": \"6\"") && m.contains(id)).findFirst().orElse(null));
        // The regex keeps only the base64 text between 'base64,' and the closing quote. The
        // decoded JPEG must be narrower than a full frame.
        byte[] jpeg = Base64.getDecoder().decode(thumb.replaceAll("(?s).*base64,([^\"]*)\".*", "$1"));
        assertTrue(ImageIO.read(new ByteArrayInputStream(jpeg)).getWidth() < 640);

        // the camera thread probes the camera every 100 ms
        long before = sockets();
        Thread.sleep(2000);
        assertTrue("open sockets grow", sockets() - before < 10);

        // Stopping the camera makes the probes fail, which must store a type 17 alert naming the
        // camera and its IP.
        camera.stop();
        assertEquals("Lost connection with camera 'cam1(127.0.0.1)'!", await(() -> {
            try (Statement st = TestSupport.connect().createStatement()) {
                ResultSet rs = st.executeQuery("SELECT message FROM system_alert WHERE type = 17");
                return rs.next() ? rs.getString(1) : null;
            }
        }));
    }

    @Test
    public void onlySettingsThatSaveImagesForTheEventsDirectionQueueIt() throws Exception {
        sdo = TestSupport.loadServerData(1, 0, 0);
        String key = "127.0.0.1:" + camera.getPort();
        // Both settings use the camera's ip:port key, the same form as the loaded camera, and
        // differ only in the flags that their names describe.
        ImageRecordSetting noSave = new ImageRecordSetting(TID, key, "cam1", 0, 1, 2);
        ImageRecordSetting enterOnly = new ImageRecordSetting(TID, key, "cam1", 1, 1, 1);
        await(() -> camera.getFrameCount() >= 2);
        Event leave = new Event(0, TID, TG, 7, 4, 11, 0, 1);
        leave.insertIntoDB(false);
        Event enter = new Event(1, TID, TG, 7, 4, 11, 0, 1);
        enter.insertIntoDB(false);
        // No setting that saves for the leave event's direction is given, so no image file may
        // appear for it.
        sdo.cameraWorker.addEventToCue(leave, Arrays.asList(noSave, enterOnly));
        sdo.cameraWorker.addEventToCue(enter, Arrays.asList(noSave));
        // The enter event is queued twice, and only this call, with enterOnly, should write its _a
        // image.
        sdo.cameraWorker.addEventToCue(enter, Arrays.asList(enterOnly));
        File entered = new File(images, enter.get_imageIdString() + "_a.jpg");
        await(() -> entered.length() > 0);
        // This is checked after the enter image exists, so the leave event, queued earlier, has
        // already been handled.
        assertFalse(new File(images, leave.get_imageIdString() + ".jpg").exists());
    }

    @Test
    public void eventQueuedWhileTheQueueIsSortedWaitsForTheSort() throws Exception {
        sdo = TestSupport.loadServerData(1, 0, 0);
        List<ImageRecordSetting> settings = new CameraDAO().getRecordingSettingsFromDB(TID);
        await(() -> camera.getFrameCount() >= 2);
        Event first = new Event(1, TID, TG, 7, 4, 11, 0, 1);
        Event late = new Event(1, TID, TG, 7, 4, 11, 0, 1);
        AtomicBoolean added = new AtomicBoolean();
        // The getter is overridden to inject a concurrent add at the moment the capture thread
        // reads timestamps. The added flag makes the add happen only once.
        Event second = new Event(1, TID, TG, 7, 4, 11, 0, 1) {
            @Override
            public long getImageCaptureTimeStamp() {
                // the capture thread first reads it while sorting the queue: another thread queues meanwhile
                if (Thread.currentThread().getName().startsWith("Camera-") && !added.getAndSet(true)) {
                    Thread adder = new Thread(() -> sdo.cameraWorker.addEventToCue(late, settings));
                    adder.start();
                    try {
                        // join(300) holds the reading thread briefly, so the add runs while the
                        // sort is still in progress.
                        adder.join(300);
                    } catch (InterruptedException e) {
                    }
                }
                return super.getImageCaptureTimeStamp();
            }
        };
        // All three events are stored first, so each one has an id for its image name.
        for (Event ev : Arrays.asList(first, second, late)) {
            ev.insertIntoDB(false);
        }
        PrintStream err = System.err;
        ByteArrayOutputStream logged = new ByteArrayOutputStream();
        // System.err is teed into a buffer. An exception printed by the camera thread can then be
        // searched for while it still shows on the console.
        System.setErr(new PrintStream(new TeeOutputStream(err, logged), true));
        try {
            sdo.cameraWorker.addEventToCue(first, settings);
            sdo.cameraWorker.addEventToCue(second, settings);
            for (Event ev : Arrays.asList(first, second, late)) {
                File f = new File(images, ev.get_imageIdString() + "_a.jpg");
                await(() -> f.length() > 0);
            }
        } finally {
            // Restored in finally, so later tests print to the normal stream.
            System.setErr(err);
        }
        // Confirms that the concurrent add really took place during the run.
        assertTrue(added.get());
        assertFalse(logged.toString(), logged.toString().contains("ConcurrentModificationException"));
    }

    @Test
    public void afterImageIsSavedWhenTheCameraAnswersSlowly() throws Exception {
        // a camera that answers each snapshot after 1.5 s, so the after-image is still downloading at the match
        AtomicInteger requests = new AtomicInteger();
        // A loopback HTTP server with a cached pool answers several slow requests in parallel
        // instead of one after another.
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.setExecutor(Executors.newCachedThreadPool());
        slow.createContext("/", ex -> {
            requests.incrementAndGet();
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
            }
            // The body is plain text, not a JPEG. Only its arrival matters, since the after-image
            // file just has to be non-empty.
            byte[] snapshot = "snapshot".getBytes();
            ex.sendResponseHeaders(200, snapshot.length);
            ex.getResponseBody().write(snapshot);
            ex.close();
        });
        slow.start();
        try {
            // Points the existing camera row at the slow server before loadServerData reads it.
            TestSupport.sql("UPDATE cameras SET stream_port = " + slow.getAddress().getPort());
            sdo = TestSupport.loadServerData(1, 0, 0);
            // Two requests show that capture is running before the event is queued.
            await(() -> requests.get() >= 2);
            Event granted = new Event(1, TID, TG, 7, 4, 11, 0, 1);
            granted.insertIntoDB(false);
            sdo.cameraWorker.addEventToCue(granted, new CameraDAO().getRecordingSettingsFromDB(TID));
            File after = new File(images, granted.get_imageIdString() + "_a.jpg");
            await(() -> after.length() > 0);
        } finally {
            slow.stop(0);
        }
    }

    @Test
    public void camerasRunOnlyWithTheCameraLicence() throws Exception {
        sdo = TestSupport.loadServerData(0, 1, 0);
        // 2.5 s covers many 100 ms probes, so zero frames means no camera thread fetched anything.
        Thread.sleep(2500);
        assertEquals(0, camera.getFrameCount());
    }

    private static long sockets() throws Exception {
        // Each entry under /proc/self/fd is a link, and those reading socket: are the process's
        // open sockets. An entry that vanishes while being listed counts as a non-socket.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString().startsWith("socket:");
                } catch (java.io.IOException e) {
                    return false;
                }
            }).count();
        }
    }

    @SuppressWarnings("unchecked")
    private static List<String> queued() throws Exception {
        Field f = LiveViewProcessor.class.getDeclaredField("toSendMSGs");
        f.setAccessible(true);
        // The list is copied so callers can stream it while the worker keeps appending. A
        // ConcurrentModificationException during the copy is absorbed by await.
        return new ArrayList<>((List<String>) f.get(ServerDataObjects.liveEvents));
    }

    /** Polls for up to 8 s until the call gives true or a non-null value (the queue is read unlocked). */
    private static <T> T await(Callable<T> check) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (true) {
            T v = null;
            try {
                // A ConcurrentModificationException counts as not ready, and polling goes on.
                // After 8 s the assert fails the test.
                v = check.call();
            } catch (java.util.ConcurrentModificationException e) {
            }
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }
}

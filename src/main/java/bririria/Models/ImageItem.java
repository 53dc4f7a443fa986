/*
 * Holds one camera snapshot from request to disk or thumbnail. The creating thread fixes the URL,
 * credentials and creation time. run(), on its own thread, fetches the body into image and then
 * clears imageDownloading. Other threads read those two volatile fields: saveImageToFile polls the
 * flag before writing id.jpg, and getThumbBase64 scales whatever bytes are present.
 */
package bririria.Models;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.auth.BasicScheme;

import svt.PassPro.helpers.Log;
import svt.PassPro.helpers.SettingsFile;

import bririria.controllers.LiveViewProcessor;

/**
 * One snapshot of a camera, stamped when it is created and downloaded with Basic auth by run().
 */
public class ImageItem implements Runnable {

    private static final int THUMB_WIDTH = 160;

    private final String url, user, password, cameraName;
    private final long timestamp;
    /**
     * Starts true, so saveImageToFile waits even when run() has not started yet; volatile so the
     * download thread's write is seen by the waiting thread.
     */
    private volatile boolean imageDownloading = true;
    /**
     * Stays null after any download error, which makes saving log and return and makes the
     * thumbnail fall back.
     */
    private volatile byte[] image = null;

    public ImageItem(String url, String user, String password, String cameraName) {
        this.url = url;
        this.user = user;
        this.password = password;
        this.cameraName = cameraName;
        // The time of creation, not of download, is what getTimeDifferenceTo measures from.
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Downloads the snapshot; on an error no image is kept.
     */
    @Override
    public void run() {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod("GET");
            // Builds the value "Basic " plus base64 of user:password in UTF-8; false asks for a
            // server header, not a proxy one.
            con.addRequestProperty("Authorization", BasicScheme.authenticate(
                    new UsernamePasswordCredentials(user, password), "UTF-8", false).getValue());
            try (InputStream in = con.getInputStream()) {
                // getInputStream throws IOException on an HTTP error status, so a 401 or 404 lands
                // in the catch and keeps image null.
                image = in.readAllBytes();
            }
            con.disconnect();
        } catch (IOException ex) {
            Log.logToFile_error("Cam(" + cameraName + "): image download error: " + ex.getMessage());
        } finally {
            // Cleared on every outcome; without this a failed download would hold saveImageToFile
            // for its full 10 s.
            imageDownloading = false;
        }
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getTimeDifferenceTo(long time) {
        // Distance in milliseconds in either direction: timestamp 1000 and time 1300 give 300, as
        // do 1300 and 1000.
        return Math.abs(timestamp - time);
    }

    /**
     * Writes the downloaded JPEG as id.jpg into the image directory, after waiting for a download
     * still under way (100 ms steps, at most 10 s).
     */
    public void saveImageToFile(String id) {
        long start = System.currentTimeMillis();
        // An interrupt only cuts the current sleep short; polling goes on until the flag clears or
        // 10000 ms pass.
        while (imageDownloading && System.currentTimeMillis() - start < 10000) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
        if (image == null) {
            Log.logToFile_error("Cam(" + cameraName + "): no image to save as " + id);
            return;
        }
        try {
            File directory = new File(SettingsFile.getImageDirectory());
            // The result is ignored; a directory that can't be made shows up as an IOException
            // from the write.
            directory.mkdirs();
            // Files.write truncates an existing file, so saving the same id twice keeps only the
            // last bytes.
            Files.write(new File(directory, id + ".jpg").toPath(), image);
        } catch (IOException ex) {
            Log.logToFile_error("Cam(" + cameraName + "): can't save image " + id + ": " + ex.getMessage());
        }
    }

    public boolean isImageDownloading() {
        return imageDownloading;
    }

    /**
     * @return base64 of a JPEG THUMB_WIDTH pixels wide, the no-image picture when there is no image
     */
    public String getThumbBase64() {
        try {
            // ImageIO.read gives null when no reader knows the bytes, so a non-image body also
            // falls back.
            BufferedImage src = image == null ? null : ImageIO.read(new ByteArrayInputStream(image));
            if (src != null) {
                // Keeps the aspect ratio with integer division: 640x480 gives 480*160/640 = 120;
                // 2000x10 gives 0, lifted to 1.
                int height = Math.max(1, src.getHeight() * THUMB_WIDTH / src.getWidth());
                // RGB without alpha, which the JPEG writer accepts.
                BufferedImage thumb = new BufferedImage(THUMB_WIDTH, height, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = thumb.createGraphics();
                g.drawImage(src, 0, 0, THUMB_WIDTH, height, null);
                g.dispose();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(thumb, "jpg", out);
                return Base64.getEncoder().encodeToString(out.toByteArray());
            }
        } catch (IOException ex) {
            Log.logToFile_error("Cam(" + cameraName + "): thumbnail error: " + ex.getMessage());
        }
        // Drops everything up to and including the first comma; with no comma indexOf is -1 and
        // the whole string is returned.
        return LiveViewProcessor.noImageBase64.substring(LiveViewProcessor.noImageBase64.indexOf(',') + 1);
    }
}

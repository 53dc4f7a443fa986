package bririria.Models;

public class ImageItem implements Runnable {

    public ImageItem(String url, String user, String password, String cameraName) {
        throw new UnsupportedOperationException("not yet implemented");
    }

    @Override
    public void run() {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public long getTimestamp() {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public long getTimeDifferenceTo(long time) {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public void saveImageToFile(String id) {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public boolean isImageDownloading() {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public String getThumbBase64() {
        throw new UnsupportedOperationException("not yet implemented");
    }
}

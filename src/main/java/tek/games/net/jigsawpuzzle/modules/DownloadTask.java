/*
 * Takes a batch of download requests, handles them in order in doInBackground, and gathers the
 * files and per-request errors into one ExportResult. Each remote image is streamed to a sibling
 * file ending in .part and then renamed, so the final name appears only once its content is
 * complete. Counts pass through publishProgress to onProgressUpdate. The result reaches finish
 * from either onPostExecute or onCancelled, which tells whichever listener the chosen constructor
 * set. A failed request is recorded and the loop moves on, while cancellation or interruption
 * stops it.
 */
package tek.games.net.jigsawpuzzle.modules;

import android.os.AsyncTask;

import com.bumptech.glide.RequestManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Downloads images to files on a worker thread. A request whose folder and file name are empty
 * names a file already on the device and counts as fetched. The progress listener hears of each
 * image on the worker thread and of the end on the main thread; the export listener hears of
 * both on the main thread.
 */
public class DownloadTask extends AsyncTask<DownloadTask.DownloadRequest, DownloadTask.ExportProgress, DownloadTask.ExportResult> {

    /**
     * source is a URL, or a local path when folder and fileName are both empty.
     */
    public static class DownloadRequest {
        final String source;
        final String folder;
        final String fileName;

        public DownloadRequest(String source, String folder, String fileName) {
            this.source = source;
            this.folder = folder;
            this.fileName = fileName;
        }
    }

    public static class ExportProgress {
        public final int count;
        public final int total;

        ExportProgress(int count, int total) {
            this.count = count;
            this.total = total;
        }
    }

    public static class ExportResult {
        /**
         * Files in request order, without the failed requests; its size is the running count
         * reported as progress.
         */
        public final List<File> files = new ArrayList<>();
        /**
         * Failed requests, each with the exception it threw; a request stopped by cancellation is
         * in neither collection.
         */
        public final Map<DownloadRequest, Exception> errors = new HashMap<>();
        /**
         * Set by onCancelled before the listeners hear of the result.
         */
        public boolean cancelled;
    }

    public interface ExportListener {
        void onExportProgress(ExportProgress progress);
        void onExportResult(ExportResult result);
    }

    public interface ProgressListener {
        /**
         * onPieceDownloaded gets the server's content type, or image/jpeg when nothing was
         * fetched; the alternate path passed is always empty.
         */
        void onTaskFinished(boolean cancelled, int downloadedCount);
        void onPieceDownloaded(String mimeType, String imagePath, String alternateImagePath, int count, int total);
    }

    /**
     * Applied to both the connect and the read timeout of every fetch.
     */
    private final int timeoutMs;
    private final int delayMs;
    private final boolean overwrite;
    private ExportListener exportListener;
    private ProgressListener progressListener;

    /**
     * The Glide request manager is taken for the callers' form; images are fetched with
     * URLConnection, so that each lands in its own file.
     */
    public DownloadTask(RequestManager glide, int timeoutSeconds, int delayMs, boolean overwrite, ExportListener listener) {
        // Converts seconds to milliseconds, so 15 becomes 15000.
        this.timeoutMs = timeoutSeconds * 1000;
        this.delayMs = delayMs;
        this.overwrite = overwrite;
        this.exportListener = listener;
    }

    public DownloadTask(RequestManager glide, int timeoutSeconds, int delayMs, boolean overwrite, ProgressListener listener) {
        // The cast selects the ExportListener overload for null. Only the progress listener is
        // then set, so each task reports to exactly one kind of listener.
        this(glide, timeoutSeconds, delayMs, overwrite, (ExportListener) null);
        this.progressListener = listener;
    }

    @Override
    protected ExportResult doInBackground(DownloadRequest... requests) {
        ExportResult result = new ExportResult();
        for (DownloadRequest request : requests) {
            // Checked between requests; fetch also checks inside its read loop.
            if (isCancelled())
                break;
            try {
                // The type used when no fetch happens, that is, for a local file or for an
                // existing file kept because overwrite is off.
                String mimeType = "image/jpeg";
                File file;
                // A null folder or fileName throws here and is recorded as that request's error.
                if (request.folder.length() == 0 && request.fileName.length() == 0) {
                    file = new File(request.source);
                } else {
                    file = new File(request.folder, request.fileName);
                    if (overwrite || !file.exists())
                        mimeType = fetch(request.source, file);
                }
                result.files.add(file);
                // The count is the number of files gathered so far, so after failures it may never
                // reach total.
                publishProgress(new ExportProgress(result.files.size(), requests.length));
                if (progressListener != null)
                    progressListener.onPieceDownloaded(mimeType, file.getAbsolutePath(), "", result.files.size(), requests.length);
                // The pause follows only a successful request; a failed one goes straight to the
                // next.
                if (delayMs > 0)
                    Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                // An interrupted sleep or a cancel seen in fetch ends the whole batch, not just
                // this request.
                break;
            } catch (Exception e) {
                result.errors.put(request, e);
            }
        }
        return result;
    }

    /** Writes the URL's content to the file through a temporary file; returns its type. */
    private String fetch(String url, File file) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeoutMs);
        connection.setReadTimeout(timeoutMs);
        try {
            // Status 400 and above counts as a failure; getResponseCode also sends the request.
            if (connection.getResponseCode() >= 400)
                throw new Exception("HTTP " + connection.getResponseCode() + " for " + url);
            // Creates the target folder if needed; mkdirs' result isn't checked, so a missing
            // folder shows up as an open failure below.
            file.getParentFile().mkdirs();
            // Writing to .part first means a failed download never leaves a truncated file under
            // the final name, which a later run with overwrite off would treat as done.
            File partial = new File(file.getPath() + ".part");
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    // Cancellation is noticed between buffers, and the exception travels to
                    // doInBackground, which stops the batch.
                    if (isCancelled())
                        throw new InterruptedException();
                    out.write(buffer, 0, read);
                }
            }
            // renameTo reports failure only by returning false, so that result is turned into an
            // exception.
            if (!partial.renameTo(file))
                throw new Exception("Cannot write " + file);
            // May be null when the server sends no Content-Type.
            return connection.getContentType();
        } finally {
            // Runs on every path, including the early error status.
            connection.disconnect();
        }
    }

    @Override
    protected void onProgressUpdate(ExportProgress... progress) {
        if (exportListener != null)
            exportListener.onExportProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(ExportResult result) {
        finish(result);
    }

    @Override
    protected void onCancelled(ExportResult result) {
        // A null result is replaced by an empty one, so the listeners still hear of the cancel.
        if (result == null)
            result = new ExportResult();
        result.cancelled = true;
        finish(result);
    }

    private void finish(ExportResult result) {
        // Both listeners are called on the main thread, because AsyncTask runs onPostExecute and
        // onCancelled there.
        if (exportListener != null)
            exportListener.onExportResult(result);
        if (progressListener != null)
            progressListener.onTaskFinished(result.cancelled, result.files.size());
    }
}

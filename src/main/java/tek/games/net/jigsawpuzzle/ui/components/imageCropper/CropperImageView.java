/*
 * Loads a photo from a content URI at about the panel's resolution and keeps a rotation, two
 * mirror flags and a zoom factor as view state. onDraw shows the photo turned, mirrored, fitted
 * and centred, with a frame of the puzzle's proportions on top. saveCroppedImage cuts that same
 * frame from the same transform, so the file matches what the frame shows. setPanelSize must come
 * before setImageUri, and after release nothing is drawn or saved.
 */
package tek.games.net.jigsawpuzzle.ui.components.imageCropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import java.io.FileOutputStream;
import java.io.InputStream;

import app.util.Utility;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.Callback;

/**
 * Shows the player's photo, turned, mirrored and zoomed as asked, with a frame of the puzzle's
 * shape in its middle; what lies in the frame becomes the puzzle's picture.
 */
public class CropperImageView extends View {

    private final Paint framePaint = new Paint();
    private final Paint shadePaint = new Paint();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Bitmap source;
    private int panelWidth;
    private int panelHeight;
    private int rotation;
    private boolean flipHorizontal;
    private boolean flipVertical;
    /**
     * Ranges from 1 to 4. The frame shrinks by this factor, so zooming in crops less of the photo.
     */
    private float zoom = 1f;

    public CropperImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(4);
        framePaint.setColor(Color.rgb(241, 196, 15));
        shadePaint.setColor(Color.argb(140, 0, 0, 0));
    }

    /**
     * setImageUri treats zero sizes as 1, which lets the photo shrink to a pixel or two if this
     * was never called.
     */
    public void setPanelSize(int width, int height) {
        panelWidth = width;
        panelHeight = height;
    }

    /** Loads the photo, sampled down to the panel's size. */
    public void setImageUri(Uri uri) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Doubles the sample size while the next halving still covers the panel in both
            // directions. Example: a 4000x3000 photo for a 1000x750 panel passes at 2 and at 4,
            // fails at 8, and is decoded at 4 to 1000x750.
            while (bounds.outWidth / (options.inSampleSize * 2) >= Math.max(panelWidth, 1)
                    && bounds.outHeight / (options.inSampleSize * 2) >= Math.max(panelHeight, 1))
                options.inSampleSize *= 2;
            try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                source = BitmapFactory.decodeStream(in, null, options);
            }
        } catch (Exception e) {
            // An exception before the assignment leaves source as it was, and the view redraws
            // either way.
            Utility.getExceptionMessage(e);
        }
        invalidate();
    }

    /**
     * Ends every rotate and flip call: it redraws, then reports true at once on the calling
     * thread. The callback may be null.
     */
    private void changed(Callback callback) {
        invalidate();
        if (callback != null)
            callback.onResult(true);
    }

    public void rotateClockwise(Callback callback) {
        rotation = (rotation + 90) % 360;
        changed(callback);
    }

    public void rotateCounterClockwise(Callback callback) {
        // Adding 270 keeps the value non-negative, so 0 becomes 270, not -90.
        rotation = (rotation + 270) % 360;
        changed(callback);
    }

    /** Mirrors left-right as the picture is seen: after a quarter turn that is the photo's other axis. */
    public void flipHorizontal(Callback callback) {
        // In transformed the mirrors apply before the turn. At 90 or 270 degrees the screen's
        // left-right axis is therefore the photo's vertical one, so the other flag is toggled.
        if (rotation % 180 == 0)
            flipHorizontal = !flipHorizontal;
        else
            flipVertical = !flipVertical;
        changed(callback);
    }

    /** Flips top-bottom as the picture is seen. */
    public void flipVertical(Callback callback) {
        if (rotation % 180 == 0)
            flipVertical = !flipVertical;
        else
            flipHorizontal = !flipHorizontal;
        changed(callback);
    }

    public void zoomIn() {
        zoom = Math.min(4f, zoom * 1.25f);
        invalidate();
    }

    public void zoomOut() {
        zoom = Math.max(1f, zoom / 1.25f);
        invalidate();
    }

    /** The photo as shown: turned and mirrored. */
    private Bitmap transformed() {
        // Scale comes before rotate, so the mirrors act on the photo's own axes and the turn
        // follows. The flip methods rely on this order.
        Matrix matrix = new Matrix();
        matrix.postScale(flipHorizontal ? -1 : 1, flipVertical ? -1 : 1);
        matrix.postRotate(rotation);
        // Builds a new bitmap on every call, including each onDraw.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /** The frame in the middle of a width x height picture: the puzzle's shape, smaller when zoomed. */
    private Rect frame(int width, int height) {
        float aspect = getResources().getDimension(R.dimen.puzzle_mask_aspect_ratio);
        // aspect is height over width, and the frame is the widest one whose height still fits.
        // Example: a 1000x750 picture with aspect 0.75 gives a 1000x750 frame. At zoom 2 it
        // becomes 500x375 at left 250, top 187.
        int frameWidth = Math.min(width, Math.round(height / aspect));
        int frameHeight = Math.round(frameWidth * aspect);
        frameWidth = Math.round(frameWidth / zoom);
        frameHeight = Math.round(frameHeight / zoom);
        int left = (width - frameWidth) / 2;
        int top = (height - frameHeight) / 2;
        return new Rect(left, top, left + frameWidth, top + frameHeight);
    }

    /** The part of the photo in the frame. */
    private Bitmap getCroppedBitmap() {
        // Frame coordinates are in transformed-bitmap pixels, the same ones onDraw scales to the
        // screen, so the crop matches the drawn frame.
        Bitmap shown = transformed();
        Rect frame = frame(shown.getWidth(), shown.getHeight());
        return Bitmap.createBitmap(shown, frame.left, frame.top, frame.width(), frame.height());
    }

    /**
     * Saves the framed part as a JPEG whose long side is at most maxSize and at least minSize
     * pixels wide, on a worker thread; the callback hears whether it worked, on the main thread.
     */
    public void saveCroppedImage(final String path, final int maxSize, final int minSize, final Callback callback) {
        // With no photo, the callback hears false at once on the calling thread, not through the
        // handler.
        if (source == null) {
            callback.onResult(false);
            return;
        }
        // Cut on the calling thread while the view state is read; the worker thread only scales
        // and writes the result.
        final Bitmap cropped = getCroppedBitmap();
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean saved = false;
                try {
                    // This step never enlarges: a 1000x750 crop with maxSize 800 gets a scale of
                    // 0.8 and becomes 800x600.
                    float scale = Math.min(maxSize / (float) Math.max(cropped.getWidth(), cropped.getHeight()), 1f);
                    scale = Math.max(scale, minSize / (float) cropped.getWidth());
                    Bitmap sized = Bitmap.createScaledBitmap(cropped, Math.round(cropped.getWidth() * scale),
                            Math.round(cropped.getHeight() * scale), true);
                    new java.io.File(path).getParentFile().mkdirs();
                    try (FileOutputStream out = new FileOutputStream(path)) {
                        saved = sized.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    }
                } catch (Exception e) {
                    Utility.getExceptionMessage(e);
                }
                final boolean result = saved;
                // The callback always runs on the main thread, whether the save worked or threw.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (source == null)
            return;
        Bitmap shown = transformed();
        // The smaller ratio fits the whole picture in the view. A 1000x750 picture in a 500x500
        // view gets 0.5, is drawn at 500x375 and is moved down 62.5 to centre it.
        float scale = Math.min(getWidth() / (float) shown.getWidth(), getHeight() / (float) shown.getHeight());
        RectF picture = new RectF(0, 0, shown.getWidth() * scale, shown.getHeight() * scale);
        picture.offset((getWidth() - picture.width()) / 2, (getHeight() - picture.height()) / 2);
        canvas.drawBitmap(shown, null, picture, null);
        Rect frame = frame(shown.getWidth(), shown.getHeight());
        RectF shownFrame = new RectF(picture.left + frame.left * scale, picture.top + frame.top * scale,
                picture.left + frame.right * scale, picture.top + frame.bottom * scale);
        canvas.drawRect(picture.left, picture.top, picture.right, shownFrame.top, shadePaint);
        canvas.drawRect(picture.left, shownFrame.bottom, picture.right, picture.bottom, shadePaint);
        canvas.drawRect(shownFrame, framePaint);
    }

    public void release() {
        if (source != null)
            source.recycle();
        source = null;
    }
}

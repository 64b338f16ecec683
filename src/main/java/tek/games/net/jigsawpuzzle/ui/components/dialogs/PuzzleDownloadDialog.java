/*
 * Downloads the image of every sub-item of a shop item through a DownloadTask and shows the
 * progress as a bar, a count text and a preview of the latest image. showDownload stores the item,
 * shows zero progress and starts the download 750 ms later through the shared Handler.
 * startDownload builds one request per sub-item, and its listener posts each per-piece update back
 * through that Handler. When the task finishes with fewer images than sub-items, the progress
 * panel cross-fades to an error panel with a retry button; otherwise the dialog shows a done state
 * and reports onDownloaded. Every close path clears the preview from Glide and reports
 * onCancelled.
 */
package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.wang.avi.AVLoadingIndicatorView;

import puzzle.list.ShopItem;
import app.util.Utility;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.modules.DownloadTask;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

public class PuzzleDownloadDialog extends AnimatedDialog {

    private AVLoadingIndicatorView loadingIndicator;
    LinearLayout progressPanel;
    LinearLayout errorPanel;
    LabelView titleLabel;
    LabelView errorLabel;
    private ImageView previewImage;
    private ProgressBar progressBar;
    private LabelView progressTextLabel;
    CompositeButton doneButton;
    CompositeButton cancelButton;
    CompositeButton retryButton;
    /**
     * Set by showDownload and read when the delayed startDownload runs and when retryDownload
     * restarts it.
     */
    ShopItem item;
    /**
     * The task for the current attempt; startDownload cancels an unfinished earlier task before
     * replacing it.
     */
    private DownloadTask downloadTask;
    /**
     * A Handler made without a looper argument uses the looper of the thread that creates the
     * dialog; the delayed start and each progress update run through it.
     */
    final Handler handler = new Handler();
    DownloadCallback callback;
    
    public interface DownloadCallback {
        void onDownloaded(ShopItem item);
        void onCancelled();
    }

    public PuzzleDownloadDialog(Context context, final DownloadCallback callback) {
        super(context, R.layout.dialog_puzzle_download, 250, true, true);

        this.callback = callback;

        initViews();
    }

    private void initViews() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();

        lp.gravity = Gravity.CENTER;
        lp.width = (int) getContext().getResources().getDimension(R.dimen.default_dialog_width_dp);

        getWindow().setAttributes(lp);

        loadingIndicator = findViewById(R.id.puzzlePreviewLoading);
        progressPanel = findViewById(R.id.pnlDownloadProgressPanel);
        errorPanel = findViewById(R.id.pnlDownloadErrorPanel);
        titleLabel = findViewById(R.id.lblDownloadTitle);
        errorLabel = findViewById(R.id.lblDownloadError);
        previewImage = findViewById(R.id.imgPuzzlePreview);
        progressBar = findViewById(R.id.pbDownloadProgressBar);
        progressTextLabel = findViewById(R.id.lblDownloadProgressText);
        doneButton = findViewById(R.id.btnDownloadEnded);
        cancelButton = findViewById(R.id.btnCancelDownload);
        retryButton = findViewById(R.id.btnRetryDownload);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelDownload();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelDownload();
            }
        });

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                retryDownload();
            }
        });
    }

    /**
     * Calls where current is greater than total are ignored. The secondary bar runs one step ahead
     * of the main bar until the last piece: 2 of 5 gives progress 2 and secondary 3, while 5 of 5
     * gives 5 and 5. The XX and YY placeholders in the string resource are filled with the two
     * counts.
     */
    final void updateProgress(String uri, int current, int total) {

        if (current <= total) {

            int secondaryProgress = (current == total) ? current : (current+1);

            progressBar.setMax(total);
            progressBar.setProgress(current);
            progressBar.setSecondaryProgress(secondaryProgress);

            String text = getContext().getResources().getString(R.string.downloading_x_of_y)
                    .replace("XX", String.valueOf(current))
                    .replace("YY", String.valueOf(total));

            progressTextLabel.setText(text);

            // An empty uri, as in the zero-progress call from showDownload, updates only the bar
            // and the text; a real path also hides the indicator and shows that image as the
            // preview.
            if (uri.length() > 0) {

                //stop loading indicator
                if (loadingIndicator.getVisibility() == View.VISIBLE) loadingIndicator.hide();
                
                loadPreview(uri);
                postEvent(0, "puzzle_item_downloaded");
            }
        }
    }

    private void loadPreview(String uri) {
        DrawableTypeRequest<String> builder = Glide
                .with(getContext())
                .load(uri);
        
        builder.priority(Priority.HIGH);
        // The preview is not written to Glide's disk cache.
        builder.diskCacheStrategy(DiskCacheStrategy.NONE);
        builder.dontAnimate();
        builder.into(previewImage);
    }

    private void startDownload() {

        // The listener below captures this count and treats any finish with fewer downloaded
        // images as a failure.
        int subItemCount = item.getSubItems().size();

        if (downloadTask != null && !downloadTask.isCancelled())
            downloadTask.cancel(true);

        downloadTask = new DownloadTask(Glide.with(getContext()), 20, 500, true, new DownloadTask.ProgressListener() {

            @Override
            public void onTaskFinished(boolean cancelled, int downloaded) {

                if (downloaded < subItemCount)
                    onDownloadFailed();
                else {
                    progressPanel.setVisibility(View.INVISIBLE);
                    cancelButton.setVisibility(View.GONE);
                    doneButton.setVisibility(View.VISIBLE);

                    titleLabel.setText(R.string.downloading_complete);

                    if (callback != null) callback.onDownloaded(item);
                }
            }

            public void onPieceDownloaded(String mimeType, String imagePath,
                                          String alternateImagePath,
                                          final int count, final int total) {

                // Posted so that updateProgress runs on the handler's thread, whatever thread
                // delivers this callback.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateProgress(imagePath, count, total);
                    }
                });
            }

            public void onDownloadFailed() {
                // Fades the progress panel out and the error panel in, then swaps the cancel
                // button for retry.
                crossFade(progressPanel, errorPanel, true);
                
                cancelButton.setVisibility(View.GONE);
                retryButton.setVisibility(View.VISIBLE);
            }
        });

        String path = Utility.getDownloadFolder(getContext());

        DownloadTask.DownloadRequest[] requests = new DownloadTask.DownloadRequest[subItemCount];

        for (int i = 0; i < subItemCount; i++) {
            ShopItem subItem = item.getSubItems().get(i);

            // A sub-item already stored locally becomes a request holding its local image path
            // with an empty folder and file name; any other sub-item is requested from its URL
            // into the download folder as its uuid plus ".jpg". Requests keep the order of the
            // sub-items.
            if (!subItem.hasLocalImage(getContext()))
                requests[i] = new DownloadTask.DownloadRequest(subItem.getImageUrl(), path, subItem.getUuid() + ".jpg");
            else
                requests[i] = new DownloadTask.DownloadRequest(subItem.getLocalImage(getContext(), false), "", "");
        }

        downloadTask.execute(requests);
    }

    final void crossFade(final View fromView, final View toView, final boolean animate) {

        // Does nothing unless fromView is showing and toView is not, so repeating a transition
        // that has already finished has no effect.
        if (fromView.getVisibility() != View.VISIBLE || toView.getVisibility() == View.VISIBLE)
            return;

        if (animate) {
            AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
            fadeOut.setDuration(400);
            fromView.startAnimation(fadeOut);
            // The 400 ms fade-out ends by setting fromView to GONE, and then toView is made
            // visible and fades in over another 400 ms.
            fadeOut.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    fromView.setVisibility(View.GONE);

                    if (toView.getVisibility() != View.VISIBLE) {

                        if (animate) {
                            AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                            fadeIn.setDuration(400);
                            toView.startAnimation(fadeIn);
                            toView.setVisibility(View.VISIBLE);
                        } else
                            toView.setVisibility(View.VISIBLE);
                    }
                }
            });

        } else {
            // Without animation both visibilities change at once.
            fromView.setVisibility(View.GONE);
            toView.setVisibility(View.VISIBLE);
        }
    }
    
    private void cancelDownload() {
        // A download that showDownload has not started yet is dropped too.
        handler.removeCallbacksAndMessages(null);
        // Cancelled without interruption, unlike the replacement in startDownload; cancel then
        // closes the dialog and reports onCancelled.
        if (downloadTask != null && !downloadTask.isCancelled())
            downloadTask.cancel(false);
        
        cancel();
    }
    
    /**
     * Restarts with resetViews false, so showDownload keeps the button and panel state set here
     * and by the cross-fade.
     */
    private void retryDownload() {
        
        doneButton.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        
        titleLabel.setText(R.string.downloading_dot_dot_dot);

        crossFade(errorPanel, progressPanel, true);

        showDownload(item, false);
    }

    public void showDownload(final ShopItem item, boolean resetViews) {

        // Back presses and touches outside the dialog do not close it, so the dialog closes
        // through its buttons.
        setCancelable(false);

        //show loading indicator
        loadingIndicator.show();
        
        if (resetViews) {
            progressPanel.setVisibility(View.VISIBLE);

            errorPanel.setVisibility(View.GONE);

            cancelButton.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.GONE);
            doneButton.setVisibility(View.GONE);

            titleLabel.setText(R.string.downloading_dot_dot_dot);
        }
        
        // Stored before the delayed start, which reads this field rather than the argument.
        this.item = item;

        updateProgress("", 0, item.getSubItems().size());

        // The download begins 750 ms after the zero-progress state is shown.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startDownload();
            }
        }, 750);
    }

    @Override
    public void cancel() {
        // Calls the superclass dismiss directly, so onCancelled fires here once and not a second
        // time through the overridden dismiss.
        super.dismiss();

        if (previewImage != null)
            Glide.clear(previewImage);
        
        if (callback != null)
            callback.onCancelled();
        
        // Empties Glide's memory cache each time the dialog closes this way.
        Glide.get(getContext()).clearMemory();
    }

    @Override
    public void dismiss() {
        super.dismiss();

        // Does the same cleanup and callback as cancel for closes that go through dismiss.
        if (previewImage != null)
            Glide.clear(previewImage);

        if (callback != null)
            callback.onCancelled();

        Glide.get(getContext()).clearMemory();
    }
}

/*
 * Shows a shop item's thumbnail in a fixed-size centred dialog, switching between a shimmering
 * loading panel, an error panel and the loaded image. showItem runs showLoading and then
 * loadImage, and the Glide listener in loadImage hides the loading panel and either puts the
 * bitmap on screen or shows the error panel. While the error panel is showing, tapping the preview
 * panel runs the same pair again. Closing by either cancel or dismiss notifies the
 * OnDismissListener.
 */
package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import puzzle.list.ShopItem;
import app.util.Utility;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

public class ImageViewerDialog extends AnimatedDialog {

    private ImageView previewImage;
    private CompositeButton closeButton;
    private LinearLayout errorHolder;
    private LinearLayout loadingHolder;
    private RelativeLayout previewPanel;
    private LabelView pleaseWaitLabel;
    private LabelView downloadProgressLabel;

    /**
     * May be null, and both close paths check it before calling it.
     */
    private OnDismissListener dismissListener;
    
    

    public interface OnDismissListener {
        void onDismiss();
    }


    public ImageViewerDialog(Context context, OnDismissListener dismissListener) {
        super(context, R.layout.dialog_image_viewer, 250, true, true);

        this.dismissListener = dismissListener;

        initViews();
    }

    /**
     * Runs from the constructor, so every view field is set before showItem can be called.
     */
    private void initViews() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();

        lp.gravity = Gravity.CENTER;
        // Width and height come from dimension resources and are truncated to whole pixels.
        lp.width = (int) getContext().getResources().getDimension(R.dimen.image_viewer_dialog_width_dp);
        lp.height = (int) getContext().getResources().getDimension(R.dimen.image_viewer_dialog_height_dp);

        getWindow().setAttributes(lp);

        previewImage = findViewById(R.id.imgPuzzlePreview);
        closeButton = findViewById(R.id.btnClose);
        errorHolder = findViewById(R.id.thumbnailErrorHolder);
        loadingHolder = findViewById(R.id.thumbnailLoadingHolder);
        previewPanel = findViewById(R.id.pnlThumbnailHolder);
        pleaseWaitLabel = findViewById(R.id.txtPleaseWait);
        downloadProgressLabel = findViewById(R.id.txtDownloadInProgress);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageViewerDialog.this.dismiss();
            }
        });
    }

    private void showLoading() {
        // Cancels any request Glide still holds for this view, so an earlier load no longer
        // updates it before the new one starts.
        Glide.clear(previewImage);
        
        previewImage.setImageBitmap(null);
        errorHolder.setVisibility(View.INVISIBLE);
        loadingHolder.setVisibility(View.VISIBLE);

        pleaseWaitLabel.startShimmer(20, 1000, 1500,
                ContextCompat.getColor(getContext(), R.color.colorShimmer));
        downloadProgressLabel.startShimmer(20, 1000, 1500,
                ContextCompat.getColor(getContext(), R.color.colorShimmer));
    }

    private void loadImage(ShopItem item) {
        // An exception while building or starting the request is caught below and leaves the
        // dialog in the same state as the listener's failure path.
        try {

            BitmapTypeRequest<String> builder = Glide
                    .with(getContext())
                    .load(item.getThumbnail(getContext(), true))
                    .asBitmap();
            
            builder.priority(Priority.HIGH);

            builder.listener(new RequestListener<String, Bitmap>() {

                @Override
                public boolean onException(Exception e,
                                         String model,
                                         Target<Bitmap> target,
                                         boolean isFirstResource) {

                    loadingHolder.setVisibility(View.INVISIBLE);
                    errorHolder.setVisibility(View.VISIBLE);

                    pleaseWaitLabel.stopShimmer();
                    downloadProgressLabel.stopShimmer();

                    // Returning true tells Glide the failure is handled, so it does not apply its
                    // own error handling to the target.
                    return true;
                }

                @Override
                public boolean onResourceReady(Bitmap resource,
                                             String model,
                                             Target<Bitmap> target,
                                             boolean isFromMemoryCache,
                                             boolean isFirstResource) {

                    loadingHolder.setVisibility(View.INVISIBLE);
                    errorHolder.setVisibility(View.INVISIBLE);

                    pleaseWaitLabel.stopShimmer();
                    downloadProgressLabel.stopShimmer();


                    // Because this callback returns true, Glide does not set the bitmap itself,
                    // and this line is what puts it on screen.
                    previewImage.setImageBitmap(resource);

                    return true;
                }
            });
            // The thumbnail is not written to Glide's disk cache.
            builder.diskCacheStrategy(DiskCacheStrategy.NONE);
            builder.dontAnimate();
            builder.into(previewImage);

        } catch (Exception err) {
            Utility.logException(err);

            loadingHolder.setVisibility(View.INVISIBLE);
            errorHolder.setVisibility(View.VISIBLE);

            pleaseWaitLabel.stopShimmer();
            downloadProgressLabel.stopShimmer();
        }
    }
    

    @Override
    public void cancel() {
        // Calls the superclass dismiss directly instead of the overridden dismiss, then notifies
        // the listener itself.
        super.dismiss();

        if (dismissListener != null)
            dismissListener.onDismiss();
        
    }

    @Override
    public void dismiss() {
        super.dismiss();

        if (dismissListener != null)
            dismissListener.onDismiss();
        
    }

    public void showItem(final ShopItem item) {

        // The click handler is replaced on every call, so it retries the most recently shown item,
        // and only while the error panel is visible.
        previewPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (errorHolder.getVisibility() == View.VISIBLE) {
                    showLoading();
                    loadImage(item);
                }
            }
        });

        showLoading();
        loadImage(item);
    }

    @Override
    public void show() {
        super.show();


    }
}

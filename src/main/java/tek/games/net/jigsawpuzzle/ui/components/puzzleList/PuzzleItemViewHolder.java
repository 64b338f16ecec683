/*
 * Binds one puzzle entry of a scrolling list to its card view: the title, sub-item count, badge,
 * price or paused state, the play-history panel and a thumbnail loaded through Glide. `bind`
 * resets the reused views, fills them from the `ShopItem`, then starts the main thumbnail load,
 * and wires taps to the `PuzzleListListener`. `loadState` moves from NOT_LOADED to LOADING to
 * LOAD_SUCCESS or back to NOT_LOADED, and tap handling depends on it. For packs with more than one
 * sub-item and thumbnail animation on, a successful main load chains two more loads into the
 * alternate image views. Only after both succeed is the flipper tagged so that
 * `startThumbnailFlipping` may start it. `recycle` undoes that state and clears pending Glide
 * loads before the holder is reused.
 */
package tek.games.net.jigsawpuzzle.ui.components.puzzleList;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;

import androidx.palette.graphics.Palette;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.lzyzsd.circleprogress.ArcProgress;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.List;
import java.util.Random;

import app.jigsaw.shared.core.media.AnalyticsTracker;
import puzzle.list.PuzzleHistory;
import puzzle.list.ShopItem;
import app.puzzle.game.core.util.ImageSource;
import app.util.Utility;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.Callback;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.MessageDialog;

/**
 * One holder is reused for many items, so every `bind` must set or reset each view it touches.
 */
public class PuzzleItemViewHolder extends RecyclerView.ViewHolder
{
    private FrameLayout itemHolder;
    private ImageView thumbnailView;
    private ImageView thumbnailAlt1View;
    private ImageView thumbnailAlt2View;
    private AVLoadingIndicatorView loadingIndicator;
    private LabelView titleLabel;
    private LinearLayout subItemsCountHolder;
    private LabelView subItemsCountLabel;
    private LinearLayout badgeHolder;
    private ImageView badgeIcon;
    private LabelView badgeLabel;
    private LinearLayout priceHolder;
    private LabelView priceTagLabel;
    private LinearLayout titleHolder;
    private ImageView priceUnitIcon;
    private LinearLayout loadingPlaceHolder;
    private LinearLayout errorHolder;
    private ViewFlipper thumbnailFlipper;

    private LinearLayout gameProgressHolder;
    private ArcProgress gameProgressIndicator;

    private LinearLayout deleteHolder;
    private LinearLayout historyHolder;
    private LinearLayout historyDetailsHolder;
    private LabelView historyTotalCoinsLabel;
    private LabelView historyTotalStarsLabel;

    private LinearLayout packProgressHolder;
    private LabelView packProgressCountLabel;

    /**
     * Used for Glide requests, string lookups, sounds and dialogs; a null context only stops the
     * sound and the error dialog.
     */
    private Context context;

    /**
     * Zero means no colour is known yet. `bind` fills it from the per-item cache, and the first
     * successful tracked load computes it from the bitmap when still zero.
     */
    private int dominantColor = 0;
    /**
     * Target size in pixels for the three thumbnail views and the Glide override; it comes from
     * the caller and also sizes the title and history panels.
     */
    private int thumbnailWidth = 0;
    private int thumbnailHeight = 0;

    /**
     * Holds one of NOT_LOADED, LOADING or LOAD_SUCCESS, and only the main thumbnail load
     * (trackState true) changes it.
     */
    private int loadState = NOT_LOADED;

    /**
     * Starts at 1, so the first failed tap shows no dialog and the second one does: 1 % 2 = 1 is
     * skipped, then 2 % 2 = 0 shows it.
     */
    private int errorDialogCount = 1;
    /**
     * Kept so that repeated errors reuse one dialog; the listener sets it back to null on dismiss
     * or button tap.
     */
    private MessageDialog dialog;

    /**
     * Looks up every child view once and sizes them to the given thumbnail width and height; it
     * expects all these ids to exist in the item layout.
     */
    public PuzzleItemViewHolder(View itemView, Context context, int width, int height) {
        super(itemView);
        this.context = context;

        this.thumbnailWidth = width;
        this.thumbnailHeight = height;

        this.itemHolder = itemView.findViewById(R.id.pnlListItemHolder);

        this.thumbnailView = itemView.findViewById(R.id.imgListItemThumbnail);
        this.thumbnailAlt1View = itemView.findViewById(R.id.imgListItemThumbnailAlt1);
        this.thumbnailAlt2View = itemView.findViewById(R.id.imgListItemThumbnailAlt2);

        this.titleLabel = itemView.findViewById(R.id.txtListItemTitle);
        this.loadingIndicator = itemView.findViewById(R.id.loadingIndicator);

        this.subItemsCountHolder =  itemView.findViewById(R.id.pnlListItemSubItemsCountHolder);
        this.subItemsCountLabel =  itemView.findViewById(R.id.txtListItemSubItemsCount);

        this.badgeHolder = itemView.findViewById(R.id.pnlListItemBadgeHolder);
        this.badgeIcon = itemView.findViewById(R.id.imgListItemBadge);
        this.badgeLabel = itemView.findViewById(R.id.txtListItemBadge);

        this.priceHolder =  itemView.findViewById(R.id.pnlListItemPriceHolder);
        this.priceTagLabel = itemView.findViewById(R.id.txtListItemPriceTag);

        this.titleHolder =  itemView.findViewById(R.id.pnlListItemTitleHolder);
        this.priceUnitIcon = itemView.findViewById(R.id.imgListItemPriceUnit);

        this.loadingPlaceHolder = itemView.findViewById(R.id.pnlListItemLoadingPlaceHolder);
        this.errorHolder = itemView.findViewById(R.id.pnlListItemErrorHolder);

        this.thumbnailFlipper = itemView.findViewById(R.id.pnlImgListItemThumbnailFlipper);

        this.gameProgressHolder = itemView.findViewById(R.id.pnlGameProgressHolder);
        this.gameProgressIndicator = itemView.findViewById(R.id.txtGameProgressIndicator);

        this.deleteHolder = itemView.findViewById(R.id.pnlListItemDeleteHolder);
        this.historyHolder = itemView.findViewById(R.id.pnlListItemHistoryHolder);
        this.historyDetailsHolder = itemView.findViewById(R.id.pnlListItemHistoryDetailsHolder);
        this.historyTotalCoinsLabel = itemView.findViewById(R.id.txtListItemHistoryTotalCoins);
        this.historyTotalStarsLabel = itemView.findViewById(R.id.txtListItemHistoryTotalStars);

        this.packProgressHolder = itemView.findViewById(R.id.pnlPuzzlePackProgressHolder);
        this.packProgressCountLabel = itemView.findViewById(R.id.txtPuzzlePackProgressCount);

        // The same LayoutParams object is passed to all three image views, so they share one width
        // and height for the flipper's pages.
        ViewGroup.LayoutParams thumbnailLayoutParams = this.thumbnailView.getLayoutParams();
        thumbnailLayoutParams.width = thumbnailWidth;
        thumbnailLayoutParams.height = thumbnailHeight;
        this.thumbnailView.setLayoutParams(thumbnailLayoutParams);
        this.thumbnailAlt1View.setLayoutParams(thumbnailLayoutParams);
        this.thumbnailAlt2View.setLayoutParams(thumbnailLayoutParams);

        // The history details panel keeps its layout size unless it would leave less than 15% of
        // the thumbnail free in either direction.
        ViewGroup.LayoutParams historyLayoutParams = this.historyDetailsHolder.getLayoutParams();

        // For example, with a 300 px wide thumbnail the limit is 300*15/100 = 45, so a 270 px wide
        // panel leaves only 30 px and is stretched to the full 300×300 thumbnail.
        if((thumbnailWidth - historyLayoutParams.width) < (thumbnailWidth * 15/100) || (thumbnailHeight - historyLayoutParams.height) < (thumbnailHeight * 15/100) ) {
            historyLayoutParams.width = thumbnailWidth;
            historyLayoutParams.height = thumbnailHeight;
            this.historyDetailsHolder.setLayoutParams(historyLayoutParams);
        }

        // Only the width is forced, so the title is clipped to the thumbnail's width while its
        // height still comes from the layout.
        ViewGroup.LayoutParams titleLabelLayoutParams = this.titleLabel.getLayoutParams();
        titleLabelLayoutParams.width = thumbnailWidth;
        this.titleLabel.setLayoutParams(titleLabelLayoutParams);
    }

    /**
     * Starts an asynchronous Glide bitmap load of `url` into `imageView` at the thumbnail size.
     * With trackState true it also drives `loadState`, the spinner, the error panel, the frame and
     * the title colour. The callback runs only on success, never on failure, so a failed load ends
     * any chain of further loads.
     */
    private void loadThumbnail(final ImageView imageView, String url, final boolean trackState, final boolean logError, final boolean useEffect, final Callback callback)
    {
        // Untracked loads (the flipper's alternate images) stay at LOW so they do not compete with
        // main thumbnails.
        Priority priority = Priority.LOW;

        if(trackState){
            if (url.toLowerCase().indexOf("http://") > -1 || url.toLowerCase().indexOf("https://") > -1) {
                priority = Priority.NORMAL;
            }
            else {
                //high priority for local url
                priority = Priority.HIGH;
            }

            // Set before the request starts, so a tap made while the image is still loading falls
            // into neither branch of `onThumbnailClicked` and does nothing.
            loadState = LOADING;
        }

        BitmapTypeRequest<String> builder = Glide.with(this.context)
                .load(url)
                .asBitmap();

        builder.priority(priority);
        // Decodes at the holder's fixed size rather than the source size, which keeps memory per
        // card bounded.
        builder.override(this.thumbnailWidth, this.thumbnailHeight);
        builder.listener(new RequestListener<String, Bitmap>() {
            // Returning true tells Glide the failure is handled, so the target shows no error
            // drawable. The card shows `errorHolder` instead, for tracked loads only.
            @Override
            public boolean onException(Exception e, String url, Target<Bitmap> target, boolean isFirstResource) {

                if(trackState){
                    loadState = NOT_LOADED;
                    loadingIndicator.hide();
                    errorHolder.setVisibility(View.VISIBLE);

                    if(logError) {
                        // The returned message is ignored; the call only reports the exception.
                        Utility.getExceptionMessage(e);
                    }
                }

                return true;
            }

            // Tints the title bar with the image's main colour at alpha 120, and does nothing when
            // the title is hidden. The cached colour is reused when present, so Palette only runs
            // on the first load of an item.
            private void applyDominantColor(Bitmap resource){
                //get dominant color
                if (resource != null && titleLabel.getVisibility() != View.GONE)
                {
                    if(dominantColor==0) {
                        Palette p = Palette.from(resource).generate();
                        if(p !=null){
                            // The fallback argb(120,0,0,0) is non-zero, so once Palette has run
                            // `dominantColor` is no longer treated as unknown.
                            dominantColor = p.getDominantColor(Color.argb(120, 0, 0, 0));
                        }
                    }

                    if(dominantColor !=0){
                        // The RGB parts are kept and the alpha is forced to 120, so any cached or
                        // computed colour is shown as the same half-transparent bar.
                        titleHolder.setBackgroundColor(Color.argb(120, Color.red(dominantColor), Color.green(dominantColor), Color.blue(dominantColor)));
                    }
                }
            }

            // On success of a tracked load, marks the card loaded and shows the frame. Either way,
            // it reports true to the callback before returning.
            @Override
            public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {

                if(trackState) {
                    loadState = LOAD_SUCCESS;
                    applyDominantColor(resource);
                    loadingIndicator.hide();
                    errorHolder.setVisibility(View.INVISIBLE);
                    // Making the frame visible is the success signal that
                    // `isLoadingPlaceholderVisible` later reads; `bind` hides it first.
                    loadingPlaceHolder.setVisibility(View.VISIBLE);
                }

                // When an effect is wanted the bitmap is set by hand, and returning true stops
                // Glide from also setting the raw bitmap over it.
                if (useEffect) {
                    imageView.setImageBitmap(BitmapEffects.applyEffect(context, resource));

                    if (null != callback) {
                        callback.onResult(true);
                    }

                    return true;
                }
                else {

                    if (null != callback) {
                        callback.onResult(true);
                    }

                    // Returning false lets Glide put the bitmap into the view itself.
                    return false;
                }
            }
        });

        // Caches both source and resized results, so a rebind or retry of the same URL can be
        // served from disk.
        builder.diskCacheStrategy(DiskCacheStrategy.ALL);
        // Without the default fade, a recycled view shows the new image at once instead of
        // cross-fading from the old one.
        builder.dontAnimate();
        builder.into(imageView);
    }

    /**
     * A tap on a loaded card starts play. A tap on a failed card counts an error, maybe shows the
     * dialog, and rebinds the same item to retry with cached video only and error logging on.
     */
    private void onThumbnailClicked(final ShopItem item, final PuzzleListListener listener){

        this.trackClick(50L, "button_click");

        if(this.loadState == LOAD_SUCCESS){
            // The click sound plays before the state check, so clicks while loading sound too.
            if (listener != null) {
                listener.onPlay(item);
            }
        }
        else if(this.loadState == NOT_LOADED) {
            // The dialog is counted first, so the rebind's fresh load does not clear the error
            // count; `errorDialogCount` is never reset by `bind`.
            this.showDownloadErrorDialog();
            this.bind(item, listener, true, true);
        }
    }

    /**
     * Without a listener the tap is silent and nothing is deleted.
     */
    private void onDeleteClicked(final ShopItem item, final PuzzleListListener listener){

        if (listener != null) {
            this.trackClick(50L, "button_click");
            listener.onDelete(item);
        }
    }

    /**
     * Plays the sound cue through AnalyticsTracker after the given delay in milliseconds; a null
     * context skips it.
     */
    private void trackClick(long delayMs, String cue){
        if(this.context!=null) {
            AnalyticsTracker.getInstance(this.context).playSound(cue, delayMs);
        }
    }

    /**
     * Each call adds one to the counter, but the dialog only opens on even counts. Any exception
     * while building or showing it is only logged, so a failed tap never crashes the list.
     */
    private void showDownloadErrorDialog(){
        try {
            if(this.context==null){
                return;
            }

            //only show on every second error
            if((this.errorDialogCount % 2) == 0){

                // A dialog that is still open is reused and just configured again, so fast
                // repeated errors do not stack dialogs.
                if(dialog==null){
                    dialog = new MessageDialog(this.context, true, new MessageDialog.MessageDialogListener() {
                        @Override
                        public void onDismiss() {
                            // Clearing the field on dismiss makes the next even-numbered error
                            // build a fresh dialog.
                            dialog = null;
                        }

                        @Override
                        public void onButtonClick(String name) {
                            if(dialog!=null) {
                                dialog.dismiss();
                                dialog = null;
                            }
                        }
                    });
                }

                dialog.configure(R.string.download_error, R.drawable.ic_feedback_white_48dp,
                        R.string.image_download_error_hint, R.string.ok_with_space, R.drawable.ic_check_gold_48dp,
                        -1, -1, -1, -1);
                dialog.apply();
                dialog.show();
            }

            // The count goes up whether or not a dialog was shown, which gives the alternating
            // pattern.
            this.errorDialogCount++;
        }
        catch (Exception ex){
            Utility.getExceptionMessage(ex);
        }
    }

    /**
     * States for `loadState`; only their equality is compared, never their order.
     */
    private static final int NOT_LOADED = 0;
    private static final int LOADING = 1;
    private static final int LOAD_SUCCESS = 2;


    /**
     * Starts automatic flipping only once `bind`'s chained loads have tagged the flipper CAN_FLIP,
     * and never restarts one already running. Width and height are only written to the log.
     */
    public void startThumbnailFlipping(int width, int height){
        try {
            // The tag is the only signal that both alternate images loaded; `recycle` clears it,
            // so a recycled holder cannot flip stale images.
            if (this.thumbnailFlipper != null && this.thumbnailFlipper.getTag() !=null &&
                    this.thumbnailFlipper.getTag().toString().equalsIgnoreCase("CAN_FLIP")
                    && !this.thumbnailFlipper.isFlipping()) {
                this.thumbnailFlipper.startFlipping();
                Utility.logInfo("HorizontalViewHolder", "startFlipping " + width + "-" + height);
            }
        }
        catch (Exception ex){
            Utility.getExceptionMessage(ex);
        }
    }

    /**
     * Picks one of three panels for play history. For a pack with some sub-items still unplayed,
     * it shows a progress count. For a fully played pack or a played single item, it shows a
     * history badge. With no entitlement at all, everything is hidden. Tapping the shown panel
     * swaps in the totals panel, and tapping the totals fades them out over 500 ms and restores
     * the first panel.
     */
    private void updateHistoryPanel(final ShopItem item){
        try {
            // A non-empty sub-item list marks a pack; entitlements are then read per pack,
            // otherwise one entitlement is read for the single item.
            if (item.getSubItems() != null && item.getSubItems().size() > 0) {

                List<PuzzleHistory> entitlements = item.getEntitlements(false);

                if (entitlements != null && entitlements.size() > 0) {

                    // Fewer entitlements than sub-items means the pack is unfinished, so the
                    // progress counter is used instead of the history badge.
                    if (entitlements.size() < item.getSubItems().size()) {

                        // The listeners are set again on each bind because they capture nothing
                        // item-specific but must match the panel chosen for this item.
                        packProgressHolder.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                if (packProgressHolder == null || historyDetailsHolder == null) {
                                    return;
                                }

                                trackClick(50L, "button_click");
                                packProgressHolder.setVisibility(View.INVISIBLE);
                                Animation animation = AnimationUtils.loadAnimation(context, R.anim.game_video_bonus_anim);
                                historyDetailsHolder.setVisibility(View.VISIBLE);
                                historyDetailsHolder.startAnimation(animation);
                            }
                        });

                        historyDetailsHolder.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                if (packProgressHolder == null || historyDetailsHolder == null) {
                                    return;
                                }

                                trackClick(50L, "button_click");
                                AlphaAnimation animation = new AlphaAnimation(1.0F, 0.0F);
                                animation.setDuration(500);
                                historyDetailsHolder.startAnimation(animation);
                                // The final visibility change waits for the 500 ms fade to end;
                                // hiding the panel at once would cut off the animation.
                                animation.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        packProgressHolder.setVisibility(View.VISIBLE);
                                        historyHolder.setVisibility(View.GONE);
                                        historyDetailsHolder.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });

                            }
                        });

                        // For example, 3 entitlements in a pack of 10 sub-items shows "3/10".
                        packProgressCountLabel.setText(String.valueOf(entitlements.size()) + "/" + String.valueOf(item.getSubItems().size()));
                        packProgressHolder.setVisibility(View.VISIBLE);
                        historyDetailsHolder.setVisibility(View.GONE);
                        historyHolder.setVisibility(View.GONE);
                    } else {
                        // Entitlements for every sub-item, or more, lead here, and the history
                        // badge is shown instead of a counter.
                        historyHolder.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                if (historyHolder == null || historyDetailsHolder == null) {
                                    return;
                                }

                                trackClick(50L, "button_click");
                                historyHolder.setVisibility(View.INVISIBLE);
                                Animation animation = AnimationUtils.loadAnimation(context, R.anim.game_video_bonus_anim);
                                historyDetailsHolder.setVisibility(View.VISIBLE);
                                historyDetailsHolder.startAnimation(animation);
                            }
                        });

                        historyDetailsHolder.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                if (historyHolder == null || historyDetailsHolder == null) {
                                    return;
                                }

                                trackClick(50L, "button_click");
                                AlphaAnimation animation = new AlphaAnimation(1.0F, 0.0F);
                                animation.setDuration(500);
                                historyDetailsHolder.startAnimation(animation);
                                animation.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        historyHolder.setVisibility(View.VISIBLE);
                                        packProgressHolder.setVisibility(View.GONE);
                                        historyDetailsHolder.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });
                            }
                        });

                        packProgressHolder.setVisibility(View.GONE);
                        historyDetailsHolder.setVisibility(View.GONE);
                        historyHolder.setVisibility(View.VISIBLE);
                    }

                    // Coins and stars are summed over all of the pack's entitlements, so the
                    // totals panel shows pack-wide figures in both the progress and the history
                    // case.
                    int totalCoins = 0;
                    int totalStars = 0;
                    for (PuzzleHistory entitlement : entitlements) {
                        totalCoins += entitlement.getTotalCoins();
                        totalStars += entitlement.getTotalStars();
                    }

                    this.historyTotalCoinsLabel.setText(String.valueOf(totalCoins));
                    this.historyTotalStarsLabel.setText(String.valueOf(totalStars));
                } else {
                    packProgressHolder.setVisibility(View.GONE);
                    historyDetailsHolder.setVisibility(View.GONE);
                    historyHolder.setVisibility(View.GONE);
                }
            }
            else {
                // A single item has at most one entitlement, and its own totals are shown directly
                // without summing.
                PuzzleHistory entitlement = item.getEntitlement(false);
                if(entitlement !=null) {
                    packProgressHolder.setVisibility(View.GONE);
                    historyHolder.setVisibility(View.VISIBLE);
                    historyDetailsHolder.setVisibility(View.GONE);

                    this.historyTotalCoinsLabel.setText(String.valueOf(entitlement.getTotalCoins()));
                    this.historyTotalStarsLabel.setText(String.valueOf(entitlement.getTotalStars()));

                    historyHolder.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (historyHolder == null || historyDetailsHolder == null) {
                                return;
                            }

                            trackClick(50L, "button_click");
                            historyHolder.setVisibility(View.INVISIBLE);
                            Animation animation = AnimationUtils.loadAnimation(context, R.anim.game_video_bonus_anim);
                            historyDetailsHolder.setVisibility(View.VISIBLE);
                            historyDetailsHolder.startAnimation(animation);
                        }
                    });

                    historyDetailsHolder.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (historyHolder == null || historyDetailsHolder == null) {
                                return;
                            }

                            trackClick(50L, "button_click");
                            AlphaAnimation animation = new AlphaAnimation(1.0F, 0.0F);
                            animation.setDuration(500);
                            historyDetailsHolder.startAnimation(animation);
                            animation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    historyHolder.setVisibility(View.VISIBLE);
                                    historyDetailsHolder.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });

                        }
                    });
                }
                else {
                    packProgressHolder.setVisibility(View.GONE);
                    historyDetailsHolder.setVisibility(View.GONE);
                    historyHolder.setVisibility(View.GONE);
                }
            }
        }
        catch (Exception ex){
            Utility.getExceptionMessage(ex);
        }
    }

    /**
     * Stops and rewinds the flipper, removes its CAN_FLIP tag and the frame background, and drops
     * the tap listener. It resets the load state and cancels pending Glide loads for all three
     * image views, so a late result cannot land in a reused view.
     */
    public void recycle(){

        if(this.thumbnailFlipper!=null){
            this.thumbnailFlipper.setTag(null);
            this.thumbnailFlipper.stopFlipping();
            // Rewinding to child 0 keeps the main thumbnail in front for the next item.
            this.thumbnailFlipper.setDisplayedChild(0);
        }

        if(this.loadingPlaceHolder!=null){
            // Resource id 0 removes the background; `bind` sets the single or multiple frame
            // again.
            this.loadingPlaceHolder.setBackgroundResource(0);
        }

        if(this.itemHolder!=null) {
            this.itemHolder.setOnClickListener(null);
            // The reset sits inside the itemHolder check, so `loadState` is only cleared when the
            // card view exists.
            this.loadState = NOT_LOADED;
        }

        if(this.thumbnailView !=null) {
            // Clearing the request before nulling the bitmap stops an in-flight load from setting
            // an image after the view is emptied.
            Glide.clear(this.thumbnailView);
            this.thumbnailView.setImageBitmap(null);
        }

        if(this.thumbnailAlt1View !=null) {
            Glide.clear(this.thumbnailAlt1View);
            this.thumbnailAlt1View.setImageBitmap(null);
        }

        if(this.thumbnailAlt2View !=null) {
            Glide.clear(this.thumbnailAlt2View);
            this.thumbnailAlt2View.setImageBitmap(null);
        }
    }

    /**
     * True only after a tracked thumbnail load has succeeded since the last `bind`, because `bind`
     * hides the frame and only success shows it.
     */
    public boolean isLoadingPlaceholderVisible(){
        return (this.loadingPlaceHolder !=null && this.loadingPlaceHolder.getVisibility() == View.VISIBLE);
    }

    /**
     * Resets every view this holder controls, fills them from `item`, starts the main thumbnail
     * load and installs the tap handlers. `onlyPlayCachedVideo` is passed to `item.getThumbnail`
     * to choose the URL, and `logError` decides whether a load failure is reported. Any exception
     * is caught and logged with the thumbnail size and image URL, leaving the card partly filled.
     */
    public void bind(final ShopItem item, final PuzzleListListener listener, final boolean onlyPlayCachedVideo, final boolean logError){

        try {

            // Reset before any view work, so a tap during this bind does nothing until the new
            // load finishes or fails.
            this.loadState = NOT_LOADED;

            this.deleteHolder.setVisibility(View.GONE);
            this.historyHolder.setVisibility(View.GONE);
            this.historyDetailsHolder.setVisibility(View.GONE);
            this.errorHolder.setVisibility(View.INVISIBLE);
            this.loadingPlaceHolder.setVisibility(View.INVISIBLE);
            this.gameProgressHolder.setVisibility(View.INVISIBLE);
            this.gameProgressIndicator.setProgress(0);
            this.packProgressHolder.setVisibility(View.GONE);

            this.loadingIndicator.show();

            // A recycled holder may still be flipping or showing an alternate image from an
            // earlier item.
            if (this.thumbnailFlipper.isFlipping() || this.thumbnailFlipper.getDisplayedChild() != 0) {
                this.thumbnailFlipper.stopFlipping();
                this.thumbnailFlipper.setDisplayedChild(0);
            }

            // An empty name or a hidden-name flag hides the title, which also makes
            // `applyDominantColor` skip tinting.
            if(item.getName().length() > 0 && item.isNameVisible()){
                this.titleLabel.setVisibility(View.VISIBLE);

                // A positive id means the name matched a string resource, whose localised text is
                // shown; otherwise the raw name is shown.
                int strId = Utility.getStringId(this.context, item.getName());
                if(strId > 0){
                    this.titleLabel.setText(strId);
                }
                else {
                    this.titleLabel.setText(item.getName());
                }
            }
            else{
                this.titleLabel.setVisibility(View.GONE);
            }

            // Packs show their sub-item count and a stacked frame, and single items a plain frame,
            // which becomes visible once the thumbnail loads.
            if(item.getSubItems()!=null && item.getSubItems().size() > 0) {
                this.subItemsCountHolder.setVisibility(View.VISIBLE);
                this.subItemsCountLabel.setText(String.valueOf(item.getSubItems().size()));
                this.loadingPlaceHolder.setBackgroundResource(R.drawable.multiple_image_frame);
            }
            else{
                this.subItemsCountHolder.setVisibility(View.GONE);
                this.loadingPlaceHolder.setBackgroundResource(R.drawable.single_image_frame_alt);
            }

            item.checkMystery();

            // The offer icon is the default, and only the bonus badge resource swaps it for a gift
            // icon.
            if(item.getBadge().length() > 0){
                this.badgeHolder.setVisibility(View.VISIBLE);

                this.badgeIcon.setBackgroundResource(R.drawable.ic_local_offer_white_48dp);

                int strId = Utility.getStringId(this.context, item.getBadge());
                if(strId > 0){
                    this.badgeLabel.setText(strId);

                    if(strId == R.string.bonus_badge){
                        this.badgeIcon.setBackgroundResource(R.drawable.ic_card_giftcard_white_48dp);
                    }
                }
                else {
                    this.badgeLabel.setText(item.getBadge());
                }
            }
            else{
                this.badgeHolder.setVisibility(View.GONE);
            }

            // A paused game replaces the price with a paused label and icon and hides the badge.
            // The progress ring, cleared at the start of bind, is shown only for progress above
            // zero.
            if(item.isGamePaused()){
                this.priceHolder.setVisibility(View.VISIBLE);
                this.priceTagLabel.setVisibility(View.VISIBLE);

                this.priceTagLabel.setText(R.string.paused);
                this.priceUnitIcon.setImageResource(R.drawable.ic_pause_white_48dp);
                this.badgeHolder.setVisibility(View.GONE);

                if(item.getGameProgress() > 0) {
                    this.gameProgressHolder.setVisibility(View.VISIBLE);
                    this.gameProgressIndicator.setProgress(item.getGameProgress());
                }
            }
            else if(item.isPriceVisible()){
                this.priceHolder.setVisibility(View.VISIBLE);
                this.priceTagLabel.setVisibility(View.VISIBLE);

                if(item.isFavorited(false)) {
                    this.priceTagLabel.setText(R.string.purchased);
                    this.priceUnitIcon.setImageResource(R.drawable.ic_check_white_48dp);
                    this.badgeHolder.setVisibility(View.GONE);
                }
                else {
                    // A positive price is shown as a coin amount. A zero or negative price shows
                    // either an ad-play icon with no text, for video items, or the free label.
                    if(item.getPrice() > 0) {
                        this.priceTagLabel.setText(String.valueOf(item.getPrice()));
                        this.priceUnitIcon.setImageResource(R.drawable.ic_two_coin_stacks_alt_48dp);
                    }
                    else {
                        if(item.isPlayVideo()){
                            this.priceTagLabel.setText("");
                            this.priceTagLabel.setVisibility(View.GONE);

                            this.priceUnitIcon.setImageResource(R.drawable.ic_ad_play_white_48dp);
                        }
                        else {
                            this.priceTagLabel.setText(R.string.free);
                            this.priceUnitIcon.setImageResource(R.drawable.ic_one_coin_stacks_alt_48dp);
                        }
                    }
                }
            }
            else{
                this.priceHolder.setVisibility(View.GONE);
            }

            if(item.isDeletable()){
                this.deleteHolder.setVisibility(View.VISIBLE);
            }

            // Runs after all other visibility choices so that a disabled item hides its title,
            // badge, price, count and delete button whatever was set above.
            if(!item.isEnabled()){
                this.titleLabel.setVisibility(View.GONE);
                this.badgeHolder.setVisibility(View.GONE);
                this.priceHolder.setVisibility(View.GONE);
                this.subItemsCountHolder.setVisibility(View.GONE);
                this.deleteHolder.setVisibility(View.GONE);
            }

            // Run before the thumbnail load so the history panels are correct even if the image
            // fails.
            this.updateHistoryPanel(item);

            //get dominant color color from cache
            this.dominantColor = ImageSource.getInstance(this.context).getDominantColor(item.getUuid());

            // `dominantColor` now holds this item's cached colour, or zero, which lets the load
            // compute it from the bitmap.
            String url = item.getThumbnail(this.context, onlyPlayCachedVideo);

            // The main thumbnail is tracked, so it drives the spinner, error panel and
            // `loadState`. On success its callback saves the colour, then loads the flipper images
            // when the pack animates.
            this.loadThumbnail(this.thumbnailView, url, true, logError, item.checkMystery(), new Callback() {
                @Override
                public void onResult(Object param) {

                    //save dominant color to cache
                    ImageSource.getInstance(context).setDominantColor(item.getUuid(), dominantColor);

                    // At least two sub-items are needed so the random pick below has a range of
                    // one or more.
                    int length = (item.getSubItems()==null?0:item.getSubItems().size());
                    if(length > 1 && item.shouldAnimateThumbnail()){
                        // The last sub-item always fills the first alternate view, and the second
                        // alternate load starts only if this one succeeds.
                        String subUrl = item.getSubItems().get(length-1).getThumbnail(context, false);

                        loadThumbnail(thumbnailAlt1View, subUrl, false, false, item.checkMystery(), new Callback() {
                            @Override
                            public void onResult(Object param) {
                                int length = item.getSubItems().size();
                                // nextInt(length-1) picks from 0 to length-2, so the last sub-item
                                // is never chosen again; with 5 sub-items the index is 0 to 3.
                                String randomSubUrl = item.getSubItems().get(new Random().nextInt(length-1)).getThumbnail(context, false);

                                loadThumbnail(thumbnailAlt2View, randomSubUrl, false, false, item.checkMystery(), new Callback() {
                                    @Override
                                    public void onResult(Object param) {
                                        // The interval comes from the item, and the tag is set
                                        // last, so `startThumbnailFlipping` only works once both
                                        // alternate images are in place.
                                        thumbnailFlipper.setFlipInterval(item.getAnimateThumbnail());
                                        thumbnailFlipper.setTag("CAN_FLIP");
                                    }
                                });
                            }
                        });
                    }
                }
            });

            // Set on each bind so the handler captures the current item and listener, not those of
            // a previous binding.
            this.deleteHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDeleteClicked(item, listener);
                }
            });

            // `recycle` removes this listener, so a card between recycle and the next bind ignores
            // taps.
            this.itemHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onThumbnailClicked(item, listener);
                }
            });

        }
        catch (Exception ex){
            // The log uses a fixed tag rather than this class's name, with the sizes and URL most
            // likely to explain a failed bind.
            Utility.logDebug("HorizontalViewHolder", "thumbnailWidth: " + this.thumbnailWidth + " thumbnailHeight: " + this.thumbnailHeight);

            if(item !=null) {
                Utility.logDebug("HorizontalViewHolder", "getImageUrl: " + item.getImageUrl());
            }

            Utility.getExceptionMessage(ex);
        }
    }
}

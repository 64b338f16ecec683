/*
 * Shows one puzzle section as a horizontally scrolling grid of items and routes taps either to a
 * configuration dialog or to a category screen. onCreate sets up the screen with its content
 * hidden. After a 300 ms delay on the shared handler, openFromExtras looks up the section by the
 * "SectionUUID" extra in PuzzleListDatabase. showSection then sets the title, creates the item
 * dialog and calls populateGrid, which sizes rows, columns and cells from the screen and builds
 * the adapter. The activity is the adapter's listener: onPlay opens the dialog or a category, and
 * onDelete confirms and removes an item. onRestart rebuilds the grid when the section's item count
 * changed, and onDestroy cancels pending handler tasks.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;

import app.util.Utility;
import puzzle.list.PuzzleListDatabase;
import puzzle.list.PuzzleListSection;
import puzzle.list.ShopItem;

import java.util.ArrayList;
import java.util.List;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.base.BaseActivity;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.MessageDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.PuzzleConfigDialog;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.PuzzleListListener;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.PuzzleListAdapter;

public class PuzzleSectionActivity extends BaseActivity implements PuzzleListListener
{
    /**
     * The section on display, set by showSection and replaced by refreshSection; it stays null
     * until the delayed open succeeds, which is why both logging methods check it.
     */
    private PuzzleListSection section;
    /**
     * Built once by populateGrid, which does nothing while this is non-null; refreshSection sets
     * it back to null to force a rebuild, and onDelete removes items through its list.
     */
    private PuzzleListAdapter puzzleAdapter;
    private GridLayoutManager gridLayout;
    private LinearLayout contentHolder;
    private RecyclerView puzzleRecycler;
    /**
     * Exists only while a delete confirmation is open; its listener sets it back to null on
     * dismiss or after any button, so the next onDelete builds a new dialog.
     */
    private MessageDialog confirmDialog;
    /**
     * Created once by ensureItemDialog and reused for every item; showItemDialog does nothing
     * while it is null.
     */
    private PuzzleConfigDialog itemDialog;

    /**
     * Tied to the looper of the thread that constructs the activity; it runs the delayed open and
     * the delayed launch of the play screen, and onDestroy removes everything posted to it.
     */
    final Handler handler = new Handler();


	// PRIVATE METHODS

    private void logSectionEvent(String eventName, String action)
    {
        // Nothing is logged before a section is shown, since the section supplies both the name
        // and the id.
        if(section != null)
        {
            Bundle bundle = new Bundle();
            bundle.putString("section_name", section.getTitle());
            bundle.putString("section_uuid", section.getUuid());
            bundle.putString("action", action);
            Utility.logEventWithBundle(getApplicationContext(), eventName, bundle);
        }
    }

    /**
     * Logs the "view_item" event with the section title as item name, its uuid as item id, and the
     * fixed category "puzzle_section".
     */
    private void logItemView()
    {
        if(section != null)
        {
            Bundle bundle = new Bundle();
            bundle.putString("item_name", section.getTitle());
            bundle.putString("item_id", section.getUuid());
            bundle.putString("item_category", "puzzle_section");
            Utility.logEventWithBundle(getApplicationContext(), "view_item", bundle);
        }
    }

    /**
     * Builds the shared config dialog only on first call; its listener turns a start request into
     * a launch of PuzzlePlayActivity.
     */
    private void ensureItemDialog()
    {
        if(itemDialog == null)
        {
            itemDialog = new PuzzleConfigDialog(this, new PuzzleConfigDialog.PuzzleActionListener() {
                @Override
                public void onStartPuzzle(final ShopItem item, boolean fromHistory, boolean rotationEnabled,
                                          String metaDataPath, String puzzleImagePath, String puzzleUuid, int coinAward, int starAward)
                {
                    final Intent intent = new Intent(PuzzleSectionActivity.this, PuzzlePlayActivity.class);
                    // The item travels as JSON text under "puzzleItem", so the play screen has to
                    // parse it back; the other extras carry the choices made in the dialog.
                    intent.putExtra("puzzleItem", item.toJsonString());
                    intent.putExtra("fromHistory", fromHistory);
                    intent.putExtra("rotationEnabled", rotationEnabled);
                    intent.putExtra("puzzleUUID", puzzleUuid);
                    intent.putExtra("metaDataPath", metaDataPath);
                    intent.putExtra("puzzleImagePath", puzzleImagePath);
                    intent.putExtra("puzzleCoinAward", coinAward);
                    intent.putExtra("puzzleStarAward", starAward);

                    final Runnable mTask = new Runnable() {
                        @Override
                        public void run() {
                            startActivity(intent);
                            overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
                            // This screen finishes after starting play, so leaving the play screen
                            // does not return here.
                            ActivityCompat.finishAfterTransition(PuzzleSectionActivity.this);
                            itemDialog.close(false);
                        }
                    };

                    // The launch waits 300 ms on the shared handler; if the activity is destroyed
                    // first, onDestroy removes this task and the play screen never opens.
                    handler.postDelayed(mTask, 300);
                }

                @Override
                public void onDismissed()
                {
                }
            });
        }
    }

    /**
     * Does nothing while puzzleAdapter is set, so a second call has no effect until refreshSection
     * clears the adapter.
     */
    private void populateGrid(PuzzleListSection puzzleListSection)
    {
        if(puzzleAdapter == null)
        {
            List<ShopItem> shopItems = new ArrayList< >();
            // For this one section, items whose call to action is "cameraCrop" or "galleryCrop"
            // are left out of the grid; every other section shows its item list as returned.
            if(puzzleListSection.getUuid().equalsIgnoreCase("82CCB2D9-4828-4D33-AB2A-589EA39C2F4B"))
            {
                for (ShopItem item : puzzleListSection.getItems())
                {
                    String ca = item.getCallToAction();
                    if (!ca.equalsIgnoreCase("cameraCrop") && !ca.equalsIgnoreCase("galleryCrop"))
                        shopItems.add(item);
                }
            }
            else
            {
                shopItems = puzzleListSection.getItems();
            }

            // The display size is used only when contentHolder reports zero because it has not
            // been laid out yet.
            final int[] size = Utility.getDisplaySizeSorted(this);
            final LinearLayout parentLayout = contentHolder;
            int[] panelSize = new int[] { parentLayout.getWidth(), parentLayout.getHeight() };
            final int itemPadding = (int)getResources().getDimension(R.dimen.puzzle_list_item_padding_dp);
            final float imageRatio = getResources().getDimension(R.dimen.puzzle_mask_aspect_ratio);
            final int optionBarHeight = (int)getResources().getDimension((Utility.isTablet(this) ? R.dimen.title_bar_custom_button_height_dp_tablet : R.dimen.title_bar_custom_button_height_dp_phone)) + Utility.dpToPx(this, 30);
            final int textHeight = Utility.dpToPx(this, 30);

            // A zero width means the panel is unmeasured, so the display width is used; a zero
            // height falls back to the display height minus the option bar height.
            int containerWidth = panelSize[0] == 0 ? size[0] : panelSize[0];
            int containerHeight = panelSize[1] == 0 ? size[1] - optionBarHeight : panelSize[1];
            // The column count is read from a dimension resource and truncated to int, so it can
            // differ by screen configuration.
            int columnCount = (int)getResources().getDimension(R.dimen.puzzle_category_column_count);
            int rowCount;
            final int containerMargin = itemPadding * 2;
            // With fewer items than columns, the count drops to the item count but never below 2;
            // for example 5 columns and 1 item gives 2 columns.
            if(columnCount > shopItems.size())
            {
                columnCount = shopItems.size();
                columnCount = Math.max(columnCount, 2);
            }

            // Store the number of rows.
            rowCount = Math.max(1, (int)Math.ceil((float)(shopItems.size()) / (float)(columnCount)));

            // Tablets allow at most 3 rows and phones 2. When a tablet ends at 2 rows, or a phone
            // at 1, and items still outnumber columns, one column is dropped: a tablet with 5
            // columns and 8 items gets ceil(8/5) = 2 rows, then 4 columns.
            if(Utility.isTablet(this))
            {
                rowCount = Math.min(rowCount, 3);
                if(rowCount == 2)
                    if(columnCount < shopItems.size())
                        columnCount--;
            }
            else
            {
                rowCount = Math.min(rowCount, 2);
                if(rowCount == 1)
                    if(columnCount < shopItems.size())
                        columnCount--;
            }

            // Get the total size available for cell padding and text height.
            final int horizontalMargin = (containerMargin * (rowCount + 1)) + (textHeight * rowCount);
            // Row height is what remains after rowCount + 1 margins and one text strip per row.
            // Example: height 600, margin 16, 2 rows, 60 px text gives 600 - (48 + 120) = 432, so
            // 216 per row.
            int itemHeight = (containerHeight - horizontalMargin) / rowCount;
            // Each column gets an equal share of the width left after columnCount + 1 margins, and
            // the image height follows from the aspect-ratio dimension.
            int itemWidth = Math.round(((float)(containerWidth - (containerMargin * (columnCount + 1))) / (float)(columnCount)));
            int calcHeight = Math.round((float)itemWidth * imageRatio);

            // Decrease the image width until it lets all the contents fit.
            while (calcHeight > itemHeight)
            {
                // Each extra column narrows every cell and so lowers calcHeight; the loop stops at
                // the first column count whose image fits the row height, and that width goes to
                // the adapter.
                columnCount++;
                itemWidth = Math.round(((float) (containerWidth - (containerMargin * (columnCount + 1)))) / (float) (columnCount));
                calcHeight = Math.round((float) itemWidth * imageRatio);
            }

            // The cell keeps the image height rather than the full row height, so cells keep the
            // image's aspect ratio.
            itemHeight = calcHeight;

            final int bottomMargin = containerMargin / 2;
            // The decoration is added only once, so a rebuild from refreshSection does not stack a
            // second bottom margin on every item.
            if (puzzleRecycler.getItemDecorationCount() == 0)
            {
                puzzleRecycler.addItemDecoration(new RecyclerView.ItemDecoration()
                {
                    @Override
                    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
                    {
                        outRect.bottom = bottomMargin;
                    }
                });
            }

            //  load as horizontal grid
            gridLayout = new GridLayoutManager(this, rowCount, RecyclerView.HORIZONTAL, false);
            // A horizontal GridLayoutManager spans across its height, so rowCount is the number of
            // rows, and items fill each column before the grid scrolls sideways.
            puzzleRecycler.setLayoutManager(gridLayout);
            puzzleRecycler.setHasFixedSize(true);
            // Cell width and height are fixed into the adapter here, so any size change needs a
            // new adapter.
            puzzleAdapter = new PuzzleListAdapter(shopItems, itemWidth, itemHeight, this, this);
            puzzleRecycler.setAdapter(puzzleAdapter);
        }
    }

    /**
     * Views are looked up only on first use, because this runs from the delayed task after
     * setContentView has already run in onCreate.
     */
    private void showSection(PuzzleListSection section)
    {
        if(contentHolder == null)
            contentHolder = (LinearLayout) this.findViewById(R.id.pnlContentHolder);
        if(puzzleRecycler == null)
            puzzleRecycler = (RecyclerView) this.findViewById(R.id.puzzleSection);

        this.section = section;
        // A non-empty title is first tried as a string resource name and falls back to the raw
        // text; the title image is looked up as a drawable name, and -1 is passed when none
        // matches.
        if(this.section.getTitle().length() > 0)
        {
            int resourceId = Utility.getStringId(this, this.section.getTitle());
            if(resourceId > 0)
                super.setTitleRes(resourceId);
            else
                super.setTitle(this.section.getTitle());

            resourceId = Utility.getDrawableId(this, section.getTitleImage());
            if(resourceId > 0)
                super.setTitleImage(resourceId);
            else
                super.setTitleImage(-1);
        }
        else
        {
            super.setTitleRes(-1);
            super.setTitleImage(-1);
        }
        // Content stays invisible from onCreate until this point. The dialog is created before the
        // grid so that a tap on any item finds it ready.
        super.setContentVisibility(View.VISIBLE);
        ensureItemDialog();
        populateGrid(section);
    }

    /**
     * Every failure path leaves through onBackPressed, which also finishes the activity: no
     * extras, an uninitialised database, or no section for the uuid. A missing uuid is read as the
     * empty string.
     */
    private void openFromExtras(Bundle extras)
    {
        if(extras != null)
        {
            String strUuid = extras.getString("SectionUUID", "");
            if(PuzzleListDatabase.isInitialized())
            {
                PuzzleListSection section = PuzzleListDatabase.getInstance().getSection(strUuid);
                if(section != null)
                {
                    showSection(section);
                    // Both events fire only after a successful show, so a failed open logs
                    // nothing.
                    logSectionEvent("puzzle_section_view", "open_section");
                    logItemView();
                }
                else
                {
                    onBackPressed();
                }
            }
            else
            {
                onBackPressed();
            }
        }
        else
        {
            onBackPressed();
        }
    }

    /**
     * Runs on restart. The grid is rebuilt only when the section's item count has changed, and a
     * section that is gone or now holds 3 or fewer items closes the screen instead. Any exception
     * is handed to Utility.getExceptionMessage and otherwise ignored.
     */
    private void refreshSection()
    {
        try
        {
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            if (extras != null)
            {
                if (this.section != null)
                {
                    String strUuid = extras.getString("SectionUUID", "");
                    if (PuzzleListDatabase.isInitialized())
                    {
                        if (strUuid.length() > 0)
                        {
                            PuzzleListSection section = PuzzleListDatabase.getInstance().getSection(strUuid);
                            // A section that still has the same number of items is left as it is,
                            // even if its items differ.
                            if (section == null || section.getItems().size() != this.section.getItems().size())
                            {
                                if (section != null && section.getItems().size() > 3)
                                {
                                    // Clearing the adapter is what lets populateGrid build the
                                    // grid again from the new section.
                                    puzzleAdapter = null;
                                    this.section = section;
                                    populateGrid(section);
                                }
                                else
                                {
                                    onBackPressed();
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Utility.getExceptionMessage(ex);
        }
    }

    /**
     * Opens the item's sub-items in PuzzleCategoryActivity, passing the item as JSON, after
     * clearing Glide's memory cache. Unlike the play launch, this screen stays open underneath.
     */
    private void openCategory(ShopItem item)
    {
        Intent intent = new Intent(this, PuzzleCategoryActivity.class);
        intent.putExtra("PuzzleListSectionItem", item.toJsonString());
        Glide.get(this).clearMemory();
        startActivity(intent);
        overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
    }

    /**
     * Only items where isFavorited(true) holds, or items with a price of 0, open the dialog; a tap
     * on any other item does nothing here.
     */
    private void showItemDialog(ShopItem item)
    {
        if (itemDialog != null)
            if (item.isFavorited(true) || item.getPrice() == 0)
            {
                itemDialog.bindPuzzle(item);
                itemDialog.show();
            }
    }


	// PUBLIC OVERRIDES

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // When isReady is false, the layout is never set and nothing more runs.
        if (!this.isReady())
            return;
        super.setContentView(R.layout.activity_puzzle_section);
        super.setTitleRes(-1);
        super.setTitleImage(-1);
        super.setHeaderVisibility(View.VISIBLE);
        super.setContentVisibility(View.INVISIBLE);

        final Runnable mTask = new Runnable()
        {
            @Override
            public void run()
            {
                openFromExtras(getIntent().getExtras());
            }
        };
        // The open runs 300 ms later, so the screen first shows with no title and hidden content;
        // if the activity is destroyed before then, the task is removed.
        handler.postDelayed(mTask, 300);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Passing null removes every callback and message, so neither a pending open nor a pending
        // play launch runs on a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        Glide.get(this).clearMemory();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        this.refreshSection();
    }

    @Override
    public void onBackPressed()
    {
        // finish follows the base back handling, and the slide-right animation replaces the
        // default, the reverse of the slide-left used when opening screens.
        super.onBackPressed();
        this.finish();
        overridePendingTransition(R.anim.activity_slide_to_right, R.anim.activity_leave_to_right);
    }

    @Override
    public void onPlay(ShopItem shopItem)
    {
        // Items with no sub-items go to the config dialog; items with any sub-items open the
        // category screen.
        if(shopItem.getSubItems().size() == 0)
            showItemDialog(shopItem);
        else
            openCategory(shopItem);
    }

    @Override
    public void onDelete(final ShopItem item)
    {
        // Only deletable items are handled, and only when PuzzleListDatabase.getInstance returns
        // non-null.
        if(item.isDeletable())
        {
            final PuzzleListDatabase database = PuzzleListDatabase.getInstance();
            if (database != null)
            {
                // A confirmation that is already open is reused rather than stacked, and configure
                // and show are applied to it again.
                if (confirmDialog == null)
                {
                    confirmDialog = new MessageDialog(this, true, new MessageDialog.MessageDialogListener()
                    {
                        @Override
                        public void onDismiss()
                        {
                            confirmDialog = null;
                        }

                        @Override
                        public void onButtonClick(String id)
                        {
                            if (confirmDialog != null)
                            {
                                // On "Positive", the item is removed from every database list and
                                // then from the adapter's list; the grid refreshes only if both
                                // removals succeed.
                                if (id.equalsIgnoreCase("Positive"))
                                    if (database.removeFromAllLists(item.getUuid()))
                                        if (puzzleAdapter.getItems().remove(item))
                                            puzzleAdapter.notifyDataSetChanged();
                                // Any button closes the dialog. Clearing the field here and in
                                // onDismiss makes the next delete build a new dialog.
                                confirmDialog.dismiss();
                                confirmDialog = null;
                            }
                        }
                    });
                }
                confirmDialog.configure(R.string.please_confirm, R.drawable.ic_highlight_off_white_48dp,
                        R.string.agree_to_delete_list_item, R.string.yes_sure,
                        R.drawable.ic_check_gold_48dp, R.string.cancel,
                        R.drawable.ic_clear_white_48dp, -1, -1);
                confirmDialog.show();
            }
        }
    }

    /**
     * This screen has no section picker, so the call is ignored.
     */
    @Override
    public void showSectionPicker()
    {

    }

    /**
     * Section clicks have no effect on this screen.
     */
    @Override
    public void onSectionClick(PuzzleListSection section)
    {

    }
}

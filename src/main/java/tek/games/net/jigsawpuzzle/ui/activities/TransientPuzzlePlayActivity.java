/*
 * Forwards its extras, if any, to a new PuzzlePlayActivity and finishes at once, so this screen
 * never stays in the back stack.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opens a new play screen with the same extras, so that the next puzzle starts in a fresh one.
 */
public class TransientPuzzlePlayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, PuzzlePlayActivity.class);
        if (getIntent().getExtras() != null)
            intent.putExtras(getIntent().getExtras());
        startActivity(intent);
        finish();
    }
}

/*
 * Names the commands that a game menu button can send to the play screen.
 */
package tek.games.net.jigsawpuzzle.ui.components.menuLayout;

/** What a game menu button asks the play screen to do. */
public enum MenuAction {
    SWEEP, SCATTER, AUTO_PLAY, PREVIEW_IMAGE, GHOST_IMAGE, BACKGROUND_IMAGE, MUSIC_SOUND, MAGIC_ZOOM,
    TUTORIAL, SHARE, RATE, HOME, EXIT
}

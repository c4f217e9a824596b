// Stand-in for androidx.media3.ui.PlayerView: holds the player; the stand-in player has no video to show.
package androidx.media3.ui;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;
import androidx.media3.common.Player;

/**
 * Stores the controller, buffering and resize settings without acting on them, unlike Media3,
 * which applies each to its views.
 */
public class PlayerView extends FrameLayout {
    public static final int SHOW_BUFFERING_NEVER = 0;
    public static final int SHOW_BUFFERING_WHEN_PLAYING = 1;

    private Player player;
    private boolean useController = true;
    private int showBuffering = SHOW_BUFFERING_NEVER;
    private int resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;

    public PlayerView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    public Player getPlayer() {
        return player;
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    public boolean getUseController() {
        return useController;
    }

    public void setUseController(boolean useController) {
        this.useController = useController;
    }

    public void setShowBuffering(int showBuffering) {
        this.showBuffering = showBuffering;
    }

    public int getResizeMode() {
        return resizeMode;
    }

    public void setResizeMode(int resizeMode) {
        this.resizeMode = resizeMode;
    }
}

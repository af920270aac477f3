/*
 * Shows one named high-score list for a game type and difficulty. Before that, it fetches the
 * player's name once per app run and refreshes the list from the server if it is stale. While a
 * server step is pending, the menu shows only a status label. When the callback arrives, and only
 * if this menu is still on top, it replaces itself with a new instance built from the same
 * arguments, so the content advances in stages: name, then refresh, then rows. A failed refresh
 * swaps in an instance that shows only an error message. One row is highlighted: the given place,
 * otherwise the player's saved name, otherwise an extra row for a score that did not make the
 * list.
 */
package com.welronix.bubblepopper_mcg.menu;

import com.welronix.bubblepopper_mcg.ABPApp;
import com.welronix.bubblepopper_mcg.Strings;
import com.welronix.highscores.HighScores;
import com.welronix.highscores.Score;
import com.welronix.highscores.ScoreList;
import com.welronix.highscores.ScoreListListener;
import com.welronix.highscores.ScoreTables;
import com.welronix.system.AnchorAlignment;
import com.welronix.system.Preferences;
import com.welronix.ui.View;
import com.welronix.ui.control.Menu;
import com.welronix.ui.control.MenuView;
import com.welronix.ui.node.Label;
import com.welronix.util.RGBAColor;
import com.welronix.util.Rect;

import java.text.DateFormat;
import java.util.Date;

public class LeaderboardsMenu extends Menu implements HighScores.NameResultListener, ScoreListListener {
    private byte gameType;
    private byte difficulty;
    private ScoreList list;
    private ScoreTables table;
    private String listName;
    /**
     * Zero-based row index to highlight, or -1 when there is none.
     */
    private int place;
    /**
     * Score of the game just played, or -1 when only browsing.
     */
    private long score;

    public LeaderboardsMenu(MenuView menuView, byte gType, byte difficulty, String listName) {
        super(menuView, "", false);
        gameType = gType;
        this.difficulty = difficulty;
        this.listName = listName;
        // Setting both to -1 marks browsing mode, in which the highlight falls back to matching
        // the saved name.
        place = -1;
        score = -1;
        addContent();
    }

    /**
     * Used after a game, where finalPlace is the zero-based row index of the new score, or -1 when
     * it did not place.
     */
    public LeaderboardsMenu(MenuView menuView, byte gType, byte difficulty, String listName,
            int finalPlace, long score) {
        super(menuView, "", false);
        gameType = gType;
        this.difficulty = difficulty;
        this.listName = listName;
        place = finalPlace;
        this.score = score;
        addContent();
    }

    /**
     * Error-only instance: no list is loaded and the other fields keep their defaults.
     */
    public LeaderboardsMenu(MenuView menuView) {
        super(menuView, "", false);
        addTextArea(Strings.getString("REFRESH_FAILED_STR"), AnchorAlignment.HCENTER);
    }

    /**
     * table is null on every new instance, so the lookup runs on each rebuild. gotNameFromServer
     * is static, so the name step happens at most once per app run.
     */
    private void addContent() {
        if (!ABPApp.gotNameFromServer) {
            addLabel(Strings.getString("CONTACTING_SERVER_STR"), AnchorAlignment.HCENTER);
            getNameFromServer();
        } else {
            if (table == null) {
                table = HighScores.getInstance().get(gameType, difficulty);
                list = table.getScoreList(listName);
                if (list.isStale()) {
                    // Hit the server
                    list.addListener(this);
                    addLabel(Strings.getString("REFRESHING_SCORES_STR"),AnchorAlignment.HCENTER);
                    table.refresh();
                    return;
                }
            }
            doAddContent();
        }
    }

    /**
     * Seeds an empty saved name when none exists. The static flag is set before the request, so
     * the instance built in nameReturned skips this step and moves on to the score list.
     */
    private void getNameFromServer() {
        // Ask the server for the player's name
        if (Preferences.getSharedPreferences().getString("savedName") == null) {
            Preferences.getSharedPreferences().set("savedName","");
        }
        ABPApp.gotNameFromServer = true;
        HighScores.getInstance().fetchNameFromServer(this);
    }

    /**
     * An empty list still shows a last-game row below the message when a score was passed in.
     */
    private void doAddContent() {
        if (list.getScoreCount() == 0) {
            addLabel(Strings.getString("NO_SCORES_STR"));
        }
        
        View highlightView = null;
        DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
        String savedName = Preferences.getSharedPreferences().getString("savedName");
        
        for (int i = 0; i < list.getScoreCount(); i++) {
            Score scoreEntry = list.getScoreAt(i);
            View temp = createRow(Integer.toString(i + 1) + ". ", scoreEntry.getName(), Long
                    .toString(scoreEntry.getScore()), df.format(scoreEntry.getDate()));
            addMenuItem(temp);
            // A place match takes priority. In browsing mode, the first row whose name equals a
            // non-empty saved name is highlighted instead.
            if (i == place) {
                highlightView = temp;
            } else if (savedName != null && !savedName.isEmpty() && place == -1
                               && score == -1 && scoreEntry.getName().equals(savedName) && highlightView == null) {
                highlightView = temp;
            }
        }
        // Runs when place is -1 or past the end of the list; the extra row uses "--." and today's
        // date.
        if (highlightView == null && score != -1) {
            // We're showing the user some other score that doesn't place.
            // Create a special row for it
            highlightView = createRow("--. ", Strings.getString("LAST_GAME_STR"), Long
                    .toString(score), df.format(new Date()));
            addMenuItem(highlightView);
        }
        if (highlightView != null) {
            // Highlight the row with a translucent orange view.
            Rect highlightRect = new Rect.Int(highlightView.getX(), highlightView.getY(), highlightView
                    .getWidth(), highlightView.getHeight());
            View highlight = new View(highlightRect);
            highlight.setBackgroundColor(RGBAColor.getOrangeColor());
            highlight.setOpacity(.90f);
            addMenuItem(highlight, null, false);
            // The highlight covers the row's rectangle and then trades places with the row in the
            // item list.
            switchItems(indexOfItem(highlight), indexOfItem(highlightView));
        }
    }

    /**
     * The row spans the full menu width, the score label sits against the right edge and the name
     * label takes the rest. With a width of 300 and a 60 px score, the score goes at x=240 and the
     * name gets 240 px. The row height comes from the name label.
     */
    private View createRow(String place, String name, String score, String date) {
        View container = new View(new Rect.Int(0, 0, getWidth(), 0));
        Label placeAndNameLabel = new Label(" " + place + name);
        placeAndNameLabel.sizeToFit();
        Label scoreLabel = new Label(score);
        scoreLabel.sizeToFit();

        scoreLabel.setPosition(container.getWidth() - scoreLabel.getWidth(), 0);

        placeAndNameLabel.setWidth(container.getWidth() - scoreLabel.getWidth());

        container.addChild(placeAndNameLabel);
        container.addChild(scoreLabel);
        container.setHeight(placeAndNameLabel.getHeight());

        return container;
    }

    @Override
    public void nameReturned(String name, int error) {
        // The name is saved only on success and when non-empty, cut to 15 characters. The rebuild
        // below happens even on error, and because the flag is already set the new instance goes
        // straight to the scores.
        if (error == HighScores.GET_NAME_NO_ERROR && (name != null && !name.isEmpty())) {
            Preferences.getSharedPreferences().set("savedName", name.length() > 15 ? name.substring(0, 15) : name);
        }
        if (parent != null && parent.getTopMenu() == this) {
            parent.replaceMenu(new LeaderboardsMenu(parent, gameType, difficulty, listName, place, score),
                    false);
        }
    }

    @Override
    public void dataRefreshed(ScoreList list) {
        // The listener is removed first so the list stops holding this menu. If another menu is on
        // top, the refreshed data is not shown here.
        list.removeListener(this);
        if (parent != null && parent.getTopMenu() == this) {
            parent.replaceMenu(new LeaderboardsMenu(parent, gameType, difficulty, listName, place, score),
                    false);
        }
    }

    @Override
    public void refreshFailed(ScoreList list) {
        list.removeListener(this);
        if (parent != null && parent.getTopMenu() == this) {
            parent.replaceMenu(new LeaderboardsMenu(parent), false);
        }
    }

    public boolean isListNamed(String name) {
        // Returns false for a null listName instead of throwing.
        return listName != null && listName.equals(name);
    }
}

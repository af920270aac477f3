/*
 * Builds the about screen, which shows a version line, an optional demo label, the creator
 * credits, a tappable logo and a shuffled list of credit names. The version line joins the app's
 * version name with the build string, whose closing character is swapped for a suffix chosen from
 * the app's demo, buy-now and mcg flags. The logo counts its touch releases. checkForCheats reads
 * that count when it is called and, at exactly 10, 12, 14, 16 or 18, flips one of five static game
 * flags and shows a prompt.
 */
package com.welronix.bubblepopper_mcg.menu;

import com.welronix.bubblepopper_mcg.ABPApp;
import com.welronix.bubblepopper_mcg.Strings;
import com.welronix.bubblepopper_mcg.dialog.PromptView;
import com.welronix.system.AnchorAlignment;
import com.welronix.system.layout.Layout;
import com.welronix.ui.control.Menu;
import com.welronix.ui.control.MenuView;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.node.Sprite;

import java.util.Arrays;
import java.util.Comparator;

public class AboutMenu extends Menu {
    private ClickingSprite concreteLogo;

    public AboutMenu(MenuView view) {
        super(view, Strings.getString("APPLICATION_TITLE_STR"), false);
        // Falls back to "(Dev Build )" when there is no build dictionary or no "buildversion" key,
        // so the value normally ends with a closing parenthesis.
        String buildVersion = Layout.getBuild() == null ? "(Dev Build )" : Layout.getBuild().getString("buildversion", "(Dev Build )");
        // Drops the last character and appends a suffix that carries its own ")", so "(Dev Build
        // )" becomes "(Dev Build F)" for a full non-mcg build. An empty build string would make
        // substring(0, -1) throw.
        buildVersion = buildVersion.substring(0, buildVersion.length()-1)+getBuildLetter();
        
        String version = Strings.getString("VERSION_STR")+" "+ABPApp.getABPApp().getVersionName()+" "+buildVersion;

        addLabel(version, AnchorAlignment.HCENTER);
        
        if (ABPApp.getABPApp().demoMode) {
            addLabel(Strings.getString("DEMO_STR"), 2);
        }
        
        addLabel(Strings.getString("CREATED_BY_STR"),AnchorAlignment.HCENTER);
        // The logo is added as a menu item so that it receives touches; its count is the only
        // input checkForCheats reads.
        concreteLogo = new ClickingSprite("logo.ctx");
        addMenuItem(concreteLogo,AnchorAlignment.HCENTER);
        addLabel(Strings.getString("URL_STR"), AnchorAlignment.HCENTER);
        
        addTextArea(Strings.getString("INCOMPETECH_STR"), AnchorAlignment.HCENTER);
        addTextArea(Strings.getString("FLASHKIT_STR"), AnchorAlignment.HCENTER);
        addLabel("");

        addLabel(Strings.getString("CREDITS_STR"), AnchorAlignment.HCENTER, "ui.HelpSubHeaderLabel");
        // Random comparator, used to shuffle the credits
        Comparator<String> comparer = new Comparator<String>() {
            @Override
            public int compare(String object1, String object2) {
                // Returns -1 or 1 at random and never 0, ignoring both strings, so the order the
                // sort produces depends only on the random sequence.
                return ABPApp.rand.nextBoolean() ? -1 : 1;
            }
        };
        String[] names = new String[] {"Avery Stone", "Blake Harlow", "Casey Winter", "Drew Fenwick", 
                "Elliot Marsh", "Finley Crane", "Harper Vale", "Jesse Lorne", "Kendall Reeve", "Logan Brooke", "Morgan Ashby",
                "Noel Carden", "Parker Wynn", "Quinn Holloway", "Riley Thorne", "Sage Whitby" };
        // Each of the five passes draws fresh coin flips and reorders the array again; the labels
        // below follow whatever order remains.
        Arrays.sort(names,comparer);
        Arrays.sort(names,comparer);
        Arrays.sort(names,comparer);
        Arrays.sort(names,comparer);
        Arrays.sort(names,comparer);
        
        for (int i = 0; i < names.length; i++) {
            addLabel(names[i], AnchorAlignment.HCENTER);
        }
    }

    /**
     * Demo builds get "DBN)" when buyNowURL is set, otherwise "D)"; non-demo builds get "M)" when
     * mcg is set, otherwise "F)".
     */
    private String getBuildLetter() {
        ABPApp app = ABPApp.getABPApp();
        return app.demoMode ? (app.buyNowURL != null ? "DBN)" : "D)") : (app.mcg ? "M)" : "F)");
    }

    /**
     * Only an exact count triggers anything, so counts between the thresholds or above 18 do
     * nothing. The count is not reset here, so a second call at the same count flips the same flag
     * back: for example, 10 taps and a call turn the mini-game flag on, and another call without a
     * tap turns it off.
     */
    public void checkForCheats() {
        if (concreteLogo.count == 10) {
            ABPApp.cheatMiniGames = !ABPApp.cheatMiniGames;
            if (ABPApp.cheatMiniGames) {
                PromptView.prompt("Mini Game cheat activated", PromptView.STYLE_OK);
            } else {
                PromptView.prompt("Mini Game cheat disabled", PromptView.STYLE_OK);
            }
        } else if (concreteLogo.count == 12) {
            ABPApp.cheatEasyLevels = !ABPApp.cheatEasyLevels;
            if (ABPApp.cheatEasyLevels) {
                PromptView.prompt("Easy Levels cheat activated", PromptView.STYLE_OK);
            } else {
                PromptView.prompt("Easy Levels cheat disabled", PromptView.STYLE_OK);
            }
        } else if (concreteLogo.count == 14) {
            ABPApp.cheatLoseQuick = !ABPApp.cheatLoseQuick;
            if (ABPApp.cheatLoseQuick) {
                PromptView.prompt("Lose quick cheat activated", PromptView.STYLE_OK);
            } else {
                PromptView.prompt("Lose quick cheat disabled", PromptView.STYLE_OK);
            }
        } else if (concreteLogo.count == 16) {
            ABPApp.cheatTimeQuick = !ABPApp.cheatTimeQuick;
            if (ABPApp.cheatTimeQuick) {
                PromptView.prompt("Time quick cheat activated", PromptView.STYLE_OK);
            } else {
                PromptView.prompt("Time quick cheat disabled", PromptView.STYLE_OK);
            }
        } else if (concreteLogo.count == 18) {
            ABPApp.cheatNoPauseButton = !ABPApp.cheatNoPauseButton;
            if (ABPApp.cheatNoPauseButton) {
                PromptView.prompt("You can no longer click on the pause button.", PromptView.STYLE_OK);
            } else {
                PromptView.prompt("You can now click on the pause button.", PromptView.STYLE_OK);
            }
        }
    }

    /**
     * Interaction is enabled so touches reach it. Each touch release adds one to count and returns
     * true to consume the event.
     */
    static class ClickingSprite extends Sprite {
        public int count = 0;

        public ClickingSprite(String imageName) {
            super(imageName);
            setInteractionEnabled(true);
        }

        @Override
        public boolean touchUp(TouchEvent.Touch touch, TouchEvent event) {
            count++;
            return true;
        }
    }
}

/*
 * Runs a two-step game setup. Three mode buttons each sit alone in their own container view.
 * Clicking a mode moves the shared highlight sprite behind that button and adds easy, medium and
 * hard buttons below it in the same container. It also strips difficulty buttons from any
 * previously chosen mode, restacks every item and animates the moves. Clicking a difficulty starts
 * the game with the stored mode and the difficulty derived from the tag.
 */
package com.welronix.bubblepopper_mcg.menu;

import com.welronix.bubblepopper_mcg.ABPApp;
import com.welronix.bubblepopper_mcg.menuview.SetupGameMenuContainer;
import com.welronix.bubblepopper_mcg.scene.DarkenButton;
import com.welronix.system.AnchorAlignment;
import com.welronix.system.layout.Layout;
import com.welronix.ui.View;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.ScaleAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.control.Button;
import com.welronix.ui.control.Menu;
import com.welronix.ui.control.MenuView;
import com.welronix.ui.node.Sprite;
import com.welronix.util.Point;

import java.util.Vector;

public class SetupGameMenu extends Menu implements Button.Listener {
    public static final int CLASSIC_TAG = 0;

    public static final int TIMED_TAG = 1;

    public static final int SAM_TAG = 2;

    public static final int EASY_TAG = 3;

    public static final int MEDIUM_TAG = 4;

    public static final int HARD_TAG = 5;

    /**
     * Scratch point overwritten for each view animated in rearrangeButtons; it is static, so all
     * instances write to the same object.
     */
    private static Point tempPoint = new Point.Int(0, 0);

    private int largeHeight;
    private int smallHeight;
    /**
     * -1 until a mode is chosen. Difficulty buttons only exist after a mode is set, so the mode
     * passed to the game scene is never -1.
     */
    private int modeSelected = -1;
    
    public SetupGameMenu(MenuView parent) {
        super(parent, "SETUP", false);
        // Both heights are used only for non-English buttons, and only to pad a background that is
        // shorter than the target.
        largeHeight = Layout.getDefaultProperties().getChildDictionary("ui.MenuContainer.TopOnlyContainer", true).getInt("largeHeight");
        smallHeight = Layout.getDefaultProperties().getChildDictionary("ui.MenuContainer.TopOnlyContainer", true).getInt("smallHeight");
        addMenuItem(createButtonInView(SAM_TAG, "ui.Button.SetupSAM"), AnchorAlignment.HCENTER);
        addMenuItem(createButtonInView(CLASSIC_TAG, "ui.Button.SetupClassic"), AnchorAlignment.HCENTER);
        addMenuItem(createButtonInView(TIMED_TAG, "ui.Button.SetupTimed"), AnchorAlignment.HCENTER);
    }

    /**
     * The container starts with exactly one child. rearrangeButtons relies on this, treating any
     * container with more than one child as holding leftover difficulty buttons.
     */
    private View createButtonInView(int tag, String style) {
        View container = new View();
        Button button = new DarkenButton("", style, !ABPApp.getABPApp().isEnglish);
        button.addListener(this);
        button.tag = tag;
        ABPApp.nonEnglishDarkenButton(button);
        if (!ABPApp.getABPApp().isEnglish) {
            if (largeHeight > button.getHeight()) {
                ((DarkenButton) button).padBackgroundToHeight(largeHeight);
            }
        }
        container.addChild(button);
        container.sizeToFit();
        return container;
    }

    @Override
    public void buttonClicked(Button button) {
        clickedMenuButton(button.tag, button);
    }

    @Override
    protected void clickedMenuButton(int tag, Button button) {
        // Clicking the already selected mode returns early, so its difficulty buttons are not
        // added a second time.
        if (tag == modeSelected) {
            return;
        }
        if (tag == CLASSIC_TAG) {
            // The three mode branches differ only in the value stored in modeSelected.
            Sprite highlight = ((SetupGameMenuContainer) parent.getParentNode()).getHighlightSprite();
            // The highlight must leave its old container before rearrangeButtons runs. Sent to the
            // back, it sat at child index 0, so stripping children from index 1 would otherwise
            // delete the old mode button instead of the highlight.
            highlight.removeFromParent();
            modeSelected = CLASSIC_TAG;
            rearrangeButtons(button);
            View buttonContainer = (View) button.getParentNode();
            buttonContainer.addChild(highlight);
            buttonContainer.sendChildToBack(highlight);
            // Centers the highlight horizontally over the button, level with its top.
            highlight.setPosition((button.getWidth() / 2) - (highlight.getWidth() / 2), 0);
        } else if (tag == TIMED_TAG) {
            Sprite highlight = ((SetupGameMenuContainer) parent.getParentNode()).getHighlightSprite();
            highlight.removeFromParent();
            modeSelected = TIMED_TAG;
            rearrangeButtons(button);
            View buttonContainer = (View) button.getParentNode();
            buttonContainer.addChild(highlight);
            buttonContainer.sendChildToBack(highlight);
            highlight.setPosition((button.getWidth() / 2) - (highlight.getWidth() / 2), 0);
        } else if (tag == SAM_TAG) {
            Sprite highlight = ((SetupGameMenuContainer) parent.getParentNode()).getHighlightSprite();
            highlight.removeFromParent();
            modeSelected = SAM_TAG;
            rearrangeButtons(button);
            View buttonContainer = (View) button.getParentNode();
            buttonContainer.addChild(highlight);
            buttonContainer.sendChildToBack(highlight);
            highlight.setPosition((button.getWidth() / 2) - (highlight.getWidth() / 2), 0);
        } else {
            // Difficulty tags 3, 4 and 5 map to 0, 1 and 2; for example, MEDIUM_TAG gives 4 - 3 =
            // 1.
            ABPApp.gotoGameScene((byte)this.modeSelected,(byte) (tag - 3));
        }
    }

    /**
     * Each difficulty button is centered in the mode button's container and stacked below the
     * previous button with a gap of getPadding().
     */
    private void rearrangeButtons(Button button) {
        View view = (View) button.getParentNode();
        int padding = getPadding();

        Button easyButton = new DarkenButton("", "ui.Button.SetupEasy", !ABPApp.getABPApp().isEnglish);
        ABPApp.nonEnglishDarkenButton(easyButton);
        if (!ABPApp.getABPApp().isEnglish) {
            if (smallHeight > easyButton.getHeight()) {
                ((DarkenButton) easyButton).padBackgroundToHeight(smallHeight);
            }
        }
        easyButton.tag = EASY_TAG;
        easyButton.addListener(this);
        easyButton.setX((view.getWidth() / 2) - (easyButton.getWidth() / 2));
        easyButton.setY(button.getRect().bottomEdge() + padding);

        Button mediumButton = new DarkenButton("", "ui.Button.SetupMedium", !ABPApp.getABPApp().isEnglish);
        ABPApp.nonEnglishDarkenButton(mediumButton);
        if (!ABPApp.getABPApp().isEnglish) {
            if (smallHeight > mediumButton.getHeight()) {
                ((DarkenButton) mediumButton).padBackgroundToHeight(smallHeight);
            }
        }
        mediumButton.tag = MEDIUM_TAG;
        mediumButton.addListener(this);
        mediumButton.setX((view.getWidth() / 2) - (mediumButton.getWidth() / 2));
        mediumButton.setY(easyButton.getRect().bottomEdge() + padding);

        Button hardButton = new DarkenButton("", "ui.Button.SetupHard", !ABPApp.getABPApp().isEnglish);
        ABPApp.nonEnglishDarkenButton(hardButton);
        if (!ABPApp.getABPApp().isEnglish) {
            if (smallHeight > hardButton.getHeight()) {
                ((DarkenButton) hardButton).padBackgroundToHeight(smallHeight);
            }
        }
        hardButton.tag = HARD_TAG;
        hardButton.addListener(this);
        hardButton.setX((view.getWidth() / 2) - (hardButton.getWidth() / 2));
        hardButton.setY(mediumButton.getRect().bottomEdge() + padding);

        view.addChild(easyButton);
        view.addChild(mediumButton);
        view.addChild(hardButton);
        // The container grows to enclose the three new buttons before the menu is restacked.
        view.sizeToFit();

        // Animate the new buttons into existance
        animateIn(easyButton, 1);
        // Delay indices 1 to 3 stagger the buttons by 0.1 s each.
        animateIn(mediumButton, 2);
        animateIn(hardButton, 3);

        Vector<View> toAnimate = new Vector<View>();
        Vector<Integer> oldYs = new Vector<Integer>();
        // Relayout the menu
        View lastView = null;
        // Every item after the first is placed padding below the previous item's bottom, and its
        // old y is recorded for the animation.
        for (int i = 0; i < getItemCount(); i++) {
            View nextView = getItem(i);
            // The current container is skipped because it now holds the new difficulty buttons.
            if (nextView.getNumberOfChildren() != 1 && nextView != view) {
                // Remove difficulty buttons left over from a previous selection
                // and resize the containing view
                while (nextView.getNumberOfChildren() > 1) {
                    nextView.removeChildAt(1);
                }
                nextView.sizeToFit();
            }
            if (lastView != null) {
                toAnimate.addElement(nextView);
                oldYs.addElement(new Integer(nextView.getY()));
                nextView.setY(lastView.getRect().bottomEdge() + padding);
            }
            lastView = nextView;
        }
        // force the topview to be the correct size now
        ((View) view.getParentNode()).sizeToFit();
        
        // Now that the layout is complete, move the views to where they used to be 
        // and animate them back to the current positions
        for (int i = 0; i < toAnimate.size(); i++) {
            View oldView = toAnimate.elementAt(i);
            int oldY = oldYs.elementAt(i).intValue();
            // Captures the new laid-out position as the move target before restoring the old y, so
            // each view slides in 0.3 s from where it was to where it now belongs.
            tempPoint.set(oldView.getX(), oldView.getY());
            oldView.setY(oldY);
            oldView.addAction(new MoveAction(.3f,oldView,tempPoint));
        }
    }

    
    /**
     * Anchoring at the center makes the button grow from its middle. It starts at scale 0, waits
     * 0.1*delayIndex s (0.2 s for index 2), then runs three scale steps through the shared value
     * table using the slower times.
     */
    private void animateIn(Button button, int delayIndex) {
        float[] times = ABPApp.SCALE_TIME_SLOWER;
        float[] scaleValues = ABPApp.SCALE_VALUES_TO_ONE;
        button.setAnchorPoint(.5f, .5f);
        button.setScale(0, 0);
        button.addAction(new SequenceAction(
                new WaitAction(.1f * delayIndex),
                new ScaleAction(times[0],button,scaleValues[0],scaleValues[1]),
                new ScaleAction(times[1],button,scaleValues[1],scaleValues[2]),
                new ScaleAction(times[2],button,scaleValues[2],scaleValues[3])));
    }
}

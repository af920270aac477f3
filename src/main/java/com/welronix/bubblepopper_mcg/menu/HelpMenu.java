/*
 * Builds the help page from localized instruction strings: a section header, a short intro, three
 * game-mode entries and six specials entries. Five specials show one bubble image taken from the
 * bubbles atlas, and the needle entry draws a NeedleSpecial game object instead. Mode sub-headers
 * use a separate label style when the app language is "chinese". Any menu button click resets the
 * two tutorial-shown preferences and confirms this with a prompt.
 */
package com.welronix.bubblepopper_mcg.menu;

import com.welronix.bubblepopper_mcg.ABPApp;
import com.welronix.bubblepopper_mcg.Strings;
import com.welronix.bubblepopper_mcg.dialog.PromptView;
import com.welronix.bubblepopper_mcg.game.special.NeedleSpecial;
import com.welronix.system.AnchorAlignment;
import com.welronix.system.Preferences;
import com.welronix.ui.View;
import com.welronix.ui.control.Button;
import com.welronix.ui.control.Menu;
import com.welronix.ui.control.MenuView;
import com.welronix.ui.node.AtlasSprite;
import com.welronix.ui.node.AtlasSpriteGroup;
import com.welronix.ui.node.Label;

public class HelpMenu extends Menu {
    
    public HelpMenu(MenuView view) {
        super(view, Strings.getString("HELP_STR"), false);
                
        addSectionHeader(Strings.getString("HELP_STR"));
        addTextArea(Strings.getInstructionsString("HELP_START_STR"), AnchorAlignment.HCENTER);
        addLabel("");
        
        addSectionHeader(Strings.getInstructionsString("MODES_STR"));
        boolean chinese = ABPApp.getABPApp().language.equals("chinese");
        // Only the three mode titles switch style for Chinese; the specials titles in addSpecial
        // always use the help sub-header style.
        addLabel(Strings.getInstructionsString("CLASSIC_STR"), AnchorAlignment.HCENTER, chinese ? "ui.ChineseNameSubHeader" : "ui.HelpSubHeaderLabel");
        addTextArea(Strings.getInstructionsString("CLASSIC_TEXT_STR"), AnchorAlignment.HCENTER);
        addLabel("");
        
        addLabel(Strings.getInstructionsString("TIMED_STR"), AnchorAlignment.HCENTER, chinese ? "ui.ChineseNameSubHeader" : "ui.HelpSubHeaderLabel");
        addTextArea(Strings.getInstructionsString("TIMED_TEXT_STR"), AnchorAlignment.HCENTER);
        addLabel("");
        
        addLabel(Strings.getInstructionsString("SAM_STR"), AnchorAlignment.HCENTER, chinese ? "ui.ChineseNameSubHeader" : "ui.HelpSubHeaderLabel");
        addTextArea(Strings.getInstructionsString("SAM_TEXT_STR"), AnchorAlignment.HCENTER);
        addLabel("");
        
        addSectionHeader(Strings.getInstructionsString("SPECIALS_STR"));
        
        addSpecial("BUBBLE_GUM_STR", "powerup_bubblegum.png", "BUBBLE_GUM_TEXT_STR");
        addLabel("");
        
        addSpecial("BUBBLE_SWAP_STR", "powerup_colorswap.png", "BUBBLE_SWAP_TEXT_STR");
        addLabel("");
        
        addSpecial("HORIZ_STR", "powerup_directional_hori.png", "HORIZ_TEXT_STR");
        addLabel("");
        
        addSpecial("VERT_STR", "powerup_directional_vert.png", "VERT_TEXT_STR");
        addLabel("");
        
        addSpecial("BOMB_STR", "powerup_bomb.png", "BOMB_TEXT_STR");
        addLabel("");
        
        addNeedleSpecial("NEEDLES_STR", "NEEDLES_TEXT_STR");
    }
    
    /**
     * The label is sized to its text, and if it is wider than the menu it is clamped to the menu
     * width and centered. The wrapper row is 9/7 of the label height, so a 28 px label gives a 36
     * px row (28*9 = 252, 252/7 = 36) with the extra space below the text.
     */
    private void addSectionHeader(String string) {
        Label label = new Label(string, "ui.DemoScreen.label");
        label.sizeToFit();
        if (label.getWidth() > getWidth()) {
            label.setWidth(getWidth());
            label.setAlignment(AnchorAlignment.HCENTER);
        }
        View temp = new View();
        temp.addChild(label);
        temp.sizeToFit();
        temp.setHeight(label.getHeight()*9/7);
        addMenuItem(temp, AnchorAlignment.HCENTER);
    }

    /**
     * title and text are instruction-string keys and name is a frame in the bubbles atlas. The
     * group is set to the one sprite's size so the menu centers it by that width.
     */
    private void addSpecial(String title, String name, String text) {
        addLabel(Strings.getInstructionsString(title), AnchorAlignment.HCENTER, "ui.HelpSubHeaderLabel");
        AtlasSpriteGroup temp = new AtlasSpriteGroup("bubbles_atlas.atlas");
        AtlasSprite child = new AtlasSprite(name, temp);
        temp.setSize(child.getWidth(), child.getHeight());
        addMenuItem(temp, AnchorAlignment.HCENTER);
        addTextArea(Strings.getInstructionsString(text), AnchorAlignment.HCENTER);
    }
    
    /**
     * The group is pushed down by 1/8 of its height, and the wrapper grows by 1/4, which leaves
     * equal margins above and below. For a 40 px needle, y becomes 5 and the wrapper becomes 50
     * px. Unlike addSpecial, the description here is added as a label.
     */
    private void addNeedleSpecial(String title, String text) {
        addLabel(Strings.getInstructionsString(title), AnchorAlignment.HCENTER, "ui.HelpSubHeaderLabel");
        AtlasSpriteGroup temp = new AtlasSpriteGroup("bubbles_atlas.atlas");
        NeedleSpecial special = new NeedleSpecial(0, 0, false, temp, false);
        temp.setSize(special.getWidth(), special.getHeight());
        View tempView = new View();
        tempView.addChild(temp);
        tempView.sizeToFit();
        temp.setY(temp.getHeight()/8);
        tempView.setHeight(tempView.getHeight()+temp.getHeight()/4);
        addMenuItem(tempView, AnchorAlignment.HCENTER);
        addLabel(Strings.getInstructionsString(text), AnchorAlignment.HCENTER);
    }

    /**
     * Ignores tag and button; clearing both flags makes both tutorials show again on their next
     * trigger.
     */
    @Override
    protected void clickedMenuButton(int tag, Button button) {
        Preferences.getSharedPreferences().set("shownTimerTut", false);
        Preferences.getSharedPreferences().set("shownBubbleTut", false);
        PromptView.prompt(Strings.getString("TUTS_WERE_RESET_STR"), PromptView.STYLE_OK);
    }
}

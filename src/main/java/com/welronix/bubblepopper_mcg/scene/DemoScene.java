/*
 * Full-screen demo prompt with a scaled background, an optional buy button, a "maybe later" button
 * and a wrapped message. Button taps are routed through buttonClicked by tag: buy opens the
 * purchase flow, and "maybe later" either pops this scene or goes to the main scene depending on
 * the constructor flags. The escape key always pops the scene with the same downward transition.
 */
package com.welronix.bubblepopper_mcg.scene;

import com.welronix.bubblepopper_mcg.ABPApp;
import com.welronix.bubblepopper_mcg.Strings;
import com.welronix.system.AnchorAlignment;
import com.welronix.system.ConcreteFont;
import com.welronix.system.FlurryInterface;
import com.welronix.ui.Director;
import com.welronix.ui.Scene;
import com.welronix.ui.control.Button;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.event.TrackballEvent;
import com.welronix.ui.node.Label;
import com.welronix.ui.node.Sprite;

public class DemoScene extends Scene implements Button.Listener
{

    
private static final int BUY_TAG = 0;
private static final int NO_THANKS_TAG = 1;

    private boolean quit;
    private boolean endGame;

    
    public DemoScene(boolean gotoMainMenuWhenDone, boolean quitWhenDone, boolean endOfGame, int leaderBoardPos, String leaderboardName)
    {
        Sprite mainMenuBack = new Sprite("demoscreen_back.ctx");
        // Each axis is scaled separately to the screen size, and only when the image is larger
        // than the screen in at least one dimension.
        if(mainMenuBack.getWidth() > Director.screenSize.width  || mainMenuBack.getHeight() > Director.screenSize.height)
        {
            mainMenuBack.setScaleX((float)Director.screenSize.width/(mainMenuBack.getWidthf()));
            mainMenuBack.setScaleY((float)Director.screenSize.height/(mainMenuBack.getHeightf()));
        }
        this.addChild(mainMenuBack);
        
        quit = quitWhenDone;
        endGame = endOfGame;
        
         Button buyButton = null;
         
         // The buy button exists only in buy-now mode; when it is absent, buttonClicked never sees
         // BUY_TAG.
         if(ABPApp.getABPApp().demoBuyNowMode)
         {
              // Text is empty in English, and darkening is turned on only for non-English.
              buyButton = new DarkenButton(ABPApp.getABPApp().isEnglish ? "" : Strings.getString("BUY_NOW_STR"), "ui.Button.DemoBuy", !ABPApp.getABPApp().isEnglish);
             ABPApp.nonEnglishDarkenButton(buyButton);
             buyButton.tag = BUY_TAG;
             // Bottom-right corner with a margin of a tenth of the button size; a 100-wide button
             // on a 480-wide screen gets x 370. The position uses the size from before sizeToFit.
             buyButton.setPosition((Director.screenSize.width-(buyButton.getWidth()*11/10)), (Director.screenSize.height-(buyButton.getHeight()*11/10)));
             this.addChild(buyButton);
             buyButton.addListener(this);
            buyButton.sizeToFit();
         }
          
          Button noButton;
          if(buyButton != null)
          {
              noButton = new DarkenButton(ABPApp.getABPApp().isEnglish ? "" : Strings.getString("MAYBE_LATER_NE_STR"), "ui.Button.DemoNo", !ABPApp.getABPApp().isEnglish);
             ABPApp.nonEnglishDarkenButton(noButton);
              noButton.tag = NO_THANKS_TAG;
              // Bottom-left, inset by a fifth of the button width and using the same bottom margin
              // as the buy button.
              noButton.setPosition((noButton.getWidth()*2/10), (Director.screenSize.height-(noButton.getHeight()*11/10)));
              this.addChild(noButton);
             noButton.addListener(this);
             noButton.sizeToFit();
          }
          else
          {
              noButton = new DarkenButton(ABPApp.getABPApp().isEnglish ? "" : Strings.getString("MAYBE_LATER_NE_STR"), "ui.Button.DemoNo", !ABPApp.getABPApp().isEnglish);
             ABPApp.nonEnglishDarkenButton(noButton);
             noButton.tag = NO_THANKS_TAG;
             noButton.setPosition((noButton.getWidth()*2/10), (Director.screenSize.height-(noButton.getHeight()*11/10)));
             this.addChild(noButton);
            noButton.addListener(this);
            noButton.sizeToFit();
          }

          Label adText = new Label(Strings.getString("NO_ADS_NE_STR"));
            adText.setFont(ConcreteFont.getFont("demo_text_font"));
            // Leaves room for the buttons by taking 2.5 button widths off the screen width; 480
            // minus 250 gives a 230-wide text block.
            adText.setWidth((int)(Director.screenSize.width-(noButton.getWidth()*2.5)));
            adText.setWraps(true);
            adText.sizeToFit();
        adText.setAlignment(AnchorAlignment.HCENTER);
        adText.setAnchorPoint(.5f, 0.0f);
        // Centered horizontally through the 0.5 anchor, with y set to the screen height minus the
        // text height.
        adText.setPosition(Director.screenSize.width/2, (Director.screenSize.height-adText.getHeight()));
        
        this.addChild(adText);
    }
    
    public void buttonClicked(Button button)
    {
        switch(button.tag)
        {
            case BUY_TAG:
                FlurryInterface.logFlurryEvent("Demo - clicked on buy button", null);
                ABPApp.getABPApp().gotoBuyNow();
                break;
            case NO_THANKS_TAG:
                FlurryInterface.logFlurryEvent("Demo - clicked No Thanks", null);
                
                    // Either flag pops back to the previous scene with a downward slide; otherwise
                    // control goes to the main scene.
                    if(quit || endGame)
                    {
                        Director.popScene(new ABPTransition(.4f, ABPTransition.DOWN));
                    }
                    else
                    {
                        ABPApp.getABPApp().gotoMainScene();
                    }
                break;
        }
    }

    
    public boolean trackballEvent(TrackballEvent event)
    {
        // Returning false leaves trackball events unconsumed.
        return false;
    }
    
    public boolean escapePressed(KeyEvent message)
    {
       // Pops unconditionally, ignoring quit and endGame, and returns true to consume the key.
       Director.popScene(new ABPTransition(.4f, ABPTransition.DOWN));
       return true;
    }
    
}

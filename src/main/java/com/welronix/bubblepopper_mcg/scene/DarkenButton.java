/*
 * Button that can tint its image grey while pressed and can pad its background up to a target
 * height.
 */
package com.welronix.bubblepopper_mcg.scene;

import com.welronix.ui.control.Button;
import com.welronix.util.Insets;
import com.welronix.util.RGBAColor;

public class DarkenButton extends Button
{
    private static final RGBAColor greyColor = new RGBAColor(0.7f, 0.7f, 0.7f, 1);
    private boolean shouldDarken;
    
    public DarkenButton(String style, boolean extendsDefaultStyle, boolean darken)
    {
        super(style, extendsDefaultStyle);
        shouldDarken = darken;
    }
    
    public DarkenButton(String text, String style, boolean darken)
    {
        super(text, style);
        shouldDarken = darken;
    }
    
     protected void stateChanged(int newState)
    {
        super.stateChanged(newState);
        // Only when enabled, tints the image with 0.7 grey on STATE_CLICKED and resets it to white
        // on every other state.
        if(shouldDarken)
            if (newState == STATE_CLICKED)
               buttonImage.setColor(greyColor);
            else
                buttonImage.setColor(RGBAColor.getWhiteColor());
    }
     
     public void padBackgroundToHeight(int height)
     {
         
          // Computed before setHeight, since that changes getHeight; a target of 60 on a 40-high
          // button gives 10, applied to both states.
          int toAdd = (height-this.getHeight())/2;
         this.setBackgroundInsetsForState(STATE_NORMAL, new Insets.Int(0,0,toAdd,0));
         this.setBackgroundInsetsForState(STATE_CLICKED, new Insets.Int(0,0,toAdd,0));
         this.setHeight(height);
     }
}

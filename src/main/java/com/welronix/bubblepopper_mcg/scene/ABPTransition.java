/*
 * Slides two scenes vertically over the transition's duration, keeping the incoming scene joined
 * edge to edge with the outgoing one so both move as one strip. Each scene setter adds a foam
 * divider sprite at the edge where the two scenes meet. render places both scenes from the elapsed
 * time, and isDone restores positions and removes the dividers once the base class reports done.
 * Both scene setters must run before render or isDone, since those read both scenes and both
 * dividers.
 */
package com.welronix.bubblepopper_mcg.scene;

import com.welronix.ui.Scene;
import com.welronix.ui.node.Sprite;
import com.welronix.ui.transition.Transition;

import javax.microedition.khronos.opengles.GL10;

public class ABPTransition extends Transition
{

    private boolean finished;
    Sprite inSeemCover;
    Sprite outSeemCover;
    public static final int UP = 0; 
    public static final int DOWN = 1;
    
    /**
     * An even value (UP) moves the scenes toward negative y and an odd value (DOWN) toward
     * positive y.
     */
    int direction = 0;
    
    public ABPTransition(float duration, int direction)
    {
        super(duration);
        this.direction = direction;
    }

    public boolean shouldUpdateOutScene()
    {
        return false;
    }

    public boolean shouldUpdateInScene()
    {
        return false;
    }

    public void render(GL10 gl)
    {  
        // Offset grows linearly from 0 to the outgoing scene's full height; with height 480 at
        // half the duration, pY is 240.
        int pY = (int)(outScene.getHeight()*((double)(elapsed/duration)));
        
        if((direction % 2) == 0)
        {
            outScene.setPosition(0, -pY);
            // The incoming scene sits one full height behind the outgoing one, so at pY 240 it is
            // at y 240 and reaches 0 when pY equals the height.
            inScene.setPosition(0, -pY+outScene.getHeight());
        }
        else
        {
            outScene.setPosition(0, pY);
            inScene.setPosition(0, pY-outScene.getHeight());
        }
        inScene.render(gl);
        if(!finished)
            outScene.render(gl);
    }
    
    public void setOutScene(Scene outScene)
    {
        this.outScene = outScene;
        outSeemCover = new Sprite("foam_divider.ctx");
        outSeemCover.setAnchorPoint(.5f, 0);
        outSeemCover.setScaleX(1.2f);
        outScene.addChild(outSeemCover);
                
        // Anchor y 0 and an offset of minus half the sprite height center the divider on the edge
        // that faces the incoming scene.
        if((direction % 2) == 0)
            outSeemCover.setY(outScene.getHeight()-outSeemCover.getHeight()/2);
        else
            outSeemCover.setY(-outSeemCover.getHeight()/2);
    }
    
    public void setInScene(Scene inScene)
    {
        this.inScene = inScene;
         inSeemCover = new Sprite("foam_divider.ctx");
        inSeemCover.setAnchorPoint(.5f, 0);
        inSeemCover.setScaleX(1.2f);
        inScene.addChild(inSeemCover);
        // Mirrors setOutScene, so this divider lands on the same seam from the other side.
        if((direction % 2) != 0)
            inSeemCover.setY(inScene.getHeight()-inSeemCover.getHeight()/2);
        else
            inSeemCover.setY(-inSeemCover.getHeight()/2);
        
    }

    public boolean isDone()
    {
        if(done && !finished)
             finish();
        return done;
    }
    
    private void finish()
    {
        outScene.setPosition(0, 0);
        outScene.removeChild(outSeemCover);
        inScene.setPosition(0, 0);
        inScene.removeChild(inSeemCover);
    }
    
}

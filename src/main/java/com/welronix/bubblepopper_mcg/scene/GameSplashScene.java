/*
 * Splash scene that plays a full-screen frame animation and shows a progress value that grows with
 * time but never runs ahead of the loading steps reported so far. addMainSprite must be called
 * before startFullScreenAnimation, which uses the sprite. When the animation ends, the scene shows
 * a loading label and passes itself to preloadGameResources on a new thread. update only advances
 * while running is set, and sceneDidAppear sets it. onComplete fires once, after the animation has
 * ended, finish has been called and progress reaches 1.
 */
package com.welronix.bubblepopper_mcg.scene;

import com.welronix.bubblepopper_mcg.ABPApp;
import com.welronix.bubblepopper_mcg.Strings;
import com.welronix.system.Image;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Director;
import com.welronix.ui.Scene;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.SpriteAnimation;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.node.Label;
import com.welronix.ui.node.Sprite;

import java.util.Vector;

public class GameSplashScene extends Scene
{
    /**
     * Number of steps reported as done; curStep / numSteps is the ceiling that progress may not
     * pass.
     */
    private int curStep;
    private int numSteps;
    private Sprite fullScreenAnimation;
    /**
     * Progress units per second, read from layout; at the 0.5 default an uncapped bar fills in two
     * seconds.
     */
    private float speed;
    private float progress;
    private Runnable onComplete;
    private boolean running;
    /**
     * Set by the animation's final callback; it and finishedLoadingOtherImages must both be true
     * before completion.
     */
    private boolean finishedAnimation;
    private boolean finishedLoadingOtherImages;

    public GameSplashScene(Runnable onComplete, int numSteps)
    {
        super("app.GameSplashScene");
        this.onComplete = onComplete;
        this.speed = setupNode();
        // One extra step makes the first slice available before any loading step is reported:
        // numSteps 3 gives 4 steps and an initial ceiling of 1/4.
        this.numSteps = numSteps + 1;
        this.curStep = 1;
        // Guards negative input: -5 becomes -4 above and then 1 here.
        if (this.numSteps <= 0) this.numSteps = 1;
    }
    
    private float setupNode()
    {
        float speed;
        // The dictionary is looked up by the scene's style; without one, speed is 0 and progress
        // never moves.
        LayoutDictionary sDict = Layout.getDefaultProperties().getChildDictionary(style, false);
        if (sDict == null)
        {
            System.out.println("No game splash screen layout dictionary!");
            speed = 0;
        }
        else
        {
            speed = sDict.getFloat("gameSplashSpeed", 0.5f);
        }
        return speed;
    }
    
    protected void layout()
    {
        super.layout();
        setupNode();
    }
    
    public void sceneDidAppear(boolean animated)
    {
        running = true;
    }
    
    public void increaseProgress()
    {
        curStep++;
        if(curStep > numSteps)
        {
            curStep = numSteps;
            System.out.println("ERROR: Progress bar overflowing");
        }
        
    }
    
    /**
     * Raises the ceiling to 1 and marks loading done, so update can finish on the following
     * frames.
     */
    public void finish(){
        curStep = numSteps;
        finishedLoadingOtherImages = true;
    }
    
    protected void update(float dt)
    {
        super.update(dt);
        if(running){
            // With speed 0.5, dt 0.1 and progress 0.2 this gives 0.25.
            float newProgress = progress + speed * dt;
            // Progress can only reach 1 once curStep equals numSteps, and finish guarantees that.
            if (finishedLoadingOtherImages && finishedAnimation && newProgress >= 1.0f)
            {
                // Cleared before the callback so onComplete cannot run a second time.
                running = false;
                onComplete.run();
            }
            else
            {
                // With curStep 1 of 4 the ceiling is 0.25, so time alone cannot carry the bar past
                // it.
                float maxProgress = (float)curStep / numSteps;
                if(newProgress > maxProgress){
                    newProgress = maxProgress;
                }
                setProgress(newProgress);
            }
        }
    }

    
    protected void setProgress(float progress)
    {
        if (progress < 0) progress = 0;
        if (progress > 1) progress = 1;
        if (progress != this.progress)
        {
            this.progress = progress;
        }
    }
    
    public float getProgress()
    {
        return progress;
    }
    
    public void addMainSprite(Image firstImage){
        fullScreenAnimation = new Sprite(firstImage);
        addChild(fullScreenAnimation);
        // A sprite narrower than the screen is stretched on each axis separately, so its aspect
        // ratio can change: a 240x320 image on a 480x800 screen gets scales 2 and 2.5. Otherwise
        // the sprite is centered at its own size.
        if(fullScreenAnimation.getWidth() < Director.screenSize.width){
            fullScreenAnimation.setScaleX(Director.screenSize.width  / fullScreenAnimation.getWidthf());
            fullScreenAnimation.setScaleY(Director.screenSize.height / fullScreenAnimation.getHeightf());
            System.out.println("Scaling: " + fullScreenAnimation.getScaleX() + "," + fullScreenAnimation.getScaleY());
        }
        else{
            fullScreenAnimation.setPosition(getWidth() / 2 - fullScreenAnimation.getWidth() / 2, getHeight() / 2 - fullScreenAnimation.getHeight() / 2);
        }
    }
    
    public void startFullScreenAnimation(){
        Vector<String> frames = new Vector<String>();
        // Uses every second frame, 0 through 22: twelve frames at 0.075 s take 0.9 s, followed by
        // a 0.05 s pause before the callback.
        for(int i=0; i < 23;i=i+2){
            frames.addElement("bpsplash" + i + ".ctx");
        }
        fullScreenAnimation.addAction(new SequenceAction(new SpriteAnimation(0.075f, fullScreenAnimation, frames), new WaitAction(0.05f), new CallFunctionAction(new Runnable()
        {
            public void run()
            {
                finishedAnimation = true;
                Label child = new Label(Strings.getString("LOADING_STR"));
                child.sizeToFit();
                child.setY(getHeight() - child.getHeight() * 2);
                child.setX(getWidth() / 2 - child.getWidth() / 2);
                addChild(child);
                
                // Splash frames are released before preloading starts on a background thread, so
                // this callback returns at once and update keeps moving the bar meanwhile.
                ABPApp.getABPApp().throwAwaySplashAnimations();
                new Thread() {
                    public void run()
                    {
                        ABPApp.getABPApp().preloadGameResources(GameSplashScene.this);
                    }
                }.start();
            }
        })));
    }
    
    public void sceneDidDisappear(boolean animated) {
        // Removes every child, including the loading label, and drops the sprite reference;
        // showing the animation again needs addMainSprite first.
        removeAllChildren();
        this.fullScreenAnimation = null;
    }
}

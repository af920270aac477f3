/*
 * Runs the game's title screen: a gradient background with a title and bubble overlay sprites,
 * buttons placed from the "ui.MainScene" layout dictionary, and decorative bubbles that rise on a
 * self-rescheduling timer and pop when touched. Button clicks arrive in buttonClicked and are
 * dispatched by tag. Menu buttons either slide a menu container up over the title content
 * (gotoNewMenuFromTitleScreen), swap one container for another (replaceMenu), or slide it back
 * down (revertToMainScreen). The menuContainer field is the shared state that picks the path: it
 * is null while the title screen is showing. During each animated wipe the scene's interaction is
 * switched off for MENU_WIPE_TIME, and the static tempPoint and tempPoint2 are scratch points set
 * just before each use.
 */
package com.welronix.bubblepopper_mcg.scene;

import com.welronix.bubblepopper_mcg.ABPApp;
import com.welronix.bubblepopper_mcg.Strings;
import com.welronix.bubblepopper_mcg.dialog.PromptView;
import com.welronix.bubblepopper_mcg.game.Bubble;
import com.welronix.bubblepopper_mcg.game.GameBoard;
import com.welronix.bubblepopper_mcg.game.action.AtlasSpriteAnimation;
import com.welronix.bubblepopper_mcg.game.statistics.Statistics;
import com.welronix.bubblepopper_mcg.menu.HelpMenu;
import com.welronix.bubblepopper_mcg.menu.LeaderboardsMenu;
import com.welronix.bubblepopper_mcg.menu.SetupGameMenu;
import com.welronix.bubblepopper_mcg.menuview.ABPMenuContainer;
import com.welronix.bubblepopper_mcg.menuview.GradientView;
import com.welronix.bubblepopper_mcg.menuview.InfoMenuContainer;
import com.welronix.bubblepopper_mcg.menuview.LeaderboardMenuContainer;
import com.welronix.bubblepopper_mcg.menuview.SetupGameMenuContainer;
import com.welronix.bubblepopper_mcg.util.Sound;
import com.welronix.marketing.AdView;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Director;
import com.welronix.ui.Node;
import com.welronix.ui.Scene;
import com.welronix.ui.Texture2D;
import com.welronix.ui.View;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.ScaleAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.control.Button;
import com.welronix.ui.control.Menu;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.event.TrackballEvent;
import com.welronix.ui.node.AtlasSprite;
import com.welronix.ui.node.AtlasSpriteGroup;
import com.welronix.ui.node.Sprite;
import com.welronix.util.Point;
import com.welronix.util.RGBAColor;

import java.util.Vector;

/**
 * Every button made by createButton registers this scene as its listener, so all title-screen and
 * menu-switch clicks are handled in buttonClicked.
 */
public class MainScene extends Scene implements Button.Listener
{

    /**
     * Top, middle and bottom colours for the gradient backgrounds; this class itself only passes
     * the MAIN set, together with MAIN_PERCENT, to GradientView in addMainContent.
     */
    public static final RGBAColor MAIN_BACKGROUND_TOP_COLOR = new RGBAColor(0.3764705882f, 0.6705882353f, 0.8235294118f, 1.0f);
    public static final RGBAColor MAIN_BACKGROUND_MIDDLE_COLOR = new RGBAColor(0.431372549f, 0.8705882353f, 0.9725490196f, 1.0f);
    public static final RGBAColor MAIN_BACKGROUND_BOTTOM_COLOR = new RGBAColor(0.2039215686f, 0.4352941176f, 0.7490196078f, 1.0f);

    public static final RGBAColor INFO_BACKGROUND_TOP_COLOR = new RGBAColor(0.9921568627f, 0.2980392157f, 0.6f, 1.0f);
    public static final RGBAColor INFO_BACKGROUND_MIDDLE_COLOR = new RGBAColor(0.9803921569f, 0.4705882353f, 0.6901960784f, 1.0f);
    public static final RGBAColor INFO_BACKGROUND_BOTTOM_COLOR = new RGBAColor(0.7843137255f, 0.2666666667f, 0.2901960784f, 1.0f);

    public static final RGBAColor SCORES_BACKGROUND_TOP_COLOR = new RGBAColor(1.0f, 0.8862745098f, 0.1137254902f, 1.0f);
    public static final RGBAColor SCORES_BACKGROUND_MIDDLE_COLOR = new RGBAColor(1.0f, 0.6313725490f, 0.2470588235f, 1.0f);
    public static final RGBAColor SCORES_BACKGROUND_BOTTOM_COLOR = new RGBAColor(1.0f, 0.6313725490f, 0.2470588235f, 1.0f);

    public static final RGBAColor SETUP_BACKGROUND_TOP_COLOR = new RGBAColor(0.1098039216f, 0.5333333333f, 1.0f, 1.0f);
    public static final RGBAColor SETUP_BACKGROUND_MIDDLE_COLOR = new RGBAColor(0.2470588235f, 0.8745098039f, 1.0f, 1.0f);
    public static final RGBAColor SETUP_BACKGROUND_BOTTOM_COLOR = new RGBAColor(0.2470588235f, 0.8745098039f, 1.0f, 1.0f);

    /**
     * Duration of a full menu wipe. The same value is used for the slide of the containers and the
     * foam, and for the wait before the scene's interaction is re-enabled, so input stays blocked
     * until the slide ends.
     */
    public static final float MENU_WIPE_TIME = 0.4f;
    public static final float MAIN_PERCENT = 1.f / 6.f;
    public static final float INFO_PERCENT = 0.30208334f;
    public static final float SCORES_PERCENT = 1.f;
    public static final float SETUP_PERCENT = 1.f;
    /**
     * Extra duration of the foam's second, short move after the wipe, before the foam is removed
     * from the scene.
     */
    public static final float FOAM_EXTRA_TIME = 0.05f;

    /**
     * Button tags compared in buttonClicked. BACK_TAG is also passed as the stagger index to
     * animateIn, giving a delay of 4 * 0.1 = 0.4, equal to MENU_WIPE_TIME.
     */
    public static final int LEADERBOARD_TAG = 0;
    public static final int INFO_TAG = 1;
    public static final int SOUND_ON_TAG = 2;
    public static final int SOUND_OFF_TAG = 3;
    public static final int BACK_TAG = 4;
    public static final int MORE_GAMES_TAG = 5;
    public static final int BUY_NOW_TAG = 6;
    public static final int FACEBOOK_TAG = 7;
    public static final int TWITTER_TAG = 8;
    public static final int CONCRETE_TAG = 9;
    public static final int PLAY_TAG = 10;
    public static final int RESUME_TAG = 11;
    public static final int NEWGAME_TAG = 12;
    public static final int EXIT_TAG = 13;


    /**
     * Shared scratch points, overwritten just before each call that takes them. touchEvent also
     * receives its touch location in tempPoint.
     */
    private static Point tempPoint = new Point.Int(0, 0);
    private static Point tempPoint2 = new Point.Int(0, 0);

    /**
     * Holds the background gradient, the title and the play, resume and new-game buttons (plus the
     * English buy-now button), so one move slides all of them together.
     */
    private View mainScreenContent;
    /**
     * The menu container currently shown over the title screen, or null when the title screen
     * itself is showing.
     */
    private ABPMenuContainer menuContainer;
    private View socialButtonsView;
    private Button soundOnButton;
    private Button soundOffButton;
    private Button exitButton;
    private Button moreGamesButton;
    private Button nonEnglishBuyButton;
    /**
     * The layout positions read in addMainContent are kept so that revertToMainScreen and the
     * play-button animation can put buttons back where the layout placed them.
     */
    private Point nonEnglishBuyPos;
    private Point playPos;
    private Button playButton;
    private Point resumePos;
    private Button resumeButton;
    private Point newGamePos;
    private Button newGameButton;
    private Button backButton;

    /**
     * Only attached to the scene while a wipe is running; every transition re-adds it, moves it
     * across the screen and removes it afterwards.
     */
    private Sprite foamSeperator;

    private Sprite leftBubbles;
    private Sprite rightBubbles;
    private Sprite bottomBubbles;

    /**
     * Y coordinate the play button slides to, and the one the resume and new-game buttons start
     * from, when Play is pressed with an existing game board.
     */
    private int inBubblesY;

    private AtlasSpriteGroup bubblesGroup;

    /**
     * Scale for the left-hand buttons and the back, sound and exit buttons; a 0 from the layout is
     * replaced by 1.
     */
    private float leftButtonsScale;
    /**
     * Buttons animated in and out as a group by animateButtonsIn and animateButtonsOut; only
     * buttons created with addToScene set are added, and the sound buttons are taken out again.
     */
    private Vector<Button> currentButtons;

    /**
     * The ad view attached to rightBubbles by setNewAdView; it is replaced, not stacked, when a
     * new one arrives.
     */
    private AdView adView;

    private Point moreGamesPos;

    /**
     * Builds the whole scene first, then selects and starts the title music; setMusic is called
     * before playMusic so the right track plays.
     */
    public MainScene()
    {
        super();
        addMainContent();
        Sound.setMusic("mainz.ogg");
        Sound.playMusic();
    }

    /**
     * Returns false while the scene is mid-wipe, because the wipe turns interaction off. With a
     * menu showing and interactive, a stack of one menu returns to the title screen and a deeper
     * stack pops one menu. A menu container that is itself not interactive makes the key go
     * unhandled.
     */
    public boolean escapePressed(KeyEvent e)
    {
        if (!isInteractionEnabled())
            return false;
        if (menuContainer != null)
        {
            if (menuContainer.isInteractionEnabled())
            {
                if (menuContainer.getMenuStackSize() == 1)
                {
                    revertToMainScreen(true);
                }
                else
                {
                    menuContainer.popMenu(true);
                }
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            // With no menu showing, demo mode leaves for the demo scene; otherwise the base Scene
            // decides what escape does.
            if (ABPApp.getABPApp().demoMode)
            {
                ABPApp.getABPApp().gotoDemoScene(false, true, false, -1, "");
                return true;
            }
            return super.escapePressed(e);
        }
    }

    /**
     * Builds every node of the title screen from the layout dictionary and schedules the first
     * bubble. The order of addChild calls here is the initial child order that later
     * sendChildToBack calls rearrange.
     */
    private void addMainContent()
    {
        mainScreenContent = new View();

        // All positions, offsets and sizes below come from this dictionary, read by key.
        LayoutDictionary mainSceneDict = Layout.getDefaultProperties().getChildDictionary("ui.MainScene", false);
        leftButtonsScale = mainSceneDict.getFloat("leftButtonsScale");
        // A 0 is treated as a missing entry, so the left buttons default to full size.
        if (leftButtonsScale == 0.f)
            leftButtonsScale = 1.f;

        View backgroundView = new GradientView(MAIN_PERCENT, MAIN_BACKGROUND_TOP_COLOR, MAIN_BACKGROUND_MIDDLE_COLOR, MAIN_BACKGROUND_BOTTOM_COLOR);

        leftBubbles = new Sprite("left_overlay.ctx");
        rightBubbles = new Sprite("right_overlay.ctx");
        bottomBubbles = new Sprite("bottom_overlay.ctx");

        // The social view covers the screen from bottomBubblesHeightForSocial down to the bottom
        // edge. On a 600-high screen with a value of 400, its rect is y 400 with height 200.
        socialButtonsView = new View();
        socialButtonsView.setRect(0, mainSceneDict.getInt("bottomBubblesHeightForSocial"), Director.screenSize.width, Director.screenSize.height - mainSceneDict.getInt("bottomBubblesHeightForSocial"));

        Sprite title = new Sprite("abp_title.ctx");

        // The left overlay is shifted left by its offset, the right one is aligned to the right
        // edge and then shifted by its own offset, and the bottom one is centred horizontally and
        // sits flush on the bottom edge.
        leftBubbles.setX(-mainSceneDict.getInt("leftOverlayXOffset"));
        rightBubbles.setX(Director.screenSize.width - rightBubbles.getWidth() + mainSceneDict.getInt("rightOverlayXOffset"));
        bottomBubbles.setX(Director.screenSize.width / 2 - bottomBubbles.getWidth() / 2);
        bottomBubbles.setY(Director.screenSize.height - bottomBubbles.getHeight());
        title.setPosition(Director.screenSize.width / 2 - title.getWidth() / 2 + mainSceneDict.getInt("mainTitleOffset"), 10);

        mainScreenContent.addChild(backgroundView);
        mainScreenContent.addChild(title);
        addChild(mainScreenContent);
        addChild(leftBubbles);
        addChild(rightBubbles);
        addChild(bottomBubbles);
        addChild(socialButtonsView);

        // Widens the bottom overlay by bottomBubblesXExtra pixels. For a 400-wide sprite and an
        // extra of 40, scaleAmount is 40 / 400 + 1 = 1.1, giving 440. The anchor is centred for
        // the scale and then reset to the top-left.
        if (mainSceneDict.getInt("bottomBubblesXExtra") != 0)
        {
            float scaleAmount = (mainSceneDict.getInt("bottomBubblesXExtra") / bottomBubbles.getWidthf()) + 1.0f;
            bottomBubbles.setAnchorPoint(0.5f, 0);
            bottomBubbles.setScaleX(scaleAmount);
            bottomBubbles.setAnchorPoint(0, 0);
        }


        // Must exist before the first createButton call with addToScene set, because that call
        // appends to it.
        currentButtons = new Vector<Button>();

        // Leaderboard and info start on screen and belong to the animated group.
        createButton("ui.Button.MainLeaderboard", "leaderboardPos", mainSceneDict, LEADERBOARD_TAG, true, leftButtonsScale);
        createButton("ui.Button.MainInfo", "infoPos", mainSceneDict, INFO_TAG, true, leftButtonsScale);

        // In exit-button mode the sound buttons use their own layout key, and only the one
        // matching the current sound state is attached. The exit button takes the back position,
        // because the back button only appears after the exit button is hidden.
        if(shouldUseExitButton())
        {
            soundOnButton = createButton("ui.Button.MainSoundOn", "soundPosNoMCG", mainSceneDict, SOUND_ON_TAG, false, leftButtonsScale);
            soundOffButton = createButton("ui.Button.MainSoundOff", "soundPosNoMCG", mainSceneDict, SOUND_OFF_TAG, false, leftButtonsScale);

            if (Sound.getSoundsEnabled())
                this.addChild(soundOnButton);
            else 
                this.addChild(soundOffButton);

            exitButton = createButton("ui.Button.MainExit", "backPos", mainSceneDict, EXIT_TAG, false, leftButtonsScale);
            this.addChild(exitButton);
        }
        else
        {
            // Otherwise the sound buttons share the back position. addToScene attaches only the
            // one matching the sound state, and both are then taken out of currentButtons, because
            // animateBackButtonIn and animateBackButtonOut handle them apart from the group.
            soundOnButton = createButton("ui.Button.MainSoundOn", "backPos", mainSceneDict, SOUND_ON_TAG, Sound.getSoundsEnabled(), leftButtonsScale);
            soundOffButton = createButton("ui.Button.MainSoundOff", "backPos", mainSceneDict, SOUND_OFF_TAG, !Sound.getSoundsEnabled(), leftButtonsScale);

            currentButtons.removeElement(soundOnButton);
            currentButtons.removeElement(soundOffButton);
        }

        // Created detached; it is only shown by animateBackButtonIn when a menu opens.
        backButton = createButton("ui.Button.MainBack", "backPos", mainSceneDict, BACK_TAG, false, leftButtonsScale);

        // The English buy-now button goes inside mainScreenContent, so it slides with it. The
        // non-English one further down is a direct scene child and is hidden and restored
        // separately.
        if (((ABPApp.getABPApp().demoBuyNowMode) && (ABPApp.getABPApp().isEnglish)))
        {
            Button buyNowButton = createButton("ui.Button.MainBuyNow", "buyNowPos", mainSceneDict, BUY_NOW_TAG, false, 1.0f);
            mainScreenContent.addChild(buyNowButton);
        }
        Button facebookButton = createButton("ui.Button.MainFacebook", "facebookPos", mainSceneDict, FACEBOOK_TAG, false, 1.0f);
        Button twitterButton = createButton("ui.Button.MainTwitter", "twitterPos", mainSceneDict, TWITTER_TAG, false, 1.0f);
        Button concreteButton = createButton("ui.Button.MainConcrete", "concretePos", mainSceneDict, CONCRETE_TAG, false, 1.0f);


        socialButtonsView.addChild(facebookButton);
        socialButtonsView.addChild(twitterButton);
        socialButtonsView.addChild(concreteButton);

        // The more-games button uses a generic image with a localised title when the app is not
        // English. Its anchor is reset to the top-left after createButton centred it, and its
        // layout position is kept for revertToMainScreen.
        if(ABPApp.getABPApp().mcg)
        {
            moreGamesButton = createButton(ABPApp.getABPApp().isEnglish ? "ui.Button.MainMoreGames" : "ui.Button.DemoNo", "moreGamesPos", mainSceneDict, MORE_GAMES_TAG, false, 1.f, true);
            if(!ABPApp.getABPApp().isEnglish)
                moreGamesButton.setTitle(Strings.getString("MCG_STR"));
            this.addChild(moreGamesButton);
            moreGamesButton.setAnchorPoint(0,0);
            moreGamesPos = mainSceneDict.getPoint("moreGamesPos");
        }
        if((ABPApp.getABPApp().demoBuyNowMode) && (!ABPApp.getABPApp().isEnglish))
        {
            nonEnglishBuyButton = createButton("ui.Button.DemoNo", "buyNowPos", mainSceneDict, BUY_NOW_TAG, false, 1.0f, true);
            nonEnglishBuyButton.setTitle(Strings.getString("BUY_NOW_STR"));
            this.addChild(nonEnglishBuyButton);
            nonEnglishBuyButton.setAnchorPoint(0,0);

            nonEnglishBuyPos = mainSceneDict.getPoint("buyNowPos");
        }          
        
        // Play, resume and new game live in mainScreenContent. Resume and new game stay hidden
        // until Play is pressed while a game board exists.
        playButton = createButton("ui.Button.MainPlay", "playPos", mainSceneDict, PLAY_TAG, false, 1.f, true);
        mainScreenContent.addChild(playButton);
        resumeButton = createButton("ui.Button.ResumeGame", "resumePos", mainSceneDict, RESUME_TAG, false, 1.f, true);
        mainScreenContent.addChild(resumeButton);
        newGameButton = createButton("ui.Button.NewGame", "newGamePos", mainSceneDict, NEWGAME_TAG, false, 1.f, true);
        mainScreenContent.addChild(newGameButton);

        resumeButton.visible = false;
        newGameButton.visible = false;

        playPos = mainSceneDict.getPoint("playPos");
        resumePos = mainSceneDict.getPoint("resumePos");
        newGamePos = mainSceneDict.getPoint("newGamePos");

        playButton.setPosition(playPos);
        resumeButton.setPosition(resumePos);
        newGameButton.setPosition(newGamePos);

        // Resume and new game start from this height when they are revealed in buttonClicked.
        inBubblesY = mainSceneDict.getInt("inBubblesY");

        // The foam divider is anchored at its horizontal centre and stretched to 1.2 times its
        // width. It is not attached here; each transition adds it.
        foamSeperator = new Sprite("foam_divider.ctx");
        foamSeperator.setAnchorPoint(.5f,0);
        foamSeperator.setX(foamSeperator.getWidth() / 2);
        foamSeperator.setScaleX(1.2f);

        // The bubble group is added after the overlays and buttons; every decorative bubble is
        // created inside it, and touchEvent searches only its children.
        bubblesGroup = new AtlasSpriteGroup("bubbles_atlas.atlas");
        this.addChild(bubblesGroup);

        // The first bubble appears after a random wait of 0 up to but not including 4; spawnBubble
        // then schedules its own next call, so bubbles keep coming while the scene runs.
        addAction(new SequenceAction(
                new WaitAction(ABPApp.rand.nextFloat()*4.f),
                new CallFunctionAction(
                        new Runnable()
                        {
                            public void run()
                            {
                                spawnBubble();
                            }
                        }
                        )
                        ));
    }

    private boolean shouldUseExitButton()
    {
        // An exit button is only shown without the more-games button and on a 1024x600 screen.
        if (ABPApp.getABPApp().mcg)
        {
            return false;
        }
        
        // The size must match exactly; 1024x768 or 600x1024, for example, return false. The answer
        // depends only on the app flag and the screen size, so the several callers get the same
        // result every time.
        if (Director.screenSize.width != 1024 || Director.screenSize.height != 600)
        {
            return false;
        }
        
        return true;
    }
    
    /**
     * Creates one bubble at a random x on the bottom edge (y equal to the scene height) and a
     * scale from 0.5 up to 1.5. After waiting 0 to 0.5 it moves over 1.5 to 2.5. It is removed
     * from its parent when the move ends, and the next spawn is scheduled.
     */
    private void spawnBubble()
    {
        AtlasSprite bubble = new AtlasSprite("basic_bubble.png", bubblesGroup);
        float scale = ABPApp.rand.nextFloat()+0.5f;
        // Random.nextInt needs a positive bound, so the scene must have a width above zero by the
        // time a bubble spawns.
        int x1 = ABPApp.rand.nextInt(getWidth());
        int x2 = ABPApp.rand.nextInt(getWidth());
        int x3 = ABPApp.rand.nextInt(getWidth());

        bubble.setScale(scale);
        bubble.setPosition(x1, getHeight());

        float waitTime = ABPApp.rand.nextFloat()/2.f;
        float moveTime = ABPApp.rand.nextFloat()+1.5f;

        // MoveAction gets two points: one at half the scene height with random x2, and one a full
        // bubble-height above the top edge with random x3, so the bubble leaves the screen before
        // it is removed.
        tempPoint.set(x2, getHeight()/2);
        tempPoint2.set(x3, -bubble.getHeight());
        bubble.addAction(new SequenceAction(
                new WaitAction(waitTime),
                new MoveAction(moveTime, bubble, tempPoint, tempPoint2, false),
                new CommonAction.RemoveFromParentAction(bubble)
                ));

        // Same self-scheduling step as in addMainContent; each bubble queues exactly one
        // successor.
        addAction(new SequenceAction(
                new WaitAction(ABPApp.rand.nextFloat()*4.f),
                new CallFunctionAction(
                        new Runnable()
                        {
                            public void run()
                            {
                                spawnBubble();
                            }
                        }
                        )
                        ));
    }

    /**
     * Touches first go to the base Scene. Only when it does not handle them, and only for message
     * type 0, is the first touch tested against the bubbles. The method returns true for that type
     * even when no bubble was hit.
     */
    public boolean touchEvent(TouchEvent.Touch[] touches, TouchEvent message) 
    {

        if(!super.touchEvent(touches, message))
        {
            if(message.getType() == 0)
            {
                // location is tempPoint itself, filled with the touch in scene coordinates; it
                // must not be overwritten while the iteration below runs.
                final Point location = touches[0].getLocationInView(this, tempPoint);
                bubblesGroup.iterateNodes(new Node.NodeIterator(){
                    public int iterateNode(Node node){
                        if((node instanceof AtlasSprite))
                        {
                            AtlasSprite bubble = (AtlasSprite)node;

                            // A bubble with interaction off is already popping, so it is skipped
                            // rather than popped twice.
                            if(!bubble.isInteractionEnabled())
                                return 0;

                            // The hit box reaches one bubble size left and up of the bubble's
                            // position and two sizes right and down, three times the sprite in
                            // each direction. A 20x20 bubble at (100, 200) is hit for x from 80 to
                            // 140 and y from 180 to 240.
                            if(location.getX() >= bubble.getX() - bubble.getWidth() && location.getY() >= bubble.getY() - bubble.getHeight() && location.getX() <= bubble.getX() + bubble.getWidth() * 2.0f && location.getY() <= bubble.getY() + bubble.getHeight() * 2.0f)
                            {
                                // Cancelling the rising move stops the bubble; its position from
                                // before the cancel is written back so it pops where it was
                                // touched.
                                int x1 = bubble.getX();
                                int y1 = bubble.getY();
                                bubble.cancelAllActions();
                                bubble.setPosition(x1, y1);
                                float moveTime = 0.4f; 
                                // The pop animation plays at 0.1 per frame while a separate
                                // sequence removes the bubble after 0.4.
                                bubble.addAction(new AtlasSpriteAnimation(0.1f, bubble, Bubble.POP_FRAMES));

                                bubble.addAction(new SequenceAction(
                                        new WaitAction(moveTime),
                                        new CommonAction.RemoveFromParentAction(bubble)
                                        ));

                                // Picks one of pop1 to pop5 at random, since nextInt(5) + 1 yields
                                // 1 to 5; when ABPApp.isNook() is true it always plays pop3.
                                if(!ABPApp.isNook())
                                    Sound.getSoundNamed("pop" + (ABPApp.rand.nextInt(5) + 1) + "z.ogg").play();
                                else
                                    Sound.getSoundNamed("pop3z.ogg").play();

                                // Marks the bubble as popping and counts it once in the
                                // statistics.
                                bubble.setInteractionEnabled(false);
                                Statistics.addMainScreenBubble();
                                // stop iterating once a bubble is popped
                                return -1;
                            }

                        }
                        return 0;
                    }
                });
                return true;
            }
            return false;
        }
        else
        {
            return false;
        }

    }

    /**
     * Shorthand for buttons that are never drawn with the non-English treatment.
     */
    private Button createButton(String defImg, String posName, LayoutDictionary mainSceneDict, int tag, boolean addToScene, float scale)
    {
        return createButton(defImg, posName, mainSceneDict, tag, addToScene, scale, false);
    }
    /**
     * Builds a DarkenButton at the layout point named by posName, registers this scene as listener
     * and sets its tag. The third DarkenButton argument is true only for a flagged button in a
     * non-English app, while nonEnglishDarkenButton is applied to every flagged button. addToScene
     * attaches it and adds it to currentButtons. The anchor is centred and the scale applied after
     * positioning, and callers such as the more-games button reset the anchor afterwards.
     */
    private Button createButton(String defImg, String posName, LayoutDictionary mainSceneDict, int tag, boolean addToScene, float scale, boolean nonEnglishableButton)
    {
        Button button = new DarkenButton(defImg, true, ((!ABPApp.getABPApp().isEnglish) && (nonEnglishableButton)));
        if(nonEnglishableButton)
            ABPApp.nonEnglishDarkenButton(button);

        button.setPosition(mainSceneDict.getPoint(posName));
        button.addListener(this);
        button.tag = tag;
        if(addToScene)
        {
            this.addChild(button);
            currentButtons.addElement(button);
        }
        
        button.setAnchorPoint(.5f, .5f);
        button.setScale(scale, scale);
        
        return button;
    }

    /**
     * Brings the group back when leaving a setup menu. Each button grows in with a stagger of 0.1
     * times its index, or is attached at full scale at once. The back button is then swapped for
     * the sound and exit buttons.
     */
    private void animateButtonsIn(boolean animate, float scale)
    {
        for(int i = 0; i < currentButtons.size(); i++)
        {
            Button curButton = currentButtons.elementAt(i);
            if(animate)
                animateIn(curButton, i, scale);
            else
            {
                this.addChild(curButton);
                curButton.setScale(scale, scale);
            }
        }

        animateBackButtonOut(animate, scale);
    }

    /**
     * Reverse of animateButtonsIn: each group button shrinks out with the same stagger and is
     * removed, or is removed at once. The sound and exit buttons are then swapped for the back
     * button.
     */
    private void animateButtonsOut(boolean animate, float scale)
    {
        for(int i = 0; i < currentButtons.size(); i++)
        {
            Button curButton = currentButtons.elementAt(i);
            if(animate)
                animateOut(curButton, i, scale);
            else
                this.removeChild(curButton);
        }
        animateBackButtonIn(animate, scale);
    }

    /**
     * Hides the exit button (in exit mode) and whichever sound button matches the current sound
     * state, then shows the back button. When animated, the hidden buttons shrink with no delay
     * and the back button grows after 0.4, so the two do not overlap.
     */
    private void animateBackButtonIn(boolean animate, float scale)
    {
        if(shouldUseExitButton())
        {
            if(animate)
                animateOut(exitButton, 0, scale);
            else
                removeChild(exitButton);
        }

        // The sound state picks the button to hide, which matches the one buttonClicked left
        // attached after the last toggle.
        if(Sound.getSoundsEnabled())
        {
            if(animate)
                animateOut(soundOnButton, 0, scale);
            else
                removeChild(soundOnButton);
        }
        else
        {
            if(animate)
                animateOut(soundOffButton, 0, scale);
            else
                removeChild(soundOffButton);
        }

        if(animate)
            animateIn(backButton, BACK_TAG, scale);
        else
        {
            backButton.setScale(scale, scale);
            addChild(backButton);
        }
    }

    /**
     * Mirror of animateBackButtonIn: the exit button (in exit mode) and the current sound button
     * grow in after 0.4, while the back button shrinks out at once.
     */
    private void animateBackButtonOut(boolean animate, float scale)
    {
        if(shouldUseExitButton())
        {
            if(animate)
                animateIn(exitButton, BACK_TAG, scale);
            else
            {
                exitButton.setScale(scale, scale);
                addChild(exitButton);
            }
        }

        if(Sound.getSoundsEnabled())
        {
            if(animate)
                animateIn(soundOnButton, BACK_TAG, scale);
            else
            {
                soundOnButton.setScale(scale, scale);
                addChild(soundOnButton);
            }
        }
        else
        {
            if(animate)
                animateIn(soundOffButton, BACK_TAG, scale);
            else
            {
                soundOffButton.setScale(scale, scale);
                addChild(soundOffButton);
            }
        }
        if(animate)
            animateOut(backButton, 0, scale);
        else
            removeChild(backButton);
    }

    /**
     * Attaches the button at scale 0, waits num * 0.1, then runs three ScaleActions through four
     * consecutive SCALE_VALUES_TO_ONE values multiplied by scale, timed by SCALE_TIME_SLOWER. Both
     * arrays must hold at least four values and three times. With num 4 the growth starts after
     * 0.4.
     */
    private void animateIn(Button button, int num, float scale)
    {
        float[] scaleTimes = ABPApp.SCALE_TIME_SLOWER;
        float[] scaleAmounts = ABPApp.SCALE_VALUES_TO_ONE;
        this.addChild(button);
        button.setScale(0,0);

        button.addAction(new SequenceAction(new WaitAction(num * .1f), 
                new ScaleAction(scaleTimes[0], button, scaleAmounts[0] * scale, scaleAmounts[1] * scale),
                new ScaleAction(scaleTimes[1], button, scaleAmounts[1] * scale, scaleAmounts[2] * scale),
                new ScaleAction(scaleTimes[2], button, scaleAmounts[2] * scale, scaleAmounts[3] * scale)));
    }

    /**
     * Starts from the given scale and steps through SCALE_VALUES_TO_ZERO with the
     * SCALE_TIME_FASTER times after the same num * 0.1 wait, then detaches the button itself, so
     * callers must not remove it again.
     */
    private void animateOut(Button button, int num, float scale)
    {
        float[] scaleTimes = ABPApp.SCALE_TIME_FASTER;
        float[] scaleAmounts = ABPApp.SCALE_VALUES_TO_ZERO;
        button.setScale(scale, scale);
        button.addAction(new SequenceAction(new WaitAction(num * .1f), 
                new ScaleAction(scaleTimes[0], button, scaleAmounts[0] * scale, scaleAmounts[1] * scale),
                new ScaleAction(scaleTimes[1], button, scaleAmounts[1] * scale, scaleAmounts[2] * scale),
                new ScaleAction(scaleTimes[2], button, scaleAmounts[2] * scale, scaleAmounts[3] * scale),
                new CommonAction.RemoveFromParentAction(button)));
    }


    /**
     * Opens the first menu from the title screen. The container is stored, its menu pushed without
     * animation and the container attached. Because each sendChildToBack call moves its child
     * behind the previous one, the container ends furthest back, then the title content, then the
     * foam.
     */
    private void gotoNewMenuFromTitleScreen(ABPMenuContainer menuContainer, Menu menu, boolean animate)
    {
        animateBackButtonIn(animate, leftButtonsScale);
        this.menuContainer = menuContainer;
        this.menuContainer.pushMenu(menu, false);
        this.addChild(this.menuContainer);
        foamSeperator.cancelAllActions();
        this.addChild(foamSeperator);
        this.sendChildToBack(foamSeperator);
        this.sendChildToBack(mainScreenContent);
        this.sendChildToBack(this.menuContainer);
        // The container starts below the screen by a sixth of the foam height and slides to y 0
        // while the title content slides up one screen height and is then hidden. On a 600-high
        // screen with a 90-high foam, the container starts at 615 and the foam, starting at 555,
        // rises to -60, then to -180, and is removed.
        if(animate){
            this.menuContainer.setY(Director.screenSize.height + foamSeperator.getHeight()/6);

            tempPoint.set(0, 0);
            this.menuContainer.addAction(new MoveAction(MENU_WIPE_TIME, this.menuContainer, tempPoint));
            tempPoint.set(0, -Director.screenSize.height);
            mainScreenContent.addAction(new SequenceAction(new MoveAction(MENU_WIPE_TIME, mainScreenContent, tempPoint), new CommonAction.ChangeVisibilityAction(mainScreenContent)));

            // The bottom overlay, the social view, the right overlay and the button sprites leave
            // separately over 0.16 or 0.08, each being hidden when its move ends, matching the
            // hidden state the non-animated branch sets.
            tempPoint.set(bottomBubbles.getX(), Director.screenSize.height);
            bottomBubbles.addAction(new SequenceAction(new MoveAction(0.16f, bottomBubbles, tempPoint), new CommonAction.ChangeVisibilityAction(bottomBubbles)));

            tempPoint.set(socialButtonsView.getX(), Director.screenSize.height);
            socialButtonsView.addAction(new SequenceAction(new MoveAction(0.08f, socialButtonsView, tempPoint), new CommonAction.ChangeVisibilityAction(socialButtonsView)));

            tempPoint.set(Director.screenSize.width, rightBubbles.getY());
            rightBubbles.addAction(new SequenceAction(new MoveAction(0.16f, rightBubbles, tempPoint), new CommonAction.ChangeVisibilityAction(rightBubbles)));

            foamSeperator.setPosition(Director.screenSize.width/2, Director.screenSize.height - foamSeperator.getHeight()/2);
            tempPoint.set(foamSeperator.getX(), -foamSeperator.getHeight()*2/3);
            tempPoint2.set(foamSeperator.getX(), -foamSeperator.getHeight()*2);
            foamSeperator.addAction(new SequenceAction(
                    new MoveAction(MENU_WIPE_TIME, foamSeperator, tempPoint),
                    new MoveAction(FOAM_EXTRA_TIME, foamSeperator, tempPoint2),
                    new CommonAction.RemoveFromParentAction(foamSeperator)
                    ));
            if(this.moreGamesButton != null){
                tempPoint.set(moreGamesButton.getX(), Director.screenSize.height);
                moreGamesButton.addAction(new SequenceAction(new MoveAction(0.08f, moreGamesButton, tempPoint), new CommonAction.ChangeVisibilityAction(moreGamesButton)));
            }
            if(this.nonEnglishBuyButton != null){
                tempPoint.set(nonEnglishBuyButton.getX(), Director.screenSize.height);
                nonEnglishBuyButton.addAction(new SequenceAction(new MoveAction(0.08f, nonEnglishBuyButton, tempPoint), new CommonAction.ChangeVisibilityAction(nonEnglishBuyButton)));
            }
            // Input stays off until ChangeEnabledAction runs after MENU_WIPE_TIME; escapePressed
            // checks this flag before it does anything.
            setInteractionEnabled(false);
            addAction(new SequenceAction(new WaitAction(MENU_WIPE_TIME), new CommonAction.ChangeEnabledAction(this))); 
        }
        else
        {
            // The non-animated path sets the same end state the animations reach, and detaches the
            // foam at once.
            mainScreenContent.setY(-Director.screenSize.height);
            mainScreenContent.visible = false;
            bottomBubbles.setY(Director.screenSize.height);
            bottomBubbles.visible = false;
            socialButtonsView.setY(Director.screenSize.height);
            socialButtonsView.visible = false;
            rightBubbles.setX(Director.screenSize.width);
            rightBubbles.visible = false;
            if(this.moreGamesButton != null){
                moreGamesButton.setY(Director.screenSize.height);
                moreGamesButton.visible = false;
            }
            if(this.nonEnglishBuyButton != null){
                nonEnglishBuyButton.setY(Director.screenSize.height);
                nonEnglishBuyButton.visible = false;
            }
            this.removeChild(foamSeperator);
        }

        // Only the setup menu hides the whole left button group; other menus only swap in the back
        // button and leave leaderboard and info on screen.
        if(menu instanceof SetupGameMenu){
            animateButtonsOut(animate, leftButtonsScale);
        }
        else
            animateBackButtonIn(animate, leftButtonsScale);
    }


    /**
     * Swaps the showing menu container for another without returning to the title screen. Before
     * it leaves, an info container has checkForCheats run. The new container slides up from below
     * while the old one slides up off the top and removes itself. The left button group is not
     * touched.
     */
    private void replaceMenu(ABPMenuContainer menuContainer, Menu menu, boolean animate){
        ABPMenuContainer oldMenuContainer = this.menuContainer;
        if(oldMenuContainer instanceof InfoMenuContainer)
        {
            ((InfoMenuContainer)this.menuContainer).checkForCheats();
        }
        this.menuContainer = menuContainer;
        this.menuContainer.pushMenu(menu, false);
        this.addChild(this.menuContainer);
        foamSeperator.cancelAllActions();
        this.addChild(foamSeperator);
        this.sendChildToBack(foamSeperator);
        this.sendChildToBack(oldMenuContainer);
        this.sendChildToBack(this.menuContainer);
        if(animate){
            this.menuContainer.setY(Director.screenSize.height + foamSeperator.getHeight()/6);
            tempPoint.set(0, 0);
            this.menuContainer.addAction(new MoveAction(MENU_WIPE_TIME, this.menuContainer, tempPoint));
            tempPoint.set(0, -Director.screenSize.height);
            oldMenuContainer.addAction(new SequenceAction(new MoveAction(MENU_WIPE_TIME, oldMenuContainer, tempPoint), new CommonAction.RemoveFromParentAction(oldMenuContainer)));

            foamSeperator.setPosition(Director.screenSize.width/2, Director.screenSize.height - foamSeperator.getHeight()/2);
            tempPoint.set(foamSeperator.getX(), -foamSeperator.getHeight()*2/3);
            tempPoint2.set(foamSeperator.getX(), -foamSeperator.getHeight()*2);
            foamSeperator.addAction(new SequenceAction(
                    new MoveAction(MENU_WIPE_TIME, foamSeperator, tempPoint),
                    new MoveAction(FOAM_EXTRA_TIME, foamSeperator, tempPoint2),
                    new CommonAction.RemoveFromParentAction(foamSeperator)
                    ));        
            setInteractionEnabled(false);
            addAction(new SequenceAction(new WaitAction(MENU_WIPE_TIME), new CommonAction.ChangeEnabledAction(this))); 
            // The outgoing container is clipped to its own bounds while it slides away.
            oldMenuContainer.setClippingEnabled(true);
            oldMenuContainer.setClipRect(0, 0, oldMenuContainer.getWidth(), oldMenuContainer.getHeight());
        }
        else
        {
            // Without animation the old container and the foam are detached at once.
            this.removeChild(oldMenuContainer);
            this.removeChild(foamSeperator);
        }
    }

    /**
     * Returns from a menu to the title screen. menuContainer is cleared first, so code that checks
     * it already sees the title state. Every title node is made visible again, and the play button
     * is restored while resume and new game are hidden. A menu container must be showing, which
     * holds for escapePressed and for the back button, the only callers in this class.
     */
    public void revertToMainScreen(boolean animate){
        ABPMenuContainer oldMenuContainer = this.menuContainer;
        this.menuContainer = null;    
        foamSeperator.cancelAllActions();
        this.addChild(foamSeperator);
        this.sendChildToBack(foamSeperator);
        this.sendChildToBack(mainScreenContent);
        this.sendChildToBack(oldMenuContainer);
        mainScreenContent.visible = true;
        bottomBubbles.visible = true;
        socialButtonsView.visible = true;
        rightBubbles.visible = true;

        if(this.moreGamesButton != null)
            moreGamesButton.visible = true;
        if(this.nonEnglishBuyButton != null)
            nonEnglishBuyButton.visible = true;
        playButton.visible = true;
        resumeButton.visible = false;
        newGameButton.visible = false;

        // Pending play-button animations from buttonClicked are cancelled so they cannot move or
        // hide the buttons after the reset.
        playButton.cancelAllActions();
        resumeButton.cancelAllActions();
        newGameButton.cancelAllActions();
        playButton.setPosition(playPos);

        // The old container slides down off the screen and removes itself while the title content
        // and overlays slide back. The right overlay's x is recomputed from the same layout offset
        // addMainContent used. The foam starts half above the top, sweeps down to the bottom and
        // past it, and input is blocked for the wipe.
        if(animate){

            tempPoint.set(0, Director.screenSize.height);
            oldMenuContainer.addAction(new SequenceAction(new MoveAction(MENU_WIPE_TIME, oldMenuContainer, tempPoint), new CommonAction.RemoveFromParentAction(oldMenuContainer)));
            tempPoint.set(0, 0);
            mainScreenContent.addAction(new MoveAction(MENU_WIPE_TIME, mainScreenContent, tempPoint));
            tempPoint.set(bottomBubbles.getX(), Director.screenSize.height - bottomBubbles.getHeight());
            bottomBubbles.addAction(new MoveAction(0.08f, bottomBubbles, tempPoint));
            tempPoint.set(socialButtonsView.getX(), Director.screenSize.height - socialButtonsView.getHeight());
            socialButtonsView.addAction(new MoveAction(0.16f, socialButtonsView, tempPoint));
            tempPoint.set(Director.screenSize.width - rightBubbles.getWidth() + Layout.getDefaultProperties().getChildDictionary("ui.MainScene", false).getInt("rightOverlayXOffset"), rightBubbles.getY());
            rightBubbles.addAction(new MoveAction(0.08f, rightBubbles, tempPoint));

            if(this.moreGamesButton != null){
                moreGamesButton.addAction(new MoveAction(0.16f, moreGamesButton, this.moreGamesPos));
            }
            if(this.nonEnglishBuyButton != null){
                nonEnglishBuyButton.addAction(new MoveAction(0.16f, nonEnglishBuyButton, this.nonEnglishBuyPos));
            }
            foamSeperator.setPosition(Director.screenSize.width/2, -foamSeperator.getHeight()/2);
            tempPoint.set(foamSeperator.getX(), Director.screenSize.height - foamSeperator.getHeight()/2);
            tempPoint2.set(foamSeperator.getX(), Director.screenSize.height);
            foamSeperator.addAction(new SequenceAction(
                    new MoveAction(MENU_WIPE_TIME, foamSeperator, tempPoint),
                    new MoveAction(FOAM_EXTRA_TIME, foamSeperator, tempPoint2),
                    new CommonAction.RemoveFromParentAction(foamSeperator)
                    ));        
            setInteractionEnabled(false);
            addAction(new SequenceAction(new WaitAction(MENU_WIPE_TIME), new CommonAction.ChangeEnabledAction(this))); 
            oldMenuContainer.setClippingEnabled(true);
            oldMenuContainer.setClipRect(0, 0, oldMenuContainer.getWidth(), oldMenuContainer.getHeight());
        }
        else
        {
            this.removeChild(oldMenuContainer);
            this.removeChild(foamSeperator);
            mainScreenContent.setY(0);
            bottomBubbles.setY(Director.screenSize.height - bottomBubbles.getHeight());
            socialButtonsView.setY(Director.screenSize.height - socialButtonsView.getHeight());
            rightBubbles.setX(Director.screenSize.width - rightBubbles.getWidth() + Layout.getDefaultProperties().getChildDictionary("ui.MainScene", false).getInt("rightOverlayXOffset"));
            if(this.moreGamesButton != null)
                moreGamesButton.setY(this.moreGamesPos.getY());
            if(this.nonEnglishBuyButton != null)
                nonEnglishBuyButton.setY(this.nonEnglishBuyPos.getY());
        }

        // Leaving a setup menu brings the whole left group back; any other menu only swaps the
        // back button for the sound and exit buttons.
        if((oldMenuContainer != null) && (oldMenuContainer.getTopMenu() instanceof SetupGameMenu))
            animateButtonsIn(animate, leftButtonsScale);
        else
            animateBackButtonOut(animate, leftButtonsScale);
        Texture2D.deleteUnusedTextures();
    }

    /**
     * Opens the leaderboard for a given game type and difficulty with the player's place and
     * score, without animation. It always takes the title-screen path, so no menu should be
     * showing when it is called.
     */
    public void gotoHighScores(byte gameType, byte gameDifficulty, String info, int gameScorePlace, long gameScore){
        ABPMenuContainer menuContainer = new LeaderboardMenuContainer(gameType, gameDifficulty, info);
        this.gotoNewMenuFromTitleScreen(menuContainer, new LeaderboardsMenu(menuContainer.getMenuView(), gameType, gameDifficulty, info, gameScorePlace, gameScore), false);
    }

    /**
     * Dispatches every button click by tag.
     */
    public void buttonClicked(Button button)
    {
        if(button.tag == PLAY_TAG)
        {
            // When a game board exists, Play turns into a choice: the play button slides to
            // inBubblesY over 0.15 and hides, while resume and new game rise from inBubblesY after
            // 0.15 and 0.25. Each overshoots by a quarter of the resume button's height, then
            // settles on its layout position. Input is re-enabled when the new-game sequence ends,
            // after 0.25 + 0.15 + 0.1 = 0.5.
            if(ABPApp.getGameBoard() != null){
                playButton.visible = true;
                resumeButton.visible = true;
                newGameButton.visible = true;

                playButton.cancelAllActions();
                resumeButton.cancelAllActions();
                newGameButton.cancelAllActions();
                tempPoint.set(playButton.getX(), inBubblesY);
                resumeButton.setY(inBubblesY);
                newGameButton.setY(inBubblesY);

                setInteractionEnabled(false);

                playButton.addAction(new SequenceAction(new MoveAction(0.15f, playButton, tempPoint), new CommonAction.ChangeVisibilityAction(playButton)));
                tempPoint.set(resumePos.getX(), resumePos.getY() - resumeButton.getHeight()/4);
                resumeButton.addAction(new SequenceAction(new WaitAction(0.15f), new MoveAction(0.15f, resumeButton, tempPoint),
                        new MoveAction(0.1f, resumeButton, resumePos)));
                tempPoint.set(newGamePos.getX(), newGamePos.getY() - resumeButton.getHeight()/4);
                newGameButton.addAction(new SequenceAction(new WaitAction(0.25f), new MoveAction(0.15f, newGameButton, tempPoint),new MoveAction(0.1f, newGameButton, newGamePos), new CommonAction.ChangeEnabledAction(this)));
            }
            else{

                // Without a board, Play opens the setup menu, from the title screen or in place of
                // the menu already showing.
                ABPMenuContainer menuContainer = new SetupGameMenuContainer();
                if(this.menuContainer == null)
                    gotoNewMenuFromTitleScreen(menuContainer, new SetupGameMenu(menuContainer.getMenuView()), true);
                else
                    replaceMenu(menuContainer, new SetupGameMenu(menuContainer.getMenuView()), true);
            }
        }
        else if(button.tag == RESUME_TAG){
            ABPApp.resumeGameInNewGameScene();
        }
        else if(button.tag == NEWGAME_TAG){
            // Only an OK answer to the overwrite prompt opens the setup menu; cancelling leaves
            // everything as it was.
            if(PromptView.prompt(Strings.getString("CONFIRM_OVERWRITE_GAME_STR"), PromptView.STYLE_OK_CANCEL) == PromptView.OK_BUTTON)
            {
                ABPMenuContainer menuContainer = new SetupGameMenuContainer();
                if(this.menuContainer == null)
                    gotoNewMenuFromTitleScreen(menuContainer, new SetupGameMenu(menuContainer.getMenuView()), true);
                else
                    replaceMenu(menuContainer, new SetupGameMenu(menuContainer.getMenuView()), true);
            }
        }
        else if(button.tag == LEADERBOARD_TAG){
            // Opens the overall classic easy leaderboard; if a leaderboard container is already
            // showing, nothing happens, so the same menu is never stacked.
            ABPMenuContainer menuContainer = new LeaderboardMenuContainer(GameBoard.CLASSIC_TYPE, GameBoard.EASY_DIFF, "overall");
            if(this.menuContainer == null)
                gotoNewMenuFromTitleScreen(menuContainer, new LeaderboardsMenu(menuContainer.getMenuView(), GameBoard.CLASSIC_TYPE, GameBoard.EASY_DIFF, "overall"), true);
            else if(!(this.menuContainer instanceof LeaderboardMenuContainer))
                replaceMenu(menuContainer, new LeaderboardsMenu(menuContainer.getMenuView(), GameBoard.CLASSIC_TYPE, GameBoard.EASY_DIFF, "overall"), true);
        }
        else if(button.tag == INFO_TAG){
            // Same rule for help: a second press while an info container is showing does nothing.
            ABPMenuContainer menuContainer = new InfoMenuContainer();
            if(this.menuContainer == null)
                gotoNewMenuFromTitleScreen(menuContainer, new HelpMenu(menuContainer.getMenuView()), true);
            else if(!(this.menuContainer instanceof InfoMenuContainer))
                replaceMenu(menuContainer, new HelpMenu(menuContainer.getMenuView()), true);
        }        
        else if(button.tag == SOUND_ON_TAG){
            // The sound state is flipped and the button shown swaps, so the button on screen
            // always matches the state that animateBackButtonIn and animateBackButtonOut test.
            Sound.setSoundsEnabled(!Sound.getSoundsEnabled());
            removeChild(soundOnButton);
            addChild(soundOffButton);
        }
        else if(button.tag == SOUND_OFF_TAG){
            Sound.setSoundsEnabled(!Sound.getSoundsEnabled());
            removeChild(soundOffButton);
            addChild(soundOnButton);
        }
        else if(button.tag == MORE_GAMES_TAG){
            ABPApp.getABPApp().gotoMCG();
        }
        else if(button.tag == BUY_NOW_TAG){
            ABPApp.getABPApp().gotoBuyNow();
        }
        else if(button.tag == FACEBOOK_TAG){
            // The three social buttons open fixed external pages through ABPApp.gotoURL.
            ABPApp.getABPApp().gotoURL("http://social.example/pages/studio-page");
        }
        else if(button.tag == TWITTER_TAG){
            ABPApp.getABPApp().gotoURL("http://microblog.example/studio");
        }
        else if(button.tag == CONCRETE_TAG){
            ABPApp.getABPApp().gotoURL("http://www.studio.example/redir/game_home.html");
        }
        else if(button.tag == BACK_TAG){
            revertToMainScreen(true);
        }
        else if(button.tag == EXIT_TAG)
        {
            // Exit goes to the demo scene in demo mode; otherwise this scene is popped with a
            // transition lasting MENU_WIPE_TIME.
            if(ABPApp.getABPApp().demoMode)
            {
                ABPApp.getABPApp().gotoDemoScene(false, true, false, -1, "");
            }
            else
            {
                Director.popScene(new ABPTransition(MENU_WIPE_TIME, 1));
            }
        }
    }

    /**
     * Null while the title screen itself is showing.
     */
    public ABPMenuContainer getMenuContainer()
    {
        return this.menuContainer;
    }

    /**
     * Trackball input is never consumed by this scene.
     */
    public boolean trackballEvent(TrackballEvent e)
    {
        return false;
    }

    /**
     * Replaces any earlier ad view, which is detached first. newAdView must not be null, since it
     * is sized at once. Its x is screen width minus ad width minus the right overlay's x. On a
     * 1024-wide screen with a 200-wide overlay and a 0 offset, rightBubbleX is 824, so a 300-wide
     * ad gets x = 1024 - 300 - 824 = -100.
     */
    public void setNewAdView(AdView newAdView)
    {
        if(this.adView != null)
        {
            adView.removeFromParent();
            adView = null;
        }
        this.adView = newAdView;


        adView.sizeToFit();
        int rightBubbleX = Director.screenSize.width - rightBubbles.getWidth() + Layout.getDefaultProperties().getChildDictionary("ui.MainScene", false).getInt("rightOverlayXOffset");
        adView.setX(Director.screenSize.width - adView.getWidth() - rightBubbleX);

        // The ad is attached to the right overlay, so it moves with it during wipes, and the
        // overlay's interaction is switched on.
        this.rightBubbles.addChild(adView);
        this.rightBubbles.setInteractionEnabled(true);
    }
}

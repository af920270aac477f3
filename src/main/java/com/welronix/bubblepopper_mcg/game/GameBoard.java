/*
 * Runs one bubble-popping game as a grid of Bubble nodes stored column-first, where a larger row
 * index is lower on screen. A touch goes to the bubbles, a pop goes through BubblePopper, and the
 * board scores it, lets bubbles fall, and then refills (timed) or collapses columns (untimed)
 * before afterMovesCheck decides whether the level passes or fails. Passing leads through
 * doCompleteLevel and levelEndAnimationFinished to a refilled grid; failing leads to blocking
 * leaderboard prompts that the server callbacks dismiss. saveState and initWithStateLoader share
 * one field order, and setGameScene must follow a load to finish restoring.
 */
package com.welronix.bubblepopper_mcg.game;

import com.welronix.bubblepopper_mcg.ABPApp;
import com.welronix.bubblepopper_mcg.Strings;
import com.welronix.bubblepopper_mcg.dialog.DialogView;
import com.welronix.bubblepopper_mcg.dialog.InputView;
import com.welronix.bubblepopper_mcg.dialog.PromptView;
import com.welronix.bubblepopper_mcg.game.minigame.MiniGame;
import com.welronix.bubblepopper_mcg.game.statistics.Statistics;
import com.welronix.bubblepopper_mcg.game.tutorial.PopupMessage;
import com.welronix.bubblepopper_mcg.scene.GameScene;
import com.welronix.bubblepopper_mcg.util.Sound;
import com.welronix.highscores.HighScores;
import com.welronix.highscores.Score;
import com.welronix.highscores.ScoreResultListener;
import com.welronix.highscores.ScoreTables;
import com.welronix.system.AnchorAlignment;
import com.welronix.system.ConcreteFont;
import com.welronix.system.FlurryInterface;
import com.welronix.system.Preferences;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.ordered.OrderedSavable;
import com.welronix.system.saving.ordered.OrderedStateLoader;
import com.welronix.system.saving.ordered.OrderedStateSaver;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.control.Button;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.node.Label;
import com.welronix.ui.node.Sprite;
import com.welronix.util.Point;
import com.welronix.util.Rect;

import java.lang.reflect.Array;
import java.util.Vector;

public abstract class GameBoard extends View implements OrderedSavable, HighScores.NameResultListener, ScoreResultListener
{
    /**
     * Game type codes for createNewGame and prepareToLoadGame; any value other than 0 or 1 builds
     * an ActionGameBoard.
     */
    public static final byte CLASSIC_TYPE = 0;
    public static final byte TIMED_TYPE = 1;
    public static final byte ACTION_TYPE = 2;

    /**
     * Difficulty codes; the constructor gives 4, 5 or 6 starting colors, and any value other than
     * 0 or 1 is handled like hard.
     */
    public static final byte EASY_DIFF = 0;
    public static final byte MED_DIFF = 1;
    public static final byte HARD_DIFF = 2;

    /**
     * Static, so this one pair of scratch points is shared by every board instance.
     */
    protected static Point tempPoint1 = new Point.Int( 0, 0 );
    protected static Point tempPoint2 = new Point.Int( 0, 0 );

    /**
     * Cap on numberOfColors as levelEndAnimationFinished adds a color every fourth level.
     */
    private static final int MAX_COLORS = 6;
    /**
     * Base cluster size for a power-up in action mode; popBubble lowers it to 7 with five colors
     * and 6 with six colors.
     */
    private static final int BUBBLES_NEEDED_FOR_POWERUP = 8;

    /**
     * Zero-based level kept as a byte and saved as one; getHumanReadableLevel adds 1 for display
     * and scoring.
     */
    protected byte difficulty;
    protected byte level;
    private long score;
    private byte numberOfColors;
    /**
     * Counts down by each pop's bubble count and is clamped at zero; a timed board passes at zero,
     * an untimed one only passes when no moves remain and it is zero.
     */
    protected int bubblesLeft;
    /**
     * Pixel size of the full grid, taken from the first bubble found; findWidthAndHeight only
     * computes it while either value is still zero or less.
     */
    private int widthOfBoard;
    private int heightOfBoard;
    /**
     * Indexed [column][row]; null marks an empty cell. Loops use bubblesGrid[0].length as the row
     * count, so the grid needs at least one column.
     */
    protected Bubble[][] bubblesGrid;
    /**
     * Parent node of every bubble sprite; it is a child of the board and is brought to the front
     * in setGameScene.
     */
    protected BubbleSpriteGroup bubblesAtlasGroup;

    /**
     * Set only by failedLevel; it blocks popBubble and stops time statistics, and it is not saved.
     */
    private boolean gameOver;
    /**
     * Set by passedLevel and cleared by levelEndAnimationFinished; it is saved so a game reloaded
     * during a level transition can finish the level in setGameScene.
     */
    private boolean levelOver;
    /**
     * While true, updateTimer neither counts down nor adds statistics time.
     */
    private boolean paused;

    /**
     * Seconds left on a timed level; -1 after construction, and saved as a string.
     */
    protected float timerValue;
    /**
     * Holds the results of the last pop (score and bubble count); it is not saved, so setGameScene
     * builds a fresh one.
     */
    private BubblePopper popper;
    /**
     * Set by getResponseForCancelablePrompt; nameReturned and resultsReturned act only while this
     * is non-null.
     */
    private PromptView prompt;
    private DialogView dialogForPrompt;

    protected GameScene gameScene;

    // Amount of time by which consecutive animations (pop, fall, tumble, spawn) are allowed to overlap.
    private static final float ANIMATION_OVERLAP_TIME = 0.2f;

    /**
     * Logs an analytics event and builds the subclass for the type; the new board has a filled
     * grid but does nothing until beginGame.
     */
    public static GameBoard createNewGame( byte gameType, byte difficulty, GameScene gameScene )
    {
        GameBoard board;
        if( gameType == CLASSIC_TYPE )
        {
            FlurryInterface.logFlurryEvent( "New Classic game", null );

            board = new ClassicGameBoard( difficulty, gameScene );
        }
        else if( gameType == TIMED_TYPE )
        {
            FlurryInterface.logFlurryEvent( "New Timed game", null );

            board = new TimedGameBoard( difficulty, gameScene );
        }
        else
        {
            FlurryInterface.logFlurryEvent( "New SAM game", null );

            board = new ActionGameBoard( difficulty, gameScene );
        }
        return board;
    }

    /**
     * Builds an empty board through the no-argument constructor; initWithStateLoader must fill it,
     * then setGameScene must attach it.
     */
    public static GameBoard prepareToLoadGame( byte gameType )
    {
        if( gameType == CLASSIC_TYPE )
        {
            return new ClassicGameBoard();
        }
        else if( gameType == TIMED_TYPE )
        {
            return new TimedGameBoard();
        }
        else
        {
            return new ActionGameBoard();
        }
    }

    /**
     * Picks color count and grid size from difficulty and demo mode, fills the grid, lays it out,
     * and then lifts every bubble off screen for beginGame to drop in.
     */
    protected GameBoard( byte difficulty, GameScene gameScene )
    {
        this.difficulty = difficulty;
        this.gameScene = gameScene;
        level = 0;
        score = 0;
        timerValue = -1.0f;
        // Grid dimensions come from the layout properties under this dictionary, with separate
        // keys for demo mode.
        LayoutDictionary dict = Layout.getDefaultProperties().getChildDictionary( "app.game.Board", false );

        if( difficulty == EASY_DIFF )
        {
            // Easy uses the plain column and row keys.
            numberOfColors = 4;
            if( ABPApp.getABPApp().demoMode )
            {
                int[] dimensions = { dict.getInt( "democolumns" ), dict.getInt( "demorows" ) };
                bubblesGrid = ( Bubble[][] ) Array.newInstance( Bubble.class, dimensions );
            }
            else
            {
                int[] dimensions = { dict.getInt( "columns" ), dict.getInt( "rows" ) };
                bubblesGrid = ( Bubble[][] ) Array.newInstance( Bubble.class, dimensions );
            }
        }
        else if( difficulty == MED_DIFF )
        {
            // Medium reads the same "hard" grid keys as hard and differs only in having five
            // colors.
            numberOfColors = 5;
            if( ABPApp.getABPApp().demoMode )
            {
                int[] dimensions = { dict.getInt( "harddemocolumns" ), dict.getInt( "harddemorows" ) };
                bubblesGrid = ( Bubble[][] ) Array.newInstance( Bubble.class, dimensions );
            }
            else
            {
                int[] dimensions = { dict.getInt( "hardcolumns" ), dict.getInt( "hardrows" ) };
                bubblesGrid = ( Bubble[][] ) Array.newInstance( Bubble.class, dimensions );
            }
        }
        else
        {
            numberOfColors = 6;
            if( ABPApp.getABPApp().demoMode )
            {
                int[] dimensions = { dict.getInt( "harddemocolumns" ), dict.getInt( "harddemorows" ) };
                bubblesGrid = ( Bubble[][] ) Array.newInstance( Bubble.class, dimensions );
            }
            else
            {
                int[] dimensions = { dict.getInt( "hardcolumns" ), dict.getInt( "hardrows" ) };
                bubblesGrid = ( Bubble[][] ) Array.newInstance( Bubble.class, dimensions );
            }
        }
        // The atlas group must be in the board before the grid is filled, because fillInGrid
        // receives it as the bubbles' parent.
        bubblesAtlasGroup = new BubbleSpriteGroup( "bubbles_atlas.atlas" );
        addChild( bubblesAtlasGroup );
        GridPopulator.fillInGrid( this, bubblesGrid, bubblesAtlasGroup );
        // Positions the bubbles and sizes the board while they sit in their final places, before
        // the loop below moves them.
        setupNode();
        // Each bubble is raised by one scene height so the later animateDown calls bring it from
        // above back to its cell.
        for( int x = 0; x < bubblesGrid.length; x++ )
        {
            for( int y = 0; y < bubblesGrid[0].length; y++ )
            {
                Bubble bubble = bubblesGrid[x][y];
                if( bubble != null )
                {
                    bubble.setPosition( bubble.getX(), bubble.getY() - gameScene.getHeight() );
                }
            }
        }
        findWidthAndHeight();
        // Mini-game tracking starts empty; lastMiniGame of -1 means no mini game has run yet.
        shownMiniGame0 = false;
        shownMiniGame1 = false;
        shownMiniGame2 = false;
        shownMiniGame3 = false;

        lastMiniGame = -1;
        lastMiniGameScore = 0l;

        // Combo multiplier starts at 1 and is capped at 5 in popBubble.
        comboLevel = 1;

        popper = new BubblePopper();
    }

    /**
     * Leaves every field at its default; initWithStateLoader supplies the state.
     */
    protected GameBoard()
    {
    }

    /**
     * sizeToFit runs after positioning so the board's size matches where the bubbles now are.
     */
    private void setupNode()
    {
        updateAllBubblesPositions();
        sizeToFit();
    }

    private void updateAllBubblesPositions()
    {
        for( int x = 0; x < bubblesGrid.length; x++ )
        {
            for( int y = 0; y < bubblesGrid[0].length; y++ )
            {
                Bubble bubble = bubblesGrid[x][y];
                if( bubble != null )
                {
                    bubble.updatePosition();
                }
            }
        }
    }
    
    /**
     * The value selects the high score table in submitScore and is passed to gotoHighScores.
     */
    public abstract byte getGameType();

    public abstract boolean isTimed();

    /**
     * Advances play time by dt seconds: adds statistics time unless the game is over, and runs the
     * countdown only on timed boards while the level is in progress.
     */
    public void updateTimer( float dt )
    {
        if( !paused )
        {
            if( !gameOver )
            {
                Statistics.addTime( dt );
            }

            if( isTimed() && !levelOver )
            {
                // Fires the warning only on the frame that crosses 20 seconds; from 20.3 with dt
                // 0.5 the timer goes to 19.8, so the warning fires once.
                if( timerValue > 20 && timerValue - dt <= 20 )
                {
                    gameScene.timerWarning();
                }

                timerValue -= dt;
                gameScene.updateTime( getTimePercentDone() );

                // A timeout fails with no delay; failedLevel ignores later calls once gameOver is
                // set, even as the timer keeps going negative.
                if( timerValue <= 0 )
                {
                    failedLevel( false, 0 );
                }
            }
        }
    }

    public abstract boolean isAction();

    /**
     * Types 0 to 6 select the BubblePopper move; a result of zero, or any other type, means
     * nothing popped and the combo resets.
     */
    public void popBubble( Bubble bubble, int type )
    {
        if( !gameOver && !levelOver )
        {
            float popTime = 0;
            // Only type 0 gets no color count; it is also the only type that can spawn a power-up
            // below.
            if( type == 0 )
            {
                popTime = popper.normalPop( bubble, bubblesGrid );
            }
            else if( type == 1 )
            {
                popTime = popper.bombPop( bubble, bubblesGrid, numberOfColors );
            }
            else if( type == 2 )
            {
                popTime = popper.bubbleGumPop( bubble, bubblesGrid, numberOfColors );
            }
            else if( type == 3 )
            {
                popTime = popper.verticalPop( bubble, bubblesGrid, numberOfColors );
            }
            else if( type == 4 )
            {
                popTime = popper.horizontalPop( bubble, bubblesGrid, numberOfColors );
            }
            else if( type == 5 )
            {
                popTime = popper.needlePop( bubble, bubblesGrid, numberOfColors );
            }
            else if( type == 6 )
            {
                popTime = popper.switchColors( bubble, bubblesGrid, numberOfColors );
            }

            // A positive pop time means bubbles were removed and is how long their pop animation
            // runs.
            if( popTime > 0 )
            {
                // Update the score
                int points = popper.getScore( difficulty, getHumanReadableLevel(), comboLevel );
                // Points are computed with the current combo level before it is raised; with
                // comboLevel 3 the score uses 3 and then the level becomes 4.
                score += points;

                // Show the score
                if( comboLevel == 1 )
                {
                    // The first pop of a chain flashes its point value; later pops flash the
                    // multiplier instead. Both are centred on the bubble two bubble heights above
                    // it, in scene coordinates found by adding the board's offset.
                    Label pointsLabel = new Label( Integer.toString( points ), "ui.FlashLabel" );
                    pointsLabel.sizeToFit();
                    pointsLabel.setPosition( getX() + bubble.getX() - pointsLabel.getWidth() / 2, getY()
                            + bubble.getY() - bubble.getHeight() * 2 );

                    gameScene.flashView( pointsLabel );
                }
                else
                {
                    Label comboLabel = new Label( "x" + comboLevel, "ui.ComboLabel" );
                    comboLabel.sizeToFit();
                    comboLabel.setPosition( getX() + bubble.getX() - comboLabel.getWidth() / 2, getY() + bubble.getY()
                            - bubble.getHeight() * 2 );

                    // Keep the combo label from running off the right edge of the screen
                    if( comboLabel.getX() + comboLabel.getWidth() > Director.screenSize.width )
                    {
                        // Pins the label's right edge to the screen's right edge.
                        comboLabel.setX( Director.screenSize.width - comboLabel.getWidth() );
                    }

                    gameScene.flashView( comboLabel );
                }

                // Each scoring pop in a row raises the multiplier by one up to 5; a miss in
                // touchUp or an empty pop sets it back to 1.
                comboLevel++;
                if( comboLevel > 5 )
                {
                    comboLevel = 5;
                }

                // Lastly, update all the numbers on the hud
                gameScene.updateScore( getScore() );

                int bubblesPopped = popper.getNumberOfBubbles();

                // Clamped so the HUD never shows a negative count when a pop removes more bubbles
                // than remain.
                bubblesLeft -= bubblesPopped;
                if( bubblesLeft <= 0 )
                {
                    bubblesLeft = 0;
                }

                gameScene.updateBubbles( getBubblesLeft() );

                // In SAM, maybe turn this bubble into a special bubble
                if( isAction() )
                {
                    // If we popped a large cluster of bubbles, turn this bubble into a special bubble
                    int bubblesNeeded = BUBBLES_NEEDED_FOR_POWERUP;

                    // Fewer bubbles are needed for a powerup when there are more colors
                    if( numberOfColors == 5 )
                    {
                        bubblesNeeded--;
                    }
                    else if( numberOfColors == 6 )
                    {
                        bubblesNeeded -= 2;
                    }

                    // Example: with five colors, a normal pop of 7 or more bubbles spawns a
                    // power-up; a pop of 6 does not.
                    if( bubblesPopped >= bubblesNeeded && type == 0 )
                    {
                        // The special bubble goes into the tapped bubble's cell before
                        // shiftBubblesDown runs, so it falls like any other bubble.
                        Bubble specialBubble = Bubble.spawnSpecialBubble( bubble.getRow(), bubble.getColumn(),
                                getSmallerBubbles(), bubblesAtlasGroup );
                        bubblesGrid[bubble.getColumn()][bubble.getRow()] = specialBubble;

                        Sound.getSoundNamed( "powerup_appear.ogg" ).play();
                    }
                }

                // Shift the rest down, letting the falling overlap the end of the pop animation a little.
                float animationTime = shiftBubblesDown( popTime - ANIMATION_OVERLAP_TIME );

                // Timed boards pass here as soon as the count reaches zero, after the fall and
                // refill finish; untimed boards pass only through afterMovesCheck.
                if( bubblesLeft <= 0 && isTimed() )
                {
                    passedLevel( animationTime );
                }

                // record scoring stats
                Statistics.addPoints( points );
                // Statistics get the same points and count the HUD received.
                Statistics.addBubbles( bubblesPopped );
            }
            else
            {
                resetCombo();
            }
        }
    }

    /**
     * Public so callers outside the board can reset the combo, as touchUp does here on a miss.
     */
    public void resetCombo()
    {
        // Start the combo over
        comboLevel = 1;
    }

    /**
     * The caller passes the pop time minus 0.2 s so falls start slightly early; a 0.5 s pop starts
     * falling at 0.3 s. For each column, bottomNullValues keeps the lowest row a bubble fell into,
     * or -1 if nothing moved, and later steps use it to time their animations.
     */
    private float shiftBubblesDown( float popWaitTime )
    {
        // Let bubbles fall into the gaps, then either refill the board (timed games) or collapse empty columns.
        // Returns the time until all of the resulting animations are done.
        float newWaitTime = 0.0f;
        // One entry per column, indexed by column.
        Vector<Integer> bottomNullValues = new Vector<Integer>();
        for( int i = 0; i < bubblesGrid.length; i++ )
        {
            bottomNullValues.add( new Integer( -1 ) );
        }

        for( int x = 0; x < bubblesGrid.length; x++ )
        {
            for( int y = 0; y < bubblesGrid[0].length; y++ )
            {
                // Every remaining bubble is reset before any move is planned, not only the ones
                // that will move.
                if( bubblesGrid[x][y] != null )
                {
                    bubblesGrid[x][y].resetForNewPop();
                }
            }
        }

        for( int x = 0; x < bubblesGrid.length; x++ )
        {
            int bottomNull = -1;
            // Scanning from the bottom up means the cells below are already compacted when a
            // bubble is looked at.
            for( int y = bubblesGrid[0].length - 1; y >= 0; y-- )
            {
                Bubble bubble = bubblesGrid[x][y];
                if( bubble != null )
                {
                    int destinationY;
                    // Walks down through empty cells; the loop stops one past the landing cell,
                    // which is why destinationY is decremented next.
                    for( destinationY = y + 1; destinationY < bubblesGrid[0].length
                            && bubblesGrid[x][destinationY] == null; destinationY++ )
                    {
                    }
                    destinationY--;
                    if( destinationY != y )
                    {
                        // Because the scan goes upward, the first bubble that moves in a column
                        // gets the lowest landing row, so bottomNull is set once per column.
                        // Example with five rows and bubbles at rows 0 and 2: row 2 lands at 4 and
                        // sets bottomNull to 4, then row 0 lands at 3.
                        if( bottomNull < destinationY )
                        {
                            // Remember the bottom most null so we don't have to recompute it
                            bottomNull = destinationY;
                            bottomNullValues.set( x, new Integer( bottomNull ) );
                        }

                        bubblesGrid[x][y] = null;
                        bubblesGrid[x][destinationY] = bubble;
                        bubble.setRow( destinationY );
                        // Both arguments are distances from the bottom row: the bubble's landing
                        // row and the column's lowest landing row.
                        float nextWaitTime = bubble.animateDown( bubblesGrid[0].length - 1 - destinationY,
                                bubblesGrid[0].length - 1 - bottomNull, popWaitTime );
                        if( nextWaitTime > newWaitTime )
                        {
                            newWaitTime = nextWaitTime;
                        }
                    }
                }
            }
        }

        // Timed boards refill the gaps; untimed boards instead close up empty columns after the
        // fall.
        if( isTimed() )
        {
            if( isAction() )
            {
                // Tumbling starts 0.2 s before the falls end, but never before the pop delay
                // itself.
                newWaitTime -= ANIMATION_OVERLAP_TIME;
                if( newWaitTime < 0 )
                {
                    newWaitTime = 0;
                }

                float tumbledNewWaitTime = tumbleBubbles( popWaitTime + newWaitTime, bottomNullValues );
                if( tumbledNewWaitTime > 0 )
                {
                    // Spawns wait for pop, fall and tumble. Example: pop delay 0.3, fall 0.4 after
                    // overlap, tumble 0.5 gives a spawn delay of 1.2; with no tumble, spawns use
                    // the bare pop delay.
                    popWaitTime = popWaitTime + tumbledNewWaitTime + newWaitTime;
                }
                
            }
            newWaitTime = spawnNewBubbles( popWaitTime, bottomNullValues );
        }
        else
        {
            // Untimed boards shift columns only after the full fall time.
            newWaitTime = collapseColumns( popWaitTime + newWaitTime );
        }
        return newWaitTime;
    }

    /**
     * Fills holes from diagonal neighbours, scanning rows bottom-up and columns right to left.
     * Returns 0 if nothing moved, otherwise the longest tumble time minus the 0.2 s overlap, with
     * a floor of zero.
     */
    private float tumbleBubbles( float waitTime, Vector<Integer> bottomNullValues )
    {
        float tumbleWaitTime = 0;
        // The row of the first hole filled, which is the lowest, is passed to every tumbleDown in
        // this pass.
        int lowestRow = -1;
        // Start at the bottom and work our way up to the second row (nothing can tumble into the top row)
        for( int y = bubblesGrid[0].length - 1; y >= 1; y-- )
        {
            // Start at the right and work our way to the left
            for( int x = bubblesGrid.length - 1; x >= 0; x-- )
            {
                // If this is an empty hole (no bubble)
                if( bubblesGrid[x][y] == null )
                {
                    // Find a bubble diagonally above that can tumble into this spot, or null if there is none
                    Bubble bubble = findBubbleToTumbleIntoSpot( x, y );
                    // Cells just emptied by a tumble are visited later in the scan, so one pass
                    // can move bubbles several times.
                    if( bubble != null )
                    {
                        // Move the bubble into the empty spot
                        int originalCol = bubble.getColumn();
                        int originalRow = bubble.getRow();
                        bubblesGrid[originalCol][originalRow] = null;
                        bubblesGrid[x][y] = bubble;
                        bubble.setColumn( x );
                        bubble.setRow( y );
                        // Make the animation look good
                        if( lowestRow == -1 )
                        {
                            lowestRow = y;
                        }
                        // The bubble is given its old column and row so it can animate from where
                        // it was.
                        float bubbleTime = bubble.tumbleDown( lowestRow, waitTime, originalCol, originalRow );
                        if( bubbleTime > tumbleWaitTime )
                        {
                            tumbleWaitTime = bubbleTime;
                        }
                    }
                }
            }
        }

        // When nothing tumbled, bottomNullValues keeps the values shiftBubblesDown gave it.
        if( tumbleWaitTime == 0 )
        {
            tumbleWaitTime = 0.0f;
        }
        else
        {
            // Tumbling changes the bottom of each column, so re-calculate the bottom most nulls here.
            for( int x = 0; x < bubblesGrid.length; x++ )
            {
                // Records the lowest empty row of each column; a column with no empty cell keeps
                // its earlier value.
                for( int y = bubblesGrid[0].length - 1; y >= 0; y-- )
                {
                    if( bubblesGrid[x][y] == null )
                    {
                        bottomNullValues.set( x, new Integer( y ) );
                        break;
                    }
                }
            }

            // As in shiftBubblesDown(), let the next animation start slightly before this one is done.
            tumbleWaitTime -= ANIMATION_OVERLAP_TIME;
            if( tumbleWaitTime < 0 )
            {
                tumbleWaitTime = 0;
            }
        }

        return tumbleWaitTime;
    }

    /**
     * Looks along the up-left diagonal, then the up-right one, for the first occupied cell, and
     * returns the top bubble of that cell's unbroken stack. Example: a hole at (3,5) with bubbles
     * at (1,3), (1,2) and (1,1) and an empty (1,0) gives (1,1).
     */
    private Bubble findBubbleToTumbleIntoSpot( int x, int y )
    {
        // Look diagonally up and to the left first
        int j = y - 1;
        // Starts one column left and one row up from the hole.
        int i = x - 1;
        while( i >= 0 && j >= 0 )
        {
            if( bubblesGrid[i][j] == null )
            {
                i--;
                j--;
            }
            else
            {
                // Move up to the top bubble of the stack in this column
                while( j > 0 && bubblesGrid[i][j - 1] != null )
                {
                    // Climbs while the cell above is occupied, stopping at row 0 at most.
                    j--;
                }

                return bubblesGrid[i][j];
            }
        }

        // Then try diagonally up and to the right
        j = y - 1;
        // Reached only when the left diagonal holds no bubble.
        i = x + 1;
        while( i < bubblesGrid.length && j >= 0 )
        {
            if( bubblesGrid[i][j] == null )
            {
                i++;
                j--;
            }
            else
            {
                // Move up to the top bubble of the stack in this column
                while( j > 0 && bubblesGrid[i][j - 1] != null )
                {
                    j--;
                }

                return bubblesGrid[i][j];
            }
        }

        return null;
    }

    /**
     * Fills every empty cell with a bubble of a random color from 0 to numberOfColors - 1 and
     * drops it in. Returns the longest drop plus waitTime, which also becomes the delay passed to
     * afterMovesCheck.
     */
    private float spawnNewBubbles( float waitTime, Vector<Integer> bottomNullValues )
    {
        float longestTime = 0.0f;

        // Fill every empty spot with a new bubble that drops in from above the board
        for( int x = 0; x < bubblesGrid.length; x++ )
        {
            // Starts from the lowest landing row shiftBubblesDown or tumbleBubbles recorded, and
            // lowers it to the lowest empty cell if that is further down.
            int bottomNull = bottomNullValues.elementAt( x ).intValue();
            // Counts the spawns in this column so each new bubble starts one bubble height above
            // the previous one.
            int yIndexForOffscreenOffset = 0;
            for( int y = bubblesGrid[0].length - 1; y >= 0; y-- )
            {
                if( bubblesGrid[x][y] == null )
                {
                    if( bottomNull < y )
                    {
                        bottomNull = y;
                    }

                    // Don't spawn with special color because it would be hard to keep track of all
                    // the different color types for animation, etc.
                    Bubble bubble = new Bubble( bubblesGrid[0].length - 1 - ( bottomNull - y ), x, ABPApp.rand
                            .nextInt( getNumberOfColors() ), getSmallerBubbles(), bubblesAtlasGroup );
                    // The row given to the constructor is used only for this first placement and
                    // is replaced by setRow(y); with 8 rows and bottomNull 3, the cell at y 3
                    // starts as row 7 and y 2 as row 6.
                    bubble.updatePosition();

                    // Just animate down from where ever off screen. Doesn't matter how far.
                    bubble.setY( -yIndexForOffscreenOffset * bubble.getHeight() - getY() );
                    // Subtracting getY() lifts the start point above the board by the board's own
                    // offset.
                    yIndexForOffscreenOffset++;
                    bubble.setRow( y );
                    float currentTime = bubble.animateDown( bubblesGrid[0].length - 1 - y, bubblesGrid[0].length - 1
                            - bottomNull, waitTime );
                    if( currentTime > longestTime )
                    {
                        longestTime = currentTime;
                    }

                    bubblesGrid[x][y] = bubble;
                }
            }
        }

        afterMovesCheck( longestTime + waitTime );

        return longestTime + waitTime;
    }

    /**
     * Scans columns from right to left and shifts each bubble right by the number of empty columns
     * already found to its right. Returns the longest slide plus waitTime.
     */
    private float collapseColumns( float waitTime )
    {
        float longestTime = 0.0f;
        // Empty columns seen so far; it is also the distance the current column moves.
        int columnsGoneTillNow = 0;
        // The rightmost empty column, used as the slide reference for every later move.
        int rightNull = -1;

        for( int x = bubblesGrid.length - 1; x >= 0; x-- )
        {
            boolean allNull = true;
            for( int y = 0; y < bubblesGrid[0].length; y++ )
            {
                Bubble bubble = bubblesGrid[x][y];

                // Move real bubbles right past the empty columns
                if( bubble != null )
                {
                    allNull = false;

                    // Example with five columns where column 3 is empty: column 2 moves to 3 and
                    // calls animateRight(1, 1, waitTime).
                    if( columnsGoneTillNow != 0 )
                    {
                        int destinationX = x + columnsGoneTillNow;
                        bubblesGrid[x][y] = null;
                        bubblesGrid[destinationX][y] = bubble;

                        bubble.setColumn( destinationX );

                        float currentTime = bubble.animateRight( bubblesGrid.length - 1 - destinationX, bubblesGrid.length - 1
                                - rightNull, waitTime );
                        if( currentTime > longestTime )
                        {
                            longestTime = currentTime;
                        }
                    }
                }
            }

            // Must do after, because no point moving past all null ones
            // Check to see if all spots are gone
            if( allNull )
            {
                // An empty column is counted only after its own cells were visited, so the shift
                // applies only to columns to its left.
                columnsGoneTillNow++;
                if( rightNull == -1 )
                {
                    rightNull = x;
                }
            }
        }

        // The move check runs right away, but its delay covers the slide so any end message waits
        // for it.
        afterMovesCheck( longestTime + waitTime );

        return longestTime + waitTime;
    }

    /**
     * With no moves left, a timed board or one with bubbles remaining fails with the out-of-moves
     * message; an untimed board with none left passes.
     */
    private void afterMovesCheck( final float totalWaitingTime )
    {
        if( !popper.checkForMoves( bubblesGrid ) )
        {
            if( isTimed() || bubblesLeft > 0 )
            {
                failedLevel( true, totalWaitingTime );
            }
            else
            {
                passedLevel( totalWaitingTime );
            }
        }
    }

    /**
     * Acts only the first time. After animationTime it shows an out-of-moves or out-of-time
     * message, drops every bubble off screen, and two seconds after the longest drop asks whether
     * to post the score.
     */
    private void failedLevel( final boolean noMoreMoves, final float animationTime )
    {
        if( !gameOver )
        {
            Sound.getSoundNamed( "failz.ogg" ).play();

            gameOver = true;

            // Touches stay blocked from here until the final prompt re-enables the scene.
            gameScene.setHUDInteractionDisabled();

            setInteractionEnabled( false );
            gameScene.setInteractionEnabled( false );

            addAction( new SequenceAction( new WaitAction( animationTime ), new CallFunctionAction( new Runnable()
            {
                @Override
                public void run()
                {
                    View sprite;
                    boolean alreadyAdded = false;
                    // English uses a prepared image; other languages use a localized label in the
                    // large font.
                    if( noMoreMoves )
                    {
                        if( ABPApp.getABPApp().isEnglish )
                        {
                            sprite = new Sprite( "text_outofmoves.ctx" );
                        }
                        else
                        {
                            sprite = new Label( Strings.getString( "OUT_MOVES_NE_STR" ) );
                            ( ( Label ) sprite ).setFont( ConcreteFont.getFont( "sad_big_font" ) );
                            sprite.sizeToFit();
                            // A label wider than the board wraps to the board width. On 320x240 it
                            // uses the screen width, a centre anchor and 0.8 scale instead, and is
                            // added here, so the top-left placement below is skipped.
                            if( sprite.getWidth() > widthOfBoard )
                            {
                                // Special case for 320x240 screens
                                if( Director.screenSize.width == 320 && Director.screenSize.height == 240 )
                                {
                                    sprite.setWidth( Director.screenSize.width );
                                    ( ( Label ) sprite ).setWraps( true );
                                    ( ( Label ) sprite ).setAlignment( AnchorAlignment.CENTER );
                                    sprite.setAnchorPoint( 0.5f, 0.5f );
                                    sprite.setScale( 0.8f );
                                    alreadyAdded = true;
                                    addChild( sprite );
                                    sprite.setPosition( widthOfBoard / 2, heightOfBoard / 2 );
                                    sendChildToBack( sprite );
                                }
                                else
                                {
                                    sprite.setWidth( widthOfBoard );
                                    ( ( Label ) sprite ).setWraps( true );
                                    ( ( Label ) sprite ).setAlignment( AnchorAlignment.CENTER );
                                }
                            }
                        }
                    }
                    else
                    {
                        if( ABPApp.getABPApp().isEnglish )
                        {
                            sprite = new Sprite( "text_outoftime.ctx" );
                        }
                        else
                        {
                            sprite = new Label( Strings.getString( "OUT_TIME_NE_STR" ) );
                            ( ( Label ) sprite ).setFont( ConcreteFont.getFont( "sad_big_font" ) );
                            sprite.sizeToFit();
                            if( sprite.getWidth() > widthOfBoard )
                            {
                                // Special case for 320x240 screens
                                if( Director.screenSize.width == 320 && Director.screenSize.height == 240 )
                                {
                                    sprite.setWidth( Director.screenSize.width );
                                    ( ( Label ) sprite ).setWraps( true );
                                    ( ( Label ) sprite ).setAlignment( AnchorAlignment.CENTER );
                                    sprite.setAnchorPoint( 0.5f, 0.5f );
                                    sprite.setScale( 0.8f );
                                    alreadyAdded = true;
                                    addChild( sprite );
                                    sprite.setPosition( widthOfBoard / 2, heightOfBoard / 2 );
                                    sendChildToBack( sprite );
                                }
                                else
                                {
                                    sprite.setWidth( widthOfBoard );
                                    ( ( Label ) sprite ).setWraps( true );
                                    ( ( Label ) sprite ).setAlignment( AnchorAlignment.CENTER );
                                }
                            }
                        }
                    }
                    // Centres a top-left-anchored view on the board and puts it behind the
                    // bubbles.
                    if( !alreadyAdded )
                    {
                        addChild( sprite );
                        sprite.setPosition( widthOfBoard / 2 - sprite.getWidth() / 2, heightOfBoard / 2 - sprite.getHeight()
                                / 2 );
                        sendChildToBack( sprite );
                    }

                    float longest = 0.0f;

                    for( int x = 0; x < bubblesGrid.length; x++ )
                    {
                        // Delay each column a little so it looks good.
                        float columnDelay = ABPApp.rand.nextFloat() / 3.0f;

                        // Each column gets its own random delay of up to a third of a second, so
                        // the columns leave one after another.
                        for( int y = 0; y < bubblesGrid[0].length; y++ )
                        {
                            Bubble bubble = bubblesGrid[x][y];

                            if( bubble != null )
                            {
                                // A zero delay comes from the timer case, when bubbles may still
                                // be animating, so their actions are cancelled before the exit
                                // drop.
                                if( animationTime == 0 )
                                {
                                    bubble.cancelAllActions();
                                }

                                float time = bubble.animateDownOffScreen(
                                        bubblesGrid[0].length - 1 - y, 0, columnDelay );

                                if( time > longest )
                                {
                                    longest = time;
                                }
                            }
                        }
                    }

                    addAction( new SequenceAction( new WaitAction( longest + 2.0f ), new CallFunctionAction(
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // The prompt result is read at once, so the choice decides
                                    // right here whether to ask for a name or leave the scene.
                                    // Chinese gets an ideographic full stop after the score.
                                    gameScene.setInteractionEnabled( true );

                                    // Display Leaderboard Prompt
                                    if( PromptView.prompt( Strings.getString( "FINAL_SCORE_STR" ) + score
                                            + ( ABPApp.getABPApp().language.equals( "chinese" ) ? "\u3002\n" : ".\n" )
                                            + Strings.getString( "POST_TO_LEADERBOARDS_STR" ), PromptView.STYLE_OK_CANCEL ) == PromptView.OK_BUTTON )
                                    {
                                        getUserName();
                                    }
                                    else
                                    {
                                        gameScene.leaveGameScene( true );
                                    }
                                }
                            } ) ) );
                }
            } ) ) );
        }
    }

    /**
     * Acts only the first time per level. It records the level in statistics, blocks scene input,
     * freezes the timer, and runs doCompleteLevel after animationTime.
     */
    private void passedLevel( final float animationTime )
    {
        if( !levelOver )
        {
            levelOver = true;
            Statistics.addLevel();

            gameScene.setInteractionEnabled( false );

            pauseGame();

            addAction( new SequenceAction( new WaitAction( animationTime ), new CallFunctionAction( new Runnable()
            {
                @Override
                public void run()
                {
                    doCompleteLevel();
                }
            } ) ) );
        }
    }
    
    /**
     * Protected so subclasses can replace the level-end step. It stops the tally sound, starts the
     * scene's end animation and drops the bubbles off screen.
     */
    protected void doCompleteLevel()
    {
        Sound.getSoundNamed( "points_countz.ogg" ).stop();
        
        gameScene.animateLevelEnd();

        for( int x = 0; x < bubblesGrid.length; x++ )
        {
            // This is in repeated code in failedLevel()
            float columnDelay = ABPApp.rand.nextFloat() / 3.0f;

            for( int y = 0; y < bubblesGrid[0].length; y++ )
            {
                Bubble bubble = bubblesGrid[x][y];

                if( bubble != null )
                {
                    bubble.animateDownOffScreen( bubblesGrid[0].length - 1 - y, 0, columnDelay );
                }
            }
        }

        // Only timed boards have a timer bar to fill yellow.
        if( isTimed() )
        {
            gameScene.yellowTimeFill();
        }

    }

    /**
     * Moves to the next level and refills the grid. With animate false it skips the drop-in and
     * finishes through levelStartAnimationFinished, which setGameScene relies on after a load.
     */
    public void levelEndAnimationFinished( boolean animate )
    {
        // Reset necessary stuff
        levelOver = false;

        // Example for the check below: level index 4 (level 5 on screen) adds a color, so easy
        // goes from 4 to 5 colors and then to 6 at index 8; hard stays at 6.
        level++;

        // Get one more color every 4 levels
        if( level % 4 == 0 )
        {
            numberOfColors++;
            if( numberOfColors > MAX_COLORS )
            {
                numberOfColors = MAX_COLORS;
            }
        }

        // remove all the old bubbles from memory
        for( int x = 0; x < bubblesGrid.length; x++ )
        {
            // Bubbles are detached and their cells cleared so fillInGrid starts from an empty
            // grid.
            for( int y = 0; y < bubblesGrid[0].length; y++ )
            {
                Bubble bubble = bubblesGrid[x][y];

                if( bubble != null )
                {
                    bubble.removeFromParent();
                    bubblesGrid[x][y] = null;
                }
            }
        }
        // Clears anything left in the atlas group before the new bubbles are added to it.
        bubblesAtlasGroup.removeAllChildren();
        GridPopulator.fillInGrid( this, bubblesGrid, bubblesAtlasGroup );

        // Positions come from the new rows and columns; board size stays as first measured.
        updateAllBubblesPositions();
        findWidthAndHeight();

        gameScene.updateScore( getScore() );
        gameScene.updateBubbles( getBubblesLeft() );
        gameScene.updateLevel( getHumanReadableLevel() );
        if( isTimed() )
        {
            gameScene.updateTime( getTimePercentDone() );
        }

        if( animate )
        {
            // Animate level start
            gameScene.animateLevelStart( false );

            for( int x = 0; x < bubblesGrid.length; x++ )
            {
                // This is in repeated code in failedLevel()
                float columnDelay = ABPApp.rand.nextFloat() / 3.0f;

                for( int y = 0; y < bubblesGrid[0].length; y++ )
                {
                    Bubble bubble = bubblesGrid[x][y];

                    if( bubble != null )
                    {
                        // Raised by one scene height and dropped back down, as in the constructor
                        // and beginGame.
                        bubble.setPosition( bubble.getX(), bubble.getY() - gameScene.getHeight() );
                        bubble.animateDown( bubblesGrid[0].length - 1 - y, 0, columnDelay );
                    }
                }
            }
        }
        else
        {
            // Otherwise do the rest of the cleanup
            levelStartAnimationFinished();
        }
    }

    /**
     * Full length of a timed level in seconds; getTimePercentDone divides by it.
     */
    public abstract float getMaxTimeForLevel();

    /**
     * Saved and loaded with the board; the board itself only resets them.
     */
    public boolean shownMiniGame0;
    public boolean shownMiniGame1;
    public boolean shownMiniGame2;
    public boolean shownMiniGame3;

    /**
     * Index of the last mini game, -1 for none.
     */
    public int lastMiniGame;
    protected long lastMiniGameScore;
    /**
     * Saved with the board so a game reloaded mid-mini-game can hand it back to the scene in
     * setGameScene.
     */
    protected MiniGame miniGame;

    /**
     * Ends a level start: input on, timer running, board registered as the current game, mini game
     * cleared, then the game is saved with levelOver false and no mini game.
     */
    public void levelStartAnimationFinished()
    {
        gameScene.setInteractionEnabled( true );
        resumeGame();

        ABPApp.setGame( this );

        setMiniGame( null );
        ABPApp.saveGame();
    }

    public void setMiniGame( MiniGame newGame )
    {
        miniGame = newGame;
    }

    public void pauseGame()
    {
        paused = true;
    }

    public void resumeGame()
    {
        paused = false;
    }

    /**
     * A resumed game skips the drop-in. Either way, the bubble tutorial comes first, the timer
     * tutorial only on timed boards, and otherwise play resumes.
     */
    public void beginGame( boolean fromResume )
    {
        if( fromResume )
        {
            if( !Preferences.getSharedPreferences().getBoolean( "shownBubbleTut" ) )
            {
                startBubblesTut();
            }
            else if( !Preferences.getSharedPreferences().getBoolean( "shownTimerTut" ) && isTimed() )
            {
                startTimerTut();
            }
            else
            {
                resumeGame();
                setInteractionEnabled( true );
            }
        }
        else
        {
            // New games keep scene input off until the last column has dropped in.
            gameScene.animateLevelStart( true );
            gameScene.setInteractionEnabled( false );

            // Animate all bubbles in
            float waitTime = 0.0f;

            for( int x = 0; x < bubblesGrid.length; x++ )
            {
                // Delay each column a little so it looks good.
                // This is in repeated code in failedLevel()
                float columnDelay = ABPApp.rand.nextFloat() / 3.0f;

                for( int y = 0; y < bubblesGrid[0].length; y++ )
                {
                    Bubble bubble = bubblesGrid[x][y];

                    if( bubble != null )
                    {
                        float nextTime = bubble.animateDown( bubblesGrid[0].length - 1 - y, 0, columnDelay );
                        // Adds the column delay to the drop time to find when the last bubble
                        // lands.
                        if( nextTime + columnDelay > waitTime )
                        {
                            waitTime = nextTime + columnDelay;
                        }
                    }
                }
            }

            addAction( new SequenceAction( new WaitAction( waitTime ), new CallFunctionAction( new Runnable()
            {
                @Override
                public void run()
                {
                    if( !Preferences.getSharedPreferences().getBoolean( "shownBubbleTut" ) )
                    {
                        startBubblesTut();
                    }
                    else if( !Preferences.getSharedPreferences().getBoolean( "shownTimerTut" ) && isTimed() )
                    {
                        startTimerTut();
                    }
                    else
                    {
                        resumeGame();
                        gameScene.setInteractionEnabled( true );
                    }
                }
            } ) ) );
        }
    }

    /**
     * Does nothing here; subclasses may override it.
     */
    public void miniGameFinished()
    {

    }

    /**
     * Passes the touch to each bubble in column order until one handles it; if none does, the
     * combo resets and the touch is reported as unhandled.
     */
    @Override
    public boolean touchUp( TouchEvent.Touch touch, TouchEvent touchEvent )
    {
        for( int x = 0; x < bubblesGrid.length; x++ )
        {
            for( int y = 0; y < bubblesGrid[0].length; y++ )
            {
                Bubble bubble = bubblesGrid[x][y];
                if( bubble != null )
                {
                    if( bubble.touchUp( touch, touchEvent ) )
                    {
                        return true;
                    }
                }
            }
        }

        // Reset the combo because no bubble was hit
        resetCombo();
        return false;
    }

    public int getNumberOfColors()
    {
        return numberOfColors;
    }

    public int getHumanReadableLevel()
    {
        return level + 1;
    }

    public long getScore()
    {
        return score;
    }
    
    /**
     * Adds to the score and statistics without refreshing the HUD, so callers update the scene
     * themselves, as setGameScene does.
     */
    public void addScore( int add )
    {
        score += add;
        
        Statistics.addPoints( add );
    }

    public String getTimerString()
    {
        // check for a blank label
        if ( !isTimed() )
        	return "";
        	
        // Untimed boards return an empty string; otherwise m:ss, where 125.7 seconds gives 2:05
        // and zero or less gives 0:00.
        String s;
        if( timerValue <= 0 )
        {
            s = "0:00";
        }
        else
        {
            int minutes = ( int ) ( timerValue / 60 );
            int seconds = ( int ) ( timerValue % 60 );

            String minutesString = Integer.toString( minutes );
            String secondsString = ( seconds < 10 ? "0" : "" ) + Integer.toString( seconds );

            s = minutesString + ":" + secondsString;
        }

        return s;
    }

    public float getTimePercentDone()
    {
        float val = 0.0f;

        if( isTimed() )
        {
            // Fraction of the level used, clamped to 0..1; with 60 s max and 45 s left it is 0.25,
            // and the starting -1 gives 1.0.
            val = ( getMaxTimeForLevel() - timerValue ) / getMaxTimeForLevel();
            if( val > 1.0f )
            {
                val = 1.0f;
            }
            if( val < 0.0f )
            {
                val = 0.0f;
            }
        }
        return val;
    }

    public int getBubblesLeft()
    {
        return bubblesLeft;
    }

    /**
     * Every difficulty except easy uses the smaller bubble size.
     */
    public boolean getSmallerBubbles()
    {
        return difficulty != EASY_DIFF;
    }

    // States for the board
    protected int comboLevel;

    /**
     * Returns the multiplier for the next scoring pop, from 1 to 5.
     */
    public int getCombo()
    {
        return comboLevel;
    }

    public boolean isGameOver()
    {
        return gameOver;
    }
    
    public boolean isLevelOver()
    {
        return levelOver;
    }
    
    public boolean isPaused()
    {
        return paused;
    }

    private void findWidthAndHeight()
    {
        // Once both sizes are positive they are not measured again, so later levels keep the first
        // measurement; an empty grid leaves them at zero.
        if( widthOfBoard <= 0 || heightOfBoard <= 0 )
        {
            for( int x = 0; x < bubblesGrid.length; x++ )
            {
                for( int y = 0; y < bubblesGrid[0].length; y++ )
                {
                    Bubble bubble = bubblesGrid[x][y];
                    if( bubble != null )
                    {
                        // Unscaled size times the column and row counts, taken from the first
                        // bubble found.
                        widthOfBoard = bubble.getUnscaledWidth() * bubblesGrid.length;
                        heightOfBoard = bubble.getUnscaledHeight() * bubblesGrid[0].length;
                        break;
                    }
                }
                if( widthOfBoard > 0 && heightOfBoard > 0 )
                {
                    break;
                }
            }
        }
    }

    public int widthOfBoard()
    {
        return widthOfBoard;
    }

    public int heightOfBoard()
    {
        return heightOfBoard;
    }

    /**
     * Sets score and remaining time directly and shows both on the HUD, with no statistics update.
     */
    public void updateTimeForTally( long currentScore, float newTimerValue )
    {
        score = currentScore;
        timerValue = newTimerValue;

        gameScene.updateScore( score );
        gameScene.updateTime( getTimePercentDone() );
    }

    public void updateScoreForTally( long currentScore )
    {
        score = currentScore;
        gameScene.updateScore( score );
    }

    protected SequenceAction getDarkenAndShowLevelCompleteAction()
    {
        return gameScene.getDarkenAndShowLevelCompleteAction();
    }

    protected void removeLevelComplete()
    {
        gameScene.removeLevelComplete();
    }

    /**
     * Reads fields in exactly the order saveState writes them; any change to one must be made in
     * the other. gameOver, paused, popper and gameScene are not restored here.
     */
    @Override
    public void initWithStateLoader( OrderedStateLoader loader ) throws StateSaverException
    {
        difficulty = loader.readByte();
        level = loader.readByte();

        score = loader.readLong();
        // The timer is stored as text and parsed back into a float.
        timerValue = Float.parseFloat( loader.readString() );
        numberOfColors = loader.readByte();
        bubblesLeft = loader.readInt();

        levelOver = loader.readBoolean();

        comboLevel = loader.readInt();

        shownMiniGame0 = loader.readBoolean();
        shownMiniGame1 = loader.readBoolean();
        shownMiniGame2 = loader.readBoolean();
        shownMiniGame3 = loader.readBoolean();

        lastMiniGame = loader.readInt();

        lastMiniGameScore = loader.readLong();

        // Grid dimensions come first so the array can be built before the cells are read.
        int[] dimensions = { loader.readInt(), loader.readInt() };
        bubblesGrid = ( Bubble[][] ) Array.newInstance( Bubble.class, dimensions );

        // Bubbles need their atlas group in the board before they are added to it.
        bubblesAtlasGroup = new BubbleSpriteGroup( "bubbles_atlas.atlas" );
        addChild( bubblesAtlasGroup );

        for( int x = 0; x < bubblesGrid.length; x++ )
        {
            for( int y = 0; y < bubblesGrid[0].length; y++ )
            {
                // Each cell is a presence flag; a present cell adds a type byte, an object flag
                // and then the bubble's own fields.
                boolean nonNull = loader.readBoolean();
                if( nonNull )
                {
                    byte bubbleType = loader.readByte();
                    boolean bubbleNonNull = loader.readObjectNotNull();
                    if( bubbleNonNull )
                    {
                        Bubble bubble = Bubble.prepareForLoad( bubbleType );
                        bubble.initWithStateLoader( loader );
                        // The bubble is put into its group before postLoadSetImageName is called.
                        bubblesAtlasGroup.addChild( bubble );
                        bubble.postLoadSetImageName();

                        bubblesGrid[x][y] = bubble;
                    }
                }
            }
        }

        boolean miniGameNonNull = loader.readBoolean();
        if( miniGameNonNull )
        {
            // The mini game uses the same flag, type and object layout as the cells.
            byte miniGameType = loader.readByte();
            boolean miniGameLoaded = loader.readObjectNotNull();
            if( miniGameLoaded )
            {
                miniGame = MiniGame.prepareForLoad( miniGameType );
                miniGame.initWithStateLoader( loader );
            }
        }
    }

    /**
     * Attaches the scene after a load or a scene change. If the game was saved during a level
     * transition, it adds a finished mini game's points and advances, hands an unfinished one to
     * the scene, or advances when there is none. It then lays out the board, builds a new popper
     * and repeats the timer warning if 20 seconds or less remain.
     */
    public void setGameScene( GameScene aGameScene )
    {
        gameScene = aGameScene;
        // A null scene is only stored; none of the restore steps run.
        if( gameScene != null )
        {
            visible = true;
            if( levelOver )
            {
                if ( miniGame != null )
                {
                    if( miniGame.isGameOver() )
                    {
                        addScore( miniGame.getPoints() );
                        gameScene.updateScore( getScore() );

                        levelEndAnimationFinished( false );
                    }
                    else
                    {
                        gameScene.setMiniGameFromLoaded( miniGame );
                    }
                }
                else
                {
                    levelEndAnimationFinished( false );
                }
            }
            // Runs after any level advance so the size and positions match the grid now in place.
            findWidthAndHeight();
            setupNode();
            bringChildToFront( bubblesAtlasGroup );

            popper = new BubblePopper();

            if( isTimed() )
            {
                if( timerValue <= 20 )
                {
                    gameScene.timerWarning();
                }
            }
        }
    }

    @Override
    public void saveState( OrderedStateSaver saver )
    {
        saver.write( difficulty );
        saver.write( level );

        saver.write( score );
        // The timer is written as text, matching Float.parseFloat in initWithStateLoader.
        saver.write( Float.toString(timerValue) );
        saver.write( numberOfColors );
        saver.write( bubblesLeft );

        saver.write( levelOver );

        saver.write( comboLevel );

        saver.write( shownMiniGame0 );
        saver.write( shownMiniGame1 );
        saver.write( shownMiniGame2 );
        saver.write( shownMiniGame3 );

        saver.write( lastMiniGame );

        saver.write( lastMiniGameScore );

        // Columns then rows; both come from the grid, so it needs at least one column.
        saver.write( bubblesGrid.length );
        saver.write( bubblesGrid[0].length );

        // Cells are written column by column, the same order the loader reads them.
        for( int x = 0; x < bubblesGrid.length; x++ )
        {
            for( int y = 0; y < bubblesGrid[0].length; y++ )
            {
                Bubble bubble = bubblesGrid[x][y];
                if( bubble != null )
                {
                    saver.write( true );
                    saver.write( bubble.getTypeForSaving() );
                    saver.write( bubble );
                }
                else
                {
                    saver.write( false );
                }
            }
        }

        if( miniGame != null )
        {
            saver.write( true );
            saver.write( miniGame.getTypeForSaving() );
            saver.write( miniGame );
        }
        else
        {
            saver.write( false );
        }
    }

    /**
     * Error from the last score submission, set in resultsReturned and read by submitScore once
     * its modal wait ends.
     */
    private int errorCode;

    /**
     * On the first call in a run it asks the server for a name; afterwards it asks the player,
     * starting from the saved name. An empty or null answer leaves the game without posting.
     */
    private void getUserName()
    {
        if( !ABPApp.gotNameFromServer )
        {
            getNameFromServer();
        }
        else
        {
            String startingName = Preferences.getSharedPreferences().getString( "savedName" );
            if( startingName == null )
            {
                startingName = "";
            }

            // Display Leader Board Prompt for Name
            String newName = InputView.input( Strings.getString( "PROMPT_USER_NAME_STR" ), startingName, 15 );
            // A non-empty name is saved for next time before the score is sent under it.
            if( newName == null || newName.length() == 0 )
            {
                gameScene.leaveGameScene( true );
            }
            else
            {
                Preferences.getSharedPreferences().set( "savedName", newName );

                submitScore();
            }
        }
    }

    private void getNameFromServer()
    {
        // Makes sure a saved name exists, even an empty one, before the server may replace it.
        if( Preferences.getSharedPreferences().getString( "savedName" ) == null )
        {
            Preferences.getSharedPreferences().set( "savedName", "" );
        }

        // Set before the request so the getUserName call below goes straight to the name input.
        ABPApp.gotNameFromServer = true;

        // The board is the listener, so nameReturned dismisses the prompt below when the reply
        // arrives.
        HighScores.getInstance().fetchNameFromServer( this );

        // See what we get from the user
        if( getResponseForCancelablePrompt( Strings.getString( "CONTACTING_SERVER_STR" ) ) == PromptView.RESPONSE_DISMISSED )
        {
            getUserName();
        }
        else
        {
            gameScene.leaveGameScene( true );
        }
    }

    @Override
    public void nameReturned( String name, int error )
    {
        // Callbacks that arrive with no prompt set are ignored.
        if( prompt != null )
        {
            if( error == HighScores.GET_NAME_NO_ERROR && name != null && name.length() != 0 )
            {
                // Only a non-empty name with no error is kept, cut to 15 characters; a
                // 20-character name keeps its first 15. The prompt is dismissed either way so
                // getNameFromServer moves on.
                Preferences.getSharedPreferences().set( "savedName", name.length() > 15 ? name.substring( 0, 15 ) : name );
            }

            dismissPrompt();
        }
    }

    /**
     * Sends the score online and waits on a cancelable prompt that resultsReturned dismisses. On
     * success resultsReturned has already left the scene; a taken name offers a retry; other
     * errors store the score offline, show a message and leave; Cancel leaves at once.
     */
    private void submitScore()
    {
        // The table is chosen by game type and difficulty.
        ScoreTables table = HighScores.getInstance().get( getGameType(), difficulty );

        Score scoreToSubmit = new Score( Preferences.getSharedPreferences().getString( "savedName" ), score );
        table.putScoreOnline( scoreToSubmit, 20.0, this );

        // See what we get from the user
        if( getResponseForCancelablePrompt( Strings.getString( "SUBMITTING_SCORE_STR" ) ) == PromptView.RESPONSE_DISMISSED )
        {
            if( errorCode != ScoreResultListener.NO_ERROR )
            {
                System.out.println( "Found error." );
                System.out.println( "Error submitting score: " + errorCode );
                
                // Retrying goes back through getUserName, so the player can pick a different name.
                if( errorCode == ScoreResultListener.NAME_UNAVAILABLE )
                {
                    if( PromptView.prompt( Strings.getString( "NAME_TAKEN_TRY_AGAIN_STR" ), PromptView.STYLE_OK_CANCEL ) == PromptView.OK_BUTTON )
                    {
                        getUserName();
                    }
                    else
                    {
                        // For when we hit Cancel
                        gameScene.leaveGameScene( true );
                    }
                }
                else
                {
                    // Known error codes get a specific message; any other code falls back to the
                    // generic text followed by the number.
                    String errorStr = null;
                    if( errorCode == ScoreResultListener.PARSE_ERROR )
                    {
                        errorStr = Strings.getString( "PARSE_ERROR_STR" );
                    }
                    else if( errorCode == ScoreResultListener.REQUEST_TIMEOUT )
                    {
                        errorStr = Strings.getString( "TIMEOUT_STR" );
                    }
                    else if( errorCode == ScoreResultListener.TOO_OLD )
                    {
                        errorStr = Strings.getString( "TOO_OLD_STR" );
                    }

                    // The offline result is ignored, so no leaderboard opens on this path.
                    table.putScoreOffline( scoreToSubmit, new ScoreResultListener()
                    {
                        @Override
                        public void resultsReturned( String listName, int place, int error )
                        {
                            // Don't show the leader boards anymore
                        }
                    } );

                    PromptView.prompt( Strings.getString( "ERROR_SUBMITTING_STR" )
                            + ( errorStr != null ? errorStr : Strings.getString( "ERROR_CODE_STR" ) + errorCode ), PromptView.STYLE_OK );

                    gameScene.leaveGameScene( true );
                }
            }
        }
        else
        {
            gameScene.leaveGameScene( true );
        }
    }

    @Override
    public void resultsReturned( String name, int position, int error )
    {
        // Dismisses the waiting prompt and stores the error for submitScore; on success it leaves
        // the scene and opens the high scores.
        if( prompt != null )
        {
            dismissPrompt();

            errorCode = error;

            if( error == ScoreResultListener.NO_ERROR )
            {
                int place = -1;
                // Only report a place when a list name came back
                if( name != null )
                {
                    // Place stays -1 unless the reply names a list.
                    place = position;
                }

                // We're DONE!
                gameScene.leaveGameScene( false );
                ABPApp.gotoHighScores( getGameType(), difficulty, name, place, score );
            }
        }
    }

    /**
     * Shows a modal dialog with a Cancel button and returns the selection once showModal returns.
     * A Cancel click ends the modal through the listener; dismissPrompt ends it with a dismissed
     * response instead.
     */
    private int getResponseForCancelablePrompt( String message )
    {
        prompt = new PromptView( message, PromptView.STYLE_CANCEL, null );

        dialogForPrompt = new DialogView();

        Button.Listener buttonListener = new Button.Listener()
        {
            @Override
            public void buttonClicked( Button button )
            {
                dialogForPrompt.endModal();
            }
        };
        prompt.addListener( buttonListener );

        dialogForPrompt.setContentView( prompt );

        dialogForPrompt.showModal();

        // RESPONSE_DISMISSED here means a server callback closed the dialog, not the player.
        return prompt.getSelectedButton();
    }

    private void dismissPrompt()
    {
        // The response is marked before the dialog closes, so the waiting caller reads it as
        // dismissed rather than cancelled.
        prompt.setResponseAsDismissed();

        dialogForPrompt.escapePressed( null );
    }

    private void startTimerTut()
    {
        // The preference is set before showing, so the tutorial appears only once even if play
        // ends early.
        Preferences.getSharedPreferences().set( "shownTimerTut", true );

        // Scene input is turned on so the popup can be tapped away.
        gameScene.setInteractionEnabled( true );
        showTutorial( Strings.getString( "TIMER_TUT_STR" ), gameScene.getTimerSprite(), true );
    }

    private void startBubblesTut()
    {
        Preferences.getSharedPreferences().set( "shownBubbleTut", true );

        gameScene.setInteractionEnabled( true );
        showTutorial( Strings.getString( "BUBBLES_TUT_STR" ), gameScene.getBubblesLeftLabel() );
    }

    private void showTutorial( String message, View pointAt )
    {
        showTutorial( message, pointAt, false );
    }
    
    // more hacky demo mode stuff
    private void showTutorial( String message, View pointAt, boolean if240HeightThenMoveToTopOfViewOnDemo )
    {
        // Cancel all touches first
        TouchEvent.cancelAllTouches();

        // Clears touches in progress first so the tap that opened this does not reach the popup or
        // board.
        PopupMessage popup;
        if( if240HeightThenMoveToTopOfViewOnDemo && ABPApp.getABPApp().demoMode && Director.screenSize.height == 240 )
        {
            // Just point at the top of the view
            Rect tempRect = Rect.clone( pointAt.getRect() );
            // In demo mode on a 240-pixel-high screen, the popup points at a 10-pixel-tall strip
            // at the top of the target view rather than the whole view.
            tempRect.setHeight( 10 );
            popup = new PopupMessage( message, gameScene, tempRect, "ui.PopupMessage", 15, null );
        }
        else
        {
            popup = new PopupMessage( message, gameScene, pointAt.getRect(), "ui.PopupMessage",
                    15, null );
        }
        gameScene.addChild( popup );

        // Register the tutorial with the game scene
        gameScene.setTutorial( popup );

        // Either a tap or a trackball click closes the popup.
        popup.setAutoDismissOnTap();
        popup.setAutoDismissOnTrackballClick();
        popup.show( 1 );
    }

    /**
     * Shows the timer tutorial next if it is still due on a timed board; otherwise resumes play
     * and enables board input.
     */
    public void resumeForTutorial()
    {
        if( !Preferences.getSharedPreferences().getBoolean( "shownTimerTut" ) && isTimed() )
        {
            startTimerTut();
        }
        else
        {
            resumeGame();
            setInteractionEnabled( true );
        }
    }
}

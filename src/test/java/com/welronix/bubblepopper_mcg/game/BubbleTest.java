/*
 * Unit tests of Bubble on a bare test application with a 480x320 screen and fresh statistics.
 * setUp builds a sprite group whose atlas reports every image as SIZE pixels square, so bubbles
 * can be made without a GL texture. One test saves a plain bubble and a special bubble as the
 * board does and loads them back. Another checks that each special type code and each mini-game
 * load type gives its class. The last checks that a board routes a tap in a bubble's cell to
 * popBubble.
 */
package com.welronix.bubblepopper_mcg.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.welronix.bubblepopper_mcg.ABPApp;
import com.welronix.bubblepopper_mcg.TestApplication;
import com.welronix.bubblepopper_mcg.game.minigame.CatchingBubble;
import com.welronix.bubblepopper_mcg.game.minigame.MatchingBubble;
import com.welronix.bubblepopper_mcg.game.minigame.PoppingBubble;
import com.welronix.bubblepopper_mcg.game.minigame.ShootingBubble;
import com.welronix.bubblepopper_mcg.game.special.HorizontalSpecial;
import com.welronix.bubblepopper_mcg.game.statistics.Statistics;
import com.welronix.system.saving.ordered.OrderedStateLoader;
import com.welronix.system.saving.ordered.OrderedStateSaver;
import com.welronix.ui.Director;
import com.welronix.ui.Scene;
import com.welronix.ui.TextureAtlas;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.node.AtlasSpriteGroup;
import com.welronix.util.Random;
import com.welronix.util.Size;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BubbleTest
{
	private static final int SIZE = 40;
	private AtlasSpriteGroup group;

	@Before
	public void setUp()
	{
		TestApplication.start();
		Director.screenSize = new Size.Int(480, 320);
		Statistics.loadStatistics();
		Statistics.newGame((byte) 2, (byte) 0);
		// every image SIZE x SIZE; the real atlas needs a GL texture
		group = new AtlasSpriteGroup(new TextureAtlas()
		{
			public SubtextureInfo getInfoForSprite(String name)
			{
				SubtextureInfo info = new SubtextureInfo();
				// SIZE sets each bubble's cell to 40 pixels, which the tap test's coordinates
				// depend on.
				info.width = info.height = SIZE;
				return info;
			}
		});
	}

	// as GameBoard saves and loads a board's bubble
	private static Bubble saveAndLoad(Bubble bubble) throws Exception
	{
		OrderedStateSaver saver = new OrderedStateSaver(1, 64);
		// The type byte goes first so that prepareForLoad can build the right subclass before the
		// bubble's own state is read.
		saver.write(bubble.getTypeForSaving());
		saver.write(bubble);
		OrderedStateLoader loader = new OrderedStateLoader(saver.getData());
		Bubble loaded = Bubble.prepareForLoad(loader.readByte());
		// The object marker must report a non-null bubble before its state is read.
		assertTrue(loader.readObjectNotNull());
		loaded.initWithStateLoader(loader);
		return loaded;
	}

	@Test
	public void savedBubblesLoadBackTheSame() throws Exception
	{
		for(Bubble saved : new Bubble[] { new Bubble(3, 5, 4, true, group), Bubble.spawnSpecialBubble(2, 7, true, group) })
		{
			Bubble loaded = saveAndLoad(saved);
			assertSame(saved.getClass(), loaded.getClass());
			assertEquals(saved.getRow(), loaded.getRow());
			assertEquals(saved.getColumn(), loaded.getColumn());
			assertEquals(saved.getBubbleColor(), loaded.getBubbleColor());
			// Both bubbles were made with true as their fourth argument, which must load back as
			// isSmallerBubble.
			assertTrue(loaded.isSmallerBubble);
			// A freshly loaded bubble is not popping, which shows as index -1.
			assertEquals(-1, loaded.getPoppingIndex());
		}
	}

	@Test
	public void typeCodesMakeTheirClasses()
	{
		// Six special types: a forced pick i must give type code i + 1.
		for(int i = 0; i < 6; i++)
		{
			final int pick = i;
			ABPApp.rand = new Random()
			{
				public int nextInt(int n)
				{
					return pick;
				}
			};
			Bubble special = Bubble.spawnSpecialBubble(1, 2, false, group);
			assertEquals(i + 1, special.getTypeForSaving());
			assertSame(special.getClass(), Bubble.prepareForLoad(special.getTypeForSaving()).getClass());
		}
		// Code 0 builds a plain Bubble.
		assertSame(Bubble.class, Bubble.prepareForLoad((byte) 0).getClass());
		assertSame(CatchingBubble.class, Bubble.prepareForLoad(CatchingBubble.LOAD_TYPE).getClass());
		assertSame(PoppingBubble.class, Bubble.prepareForLoad(PoppingBubble.LOAD_TYPE).getClass());
		assertSame(ShootingBubble.class, Bubble.prepareForLoad(ShootingBubble.LOAD_TYPE).getClass());
		assertSame(MatchingBubble.class, Bubble.prepareForLoad(MatchingBubble.LOAD_TYPE).getClass());
	}

	@Test
	public void tapInABubblesCellPopsItThroughTheBoard()
	{
		final Vector<Object> pops = new Vector<Object>();
		// popBubble only records the bubble and the pop type, so the test sees the routing and
		// nothing else.
		GameBoard board = new ClassicGameBoard()
		{
			public void popBubble(Bubble bubble, int type)
			{
				pops.addElement(bubble);
				pops.addElement(type);
			}
		};
		board.setPosition(100, 50);
		new Scene().addChild(board);
		board.addChild(group);
		// The grid is indexed [column][row], while the Bubble constructors take row then column;
		// the special therefore sits in column 1.
		board.bubblesGrid = new Bubble[2][1];
		board.bubblesGrid[0][0] = new Bubble(0, 0, 1, false, group);
		board.bubblesGrid[1][0] = new HorizontalSpecial(0, 1, false, group);
		board.bubblesGrid[0][0].updatePosition();

		// the special's cell is [140, 180) x [50, 90) on the screen
		assertTrue(board.touchUp(new TouchEvent.Touch(175, 55), null));
		assertEquals(2, pops.size());
		assertSame(board.bubblesGrid[1][0], pops.elementAt(0));
		// The board passes pop type 4 for this tapped special.
		assertEquals(4, pops.elementAt(1));
		// x 185 lies past the second and last column, so the touch is refused and nothing more is
		// popped.
		assertEquals(false, board.touchUp(new TouchEvent.Touch(185, 55), null));
		assertEquals(2, pops.size());
	}
}

package com.welronix.ui.node;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.welronix.system.Image;

import javax.microedition.khronos.opengles.GL10;
import javax.stubgl.StubEGL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpriteTest {
	private Image image;

	@Before
	public void setUp() throws Exception {
		ViewTestSetup.start();
		// A 30x20 image.
		image = Image.createImage(Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888));
	}

	@Test
	public void spriteTakesTheSizeOfItsImage() {
		Sprite sprite = new Sprite(image);
		assertEquals(30, sprite.getWidth());
		assertEquals(20, sprite.getHeight());

		// The subimage at (4, 2) is 12x8, and the sprite takes its size.
		sprite.setImage(image.getSubimage(4, 2, 12, 8));
		assertEquals(12, sprite.getWidth());
		assertEquals(8, sprite.getHeight());

		// never larger than its image, unless allowed; no image is 0x0 (a plain View is screen-sized)
		sprite.setSize(100, 100);
		assertEquals(12, sprite.getWidth());
		Sprite cursor = new Sprite();
		assertEquals(0, cursor.getWidth());
		cursor.allowsLargerRect = true;
		cursor.setImage(null);
		cursor.setSize(2, 18);
		assertEquals(18, cursor.getHeight());
	}

	@Test
	public void cropCutsPixelsOffTheImageEdges() {
		Sprite sprite = new Sprite(image);
		// The first two values cut the width and the last two the height: 30 - 5 - 10 = 15 and 20
		// - 0 - 4 = 16.
		sprite.setCrop(5, 10, 0, 4);
		assertEquals(15, sprite.getWidth());
		assertEquals(16, sprite.getHeight());
		// crops do not add up, and a new image drops the crop
		sprite.setCrop(0, 10, 0, 0);
		// 30 - 0 - 10 = 20. The crop is measured from the full image, not from the 15 left by the
		// first crop.
		assertEquals(20, sprite.getWidth());
		sprite.setImage(image);
		assertEquals(30, sprite.getWidth());
	}

	@Test
	public void atlasSpriteAddedAfterARemovalIsDrawnInTheNextSlot() {
		// The GL context comes from StubEGL, so doRender draws nothing.
		GL10 gl = (GL10) new StubEGL().eglCreateContext(null, null, null, null).getGL();
		AtlasSpriteGroup group = new AtlasSpriteGroup("bubbles_atlas.atlas");
		AtlasSprite first = new AtlasSprite("bubble_blue.png", group);
		AtlasSprite second = new AtlasSprite("bubble_blue.png", group);
		new AtlasSprite("bubble_blue.png", group);
		group.doRender(gl);
		// a new level: the board is emptied and filled again, then a bubble pops and another comes in
		group.removeAllChildren();
		group.addChild(first);
		group.addChild(second);
		group.doRender(gl);
		second.removeFromParent();
		group.doRender(gl);
		AtlasSprite added = new AtlasSprite("bubble_blue.png", group);
		// With first and second back in the group and second removed, the new sprite must get
		// index 1, not an index past the three given out before removeAllChildren.
		assertEquals(1, added.index);
	}
}

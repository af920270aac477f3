/*
 * Builds the clickable view for a "concrete" ad from its image and button list. createAdView
 * checks every button dictionary and returns null on the first bad entry; otherwise it makes one
 * Button per entry, tagged with its index, plus a parallel URL array. The constructor sizes the
 * view to the image and adds the image sprite before the buttons. A click asks the parent AdView's
 * delegate, then opens a redirect URL built from the parent's last request query and the escaped
 * link.
 */
package com.welronix.marketing;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.Image;
import com.welronix.ui.View;
import com.welronix.ui.control.Button;
import com.welronix.ui.node.Sprite;
import com.welronix.util.RGBAColor;
import com.welronix.util.Rect;
import com.welronix.util.StringUtil;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Shows an ad described in a PList
 */
class ConcreteAdView extends View implements Button.Listener {

	// Base for the redirection URL. We add link=escapedLink and property=value
	// pairs to this to form the URL that we open in the browser.
	private static final String REDIRECT_URL = "https://ads.example/marketing/marketingLink.php?";

	// Parent ad in controlling API
	AdView parent;

	// The image we show
	Sprite background;

	// Buttons that go somewhere when touched
	Button[] buttons;
	/**
	 * Parallel to buttons: a button's tag is its index in this array.
	 */
	String[] URLs;

	private ConcreteAdView(AdView parent, Image adImage, Button[] buttons,
			String[] urls) {
		super(Rect.makeRect(0, 0, adImage.getWidth(), adImage.getHeight()));

		this.parent = parent;
		background = new Sprite(adImage);
		this.buttons = buttons;
		this.URLs = urls;

		// Add children
		addChild(background);
		for (int i = 0; i < urls.length; i++) {
			addChild(buttons[i]);
			buttons[i].addListener(this);
		}

	}

	public static ConcreteAdView createAdView(AdView parent, Image adImage,
			Vector buttonData) {
		Enumeration e = buttonData.elements();
		Button[] buttons = new Button[buttonData.size()];
		String[] urls = new String[buttonData.size()];
		int buttonId = 0;
		while (e.hasMoreElements()) {
			Object button = e.nextElement();
			if (!(button instanceof Hashtable)) {
				return null;
			}
			Hashtable buttonDict = (Hashtable) button;
			Object xObj = buttonDict.get("x");
			Object yObj = buttonDict.get("y");
			Object wObj = buttonDict.get("w");
			Object hObj = buttonDict.get("h");
			Object uObj = buttonDict.get("url");

			// An entry such as x=10, y=20, w="50" fails because w is not an Integer, and the whole
			// ad is rejected.
			if (!(xObj instanceof Integer) || !(yObj instanceof Integer)
					|| !(wObj instanceof Integer) || !(hObj instanceof Integer)
					|| (uObj == null)) {
				return null;
			}

			int x = ((Integer) xObj).intValue();
			int y = ((Integer) yObj).intValue();
			int w = ((Integer) wObj).intValue();
			int h = ((Integer) hObj).intValue();

			buttons[buttonId] = new Button(null, false);
			buttons[buttonId].setRect(x, y, w, h);

			buttons[buttonId].tag = buttonId;
			Object debugObj = buttonDict.get("show");
			// Any non-null "show" value tints the hit area half-transparent red so it can be seen.
			if (debugObj != null) {
				buttons[buttonId].setBackgroundColor(RGBAColor.getRedColor());
				buttons[buttonId].setOpacity(0.5f);
			}
			urls[buttonId] = uObj.toString();
			buttonId++;
		}
		return new ConcreteAdView(parent, adImage, buttons, urls);
	}

	public void buttonClicked(Button button) {
		if (parent.askDelegateShouldOpenAd()) {
			String url = URLs[button.tag];
			// Each pair in the query ends with "&" from AdView.appendParameter, so "link=" joins
			// as one more parameter.
			String redirect = REDIRECT_URL + parent.urlQuery + "link="
					+ StringUtil.escapeString(url);

			ConcreteApplication app = ConcreteApplication
					.getConcreteApplication();
			app.gotoURL(redirect);
		}
	}

}

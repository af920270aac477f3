/*
 * Builds the leaderboard screen: gradient background, overlays, a pulsing title, four radio tabs
 * that pick the score list, and two rolldowns, the left for game type and the right for
 * difficulty. Each rolldown keeps its top button in this container to show the current choice,
 * while the other two options sit in a clipped View, hidden above it until opened. buttonClicked
 * hands rolldown clicks to clickedLeft or clickedRight, which either toggle a rolldown or reorder
 * labels and tags through rearrangeLeft or rearrangeRight. Any change of list, type or difficulty
 * replaces the top menu with a new LeaderboardsMenu built from the three current fields.
 */
package com.welronix.bubblepopper_mcg.menuview;

import com.welronix.bubblepopper_mcg.ABPApp;
import com.welronix.bubblepopper_mcg.Strings;
import com.welronix.bubblepopper_mcg.game.GameBoard;
import com.welronix.bubblepopper_mcg.menu.LeaderboardsMenu;
import com.welronix.bubblepopper_mcg.scene.MainScene;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.control.Button;
import com.welronix.ui.node.Sprite;
import com.welronix.util.Point;

public class LeaderboardMenuContainer extends ABPMenuContainer {
	/**
	 * Tags 0 to 3 mark the score-list tabs and 4 to 9 the rolldown choices; buttonClicked
	 * dispatches on them, so every value must stay distinct.
	 */
	public static final int ALL_TIME_TAG = 0, WEEKLY_TAG = 1, DAILY_TAG = 2, PERSONAL_TAG = 3;
	public static final int CLASSIC_TAG = 4, TIMED_TAG = 5, SAM_TAG = 6, EASY_TAG = 7, MEDIUM_TAG = 8, HARD_TAG = 9;

	/**
	 * Scratch point shared by every instance and overwritten with a target position before each
	 * MoveAction is built.
	 */
	private static Point tempPoint = new Point.Int(0, 0);

	/**
	 * At most one is true, because opening either rolldown sets the other flag false.
	 */
	private boolean leftMenuOpen, rightMenuOpen;
	private Button leftTopButton, leftMiddleButton, leftBottomButton, rightTopButton, rightMiddleButton, rightBottomButton;
	private View leftRolldown, rightRolldown;
	/**
	 * Y the bottom option takes when its rolldown is open; the middle option opens at 0.
	 */
	private int rolldownYOffset;

	/**
	 * Set only by rearrangeLeft and rearrangeRight, and compared with each clicked choice to tell
	 * a toggle from a new selection.
	 */
	byte currentGameType, currentDifficulty;
	String currentScoresList;
	
	public LeaderboardMenuContainer(byte startingGameType, byte startingDifficulty, String startingScoresList) {
		super("ui.MenuContainer.LeaderboardContainer");

		// Must be set before the tabs are added, since addButton compares it with each list name;
		// a null here throws NullPointerException there.
		currentScoresList = startingScoresList;

		View background = new GradientView(1.0f, MainScene.SCORES_BACKGROUND_TOP_COLOR, MainScene.SCORES_BACKGROUND_MIDDLE_COLOR, MainScene.SCORES_BACKGROUND_BOTTOM_COLOR);
		addChild(background);
		sendChildToBack(background);

		Sprite overlayTop = new Sprite("scores_top_overlay.ctx");
		Sprite overlayBottom = new Sprite("scores_bottom_overlay.ctx");
		overlayBottom.setY(Director.screenSize.height - overlayBottom.getHeight());
		
		//this if allows for context apps that dont have widescreen content to still display properly
	
		if (overlayTop.getWidth() < Director.screenSize.width) {
			// Right-aligns a narrow overlay, e.g. a 320-wide sprite on a 480-wide screen gets x =
			// 160.
			overlayTop.setX(Director.screenSize.width - overlayTop.getWidth());
			overlayBottom.setX(Director.screenSize.width - overlayBottom.getWidth());
		}
		
		addChild(overlayTop);
		addChild(overlayBottom);

		Sprite titleNode = new Sprite("scores_title.ctx");
		addChild(titleNode);

		LayoutDictionary dict = Layout.getDefaultProperties().getChildDictionary("ui.MenuContainer.LeaderboardContainer", false);

		// Centers the title, then shifts it by layout offsets: a 480-wide container and a 200-wide
		// title give x = 140 plus titleXOffset.
		titleNode.setPosition((this.getWidth()/2 - titleNode.getWidth()/2) + dict.getInt("titleXOffset"), dict.getInt("titleYOffset"));
		addPulseToTitle(titleNode);

		Point leftPos = dict.getPoint("4TabLeftPos");
		Point leftMiddlePos = dict.getPoint("4TabLeftMidPos");
		Point rightMiddlePos = dict.getPoint("4TabRightMidPos");
		Point rightPos = dict.getPoint("4TabRightPos");
		
		String alltime = Strings.getString("ALL_TIME_STR");
		String personal = Strings.getString("PERSONAL_STR");
		
		// French on screens 240 or fewer pixels tall uses fixed short labels for the two outer
		// tabs.
		if (ABPApp.getABPApp().language.equals("french") && Director.screenSize.height <= 240) {
			alltime = "Hist";
			personal = "Pers";
		}
		
		addButton(alltime, "ui.Button.4TabLeft",  leftPos.getX(), leftPos.getY(), ALL_TIME_TAG, true);
		addButton(Strings.getString("WEEKLY_STR"),  "ui.Button.4TabLeftMid", leftMiddlePos.getX(), leftMiddlePos.getY(), WEEKLY_TAG, true);
		addButton(Strings.getString("DAILY_STR"),  "ui.Button.4TabRightMid", rightMiddlePos.getX(), rightMiddlePos.getY(), DAILY_TAG, true);
		addButton(personal,  "ui.Button.4TabRight", rightPos.getX(), rightPos.getY(), PERSONAL_TAG, true);
		
		leftMenuOpen = false;
		rightMenuOpen = false;
		
		leftRolldown = new View();
		rightRolldown = new View();
		

		// The top buttons are placed from these origins in container coordinates, while the middle
		// and bottom buttons use coordinates inside their rolldown.
		Point p = dict.getPoint("leftRollPos");
		Point p2 = dict.getPoint("rightRollPos");

		leftRolldown.setPosition(p.getX(), p.getY());
		rightRolldown.setPosition(p2.getX(), p2.getY());
		
		addChild(leftRolldown);
		addChild(rightRolldown);
		
		int xOffset = dict.getInt("rolldownXOffset");
		int topYOffset = dict.getInt("rolldownTopYOffset");
		
		rolldownYOffset = dict.getInt("rolldownYOffset");
		
		// The titles and tag 0 are placeholders until rearrangeLeft and rearrangeRight run below;
		// without them a click would match ALL_TIME_TAG.
		leftTopButton = addButton("top","ui.Button.RolldownLeftTop", p.getX(), p.getY() + topYOffset, 0, false);
		leftMiddleButton = addButton("mid", "ui.Button.RolldownMid", xOffset, 0, 0, false);
		leftBottomButton = addButton("bottom", "ui.Button.RolldownBottom", xOffset, rolldownYOffset, 0, false);

		rightTopButton = addButton("top", "ui.Button.RolldownRightTop", p2.getX() + xOffset, p2.getY() + topYOffset, 0, false);
		rightMiddleButton = addButton("mid", "ui.Button.RolldownMid", 0, 0, 0, false);
		rightBottomButton = addButton("bottom", "ui.Button.RolldownBottom", 0, rolldownYOffset, 0, false);

		// addButton attaches every button to this container, so these are detached before moving
		// into their rolldown.
		this.removeChild(leftMiddleButton);
		this.removeChild(leftBottomButton);
		this.removeChild(rightMiddleButton);
		this.removeChild(rightBottomButton);
		
		leftRolldown.addChild(leftBottomButton);
		leftRolldown.addChild(leftMiddleButton);
		rightRolldown.addChild(rightBottomButton);
		rightRolldown.addChild(rightMiddleButton);

		// Sizing runs while the options still sit at their open positions, 0 and rolldownYOffset,
		// so each rolldown and its clip rect span the fully open menu.
		leftRolldown.sizeToFit();
		rightRolldown.sizeToFit();

		// Needs the buttons above; sets the current type and difficulty and gives each rolldown
		// button its real label and tag.
		rearrangeLeft(startingGameType);
		rearrangeRight(startingDifficulty);
		
		leftRolldown.setClippingEnabled(true);
		rightRolldown.setClippingEnabled(true);
		
		leftRolldown.setClipRect(0,0,leftRolldown.getWidth(),leftRolldown.getHeight());
		rightRolldown.setClipRect(0,0,rightRolldown.getWidth(),rightRolldown.getHeight());
		
		// Closed layout: the bottom option sits just above the clip rect's top edge with the
		// middle stacked above it, e.g. heights of 30 give y = -60 and y = -30, so both stay
		// hidden until opened.
		leftMiddleButton.setY(-leftBottomButton.getHeight() - leftMiddleButton.getHeight());
		leftBottomButton.setY(-leftBottomButton.getHeight());
		
		rightMiddleButton.setY(-rightBottomButton.getHeight() - rightMiddleButton.getHeight());
		rightBottomButton.setY(-rightBottomButton.getHeight());

		// Only the top buttons, which are outside the rolldowns, respond until a rolldown opens.
		leftRolldown.setInteractionEnabled(false);
		rightRolldown.setInteractionEnabled(false);
	}

	/**
	 * Radio tabs get behavior 2, and the tab whose tag matches currentScoresList starts selected;
	 * a name other than overall, weekly, daily or personal leaves none selected.
	 */
	private Button addButton(String text, String style, int x, int y, int tag, boolean isRadio) {
		Button button = new Button(text, style);
		button.setPosition(x, y);
		button.addListener(this);
		button.tag = tag;

		if (isRadio) {
			button.setBehavior(2);
			if (tag == ALL_TIME_TAG && currentScoresList.equals("overall")) {
				button.setSelected(true);
			}
			else if (tag == WEEKLY_TAG && currentScoresList.equals("weekly")) {
				button.setSelected(true);
			}
			else if (tag == DAILY_TAG && currentScoresList.equals("daily")) {
				button.setSelected(true);
			}
			else if (tag == PERSONAL_TAG && currentScoresList.equals("personal")) {
				button.setSelected(true);
			}
		}

		addChild(button);

		return button;
	}

	@Override
	protected void buttonClicked(int tag) {
		if (tag == ALL_TIME_TAG && !((LeaderboardsMenu) getMenuView().getTopMenu()).isListNamed("overall")) {
			currentScoresList = "overall";
			getMenuView().replaceMenu(new LeaderboardsMenu(getMenuView(), currentGameType, currentDifficulty, currentScoresList), false);
		}
		else if (tag == WEEKLY_TAG && !((LeaderboardsMenu) getMenuView().getTopMenu()).isListNamed("weekly")) {
			currentScoresList = "weekly";			
			getMenuView().replaceMenu(new LeaderboardsMenu(getMenuView(), currentGameType, currentDifficulty, currentScoresList), false);		}
		else if (tag == DAILY_TAG && !((LeaderboardsMenu) getMenuView().getTopMenu()).isListNamed("daily")) {
			currentScoresList = "daily";		
			getMenuView().replaceMenu(new LeaderboardsMenu(getMenuView(), currentGameType, currentDifficulty, currentScoresList), false);		}
		else if (tag == PERSONAL_TAG && !((LeaderboardsMenu) getMenuView().getTopMenu()).isListNamed("personal")) {
			currentScoresList = "personal";
			getMenuView().replaceMenu(new LeaderboardsMenu(getMenuView(), currentGameType, currentDifficulty, currentScoresList), false);		}
		
		else if (tag == CLASSIC_TAG) {
			if (clickedLeft(GameBoard.CLASSIC_TYPE)) {
				getMenuView().replaceMenu(new LeaderboardsMenu(getMenuView(), currentGameType, currentDifficulty, currentScoresList), false);			}
		}
		else if (tag == TIMED_TAG) {
			if (clickedLeft(GameBoard.TIMED_TYPE)) {
				getMenuView().replaceMenu(new LeaderboardsMenu(getMenuView(), currentGameType, currentDifficulty, currentScoresList), false);			}
		}
		else if (tag == SAM_TAG) {
			if (clickedLeft(GameBoard.ACTION_TYPE)) {
				getMenuView().replaceMenu(new LeaderboardsMenu(getMenuView(), currentGameType, currentDifficulty, currentScoresList), false);			}
		}
		else if (tag == EASY_TAG) {
			if (clickedRight(GameBoard.EASY_DIFF)) {
				getMenuView().replaceMenu(new LeaderboardsMenu(getMenuView(), currentGameType, currentDifficulty, currentScoresList), false);			}
		}
		else if (tag == MEDIUM_TAG) {
			if (clickedRight(GameBoard.MED_DIFF)) {
				getMenuView().replaceMenu(new LeaderboardsMenu(getMenuView(), currentGameType, currentDifficulty, currentScoresList), false);			}
		}
		else if (tag == HARD_TAG) {
			if (clickedRight(GameBoard.HARD_DIFF)) {
				getMenuView().replaceMenu(new LeaderboardsMenu(getMenuView(), currentGameType, currentDifficulty, currentScoresList), false);			}
		}
	}

	/**
	 * Clicking the current type toggles the left rolldown, closing the right one when opening, and
	 * returns false. E.g. with Classic current and the rolldown closed, tapping Classic opens it;
	 * tapping Timed then closes it, puts Timed on top and returns true.
	 */
	private boolean clickedLeft(byte newGameType) {
		if (newGameType == currentGameType) {
			if (leftMenuOpen) {
				animateLeftMenuClosed();
			}
			else {
				animateRightMenuClosed();
				animateLeftMenuOpen();
			}
			
			leftMenuOpen = !leftMenuOpen;
			rightMenuOpen = false;
			
			return false;
		}
		
		leftMenuOpen = false;
		
		animateLeftMenuClosed();
		rearrangeLeft(newGameType);
		
		return true;
	}
	
	/**
	 * Puts the chosen type on top and keeps the other two in Classic, Timed, Action order; any
	 * value other than CLASSIC_TYPE or TIMED_TYPE is handled as Action. Tags move with the labels,
	 * so buttonClicked follows what the button shows.
	 */
	private void rearrangeLeft(byte newGameType) {
		currentGameType = newGameType;

		String SAMString = Strings.getString("ACTION_STR");

		if (currentGameType == GameBoard.CLASSIC_TYPE) {
			leftTopButton.setTitle(Strings.getString("CLASSIC_STR"));
			leftTopButton.tag = CLASSIC_TAG;

			// French screens 320 or fewer pixels tall label Timed "Chrono"; each branch repeats
			// this check.
			if (ABPApp.getABPApp().language.equals("french") && Director.screenSize.height <= 320) {
				leftMiddleButton.setTitle("Chrono");
			}
			else {
				leftMiddleButton.setTitle(Strings.getString("TIMED_STR"));
			}
			leftMiddleButton.tag = TIMED_TAG;

			leftBottomButton.setTitle(SAMString);
			leftBottomButton.tag = SAM_TAG;
		}
		else if (currentGameType == GameBoard.TIMED_TYPE) {
			if (ABPApp.getABPApp().language.equals("french") && Director.screenSize.height <= 320) {
				leftTopButton.setTitle("Chrono");
			}
			else {
				leftTopButton.setTitle(Strings.getString("TIMED_STR"));
			}			
			leftTopButton.tag = TIMED_TAG;
			
			leftMiddleButton.setTitle(Strings.getString("CLASSIC_STR"));
			leftMiddleButton.tag = CLASSIC_TAG;
			
			leftBottomButton.setTitle(SAMString);
			leftBottomButton.tag = SAM_TAG;
		}
		else {
			leftTopButton.setTitle(SAMString);
			leftTopButton.tag = SAM_TAG;
			
			leftMiddleButton.setTitle(Strings.getString("CLASSIC_STR"));
			leftMiddleButton.tag = CLASSIC_TAG;
		
			if (ABPApp.getABPApp().language.equals("french") && Director.screenSize.height <= 320) {
				leftBottomButton.setTitle("Chrono");
			}
			else {
				leftBottomButton.setTitle(Strings.getString("TIMED_STR"));
			}
				
			leftBottomButton.tag = TIMED_TAG;
		}
	}

	/**
	 * Mirrors clickedLeft for difficulty: the same value toggles the right rolldown, a new one
	 * closes it, reorders and returns true.
	 */
	private boolean clickedRight(byte newDifficulty) {
		if (newDifficulty == currentDifficulty) {
			if (rightMenuOpen) {
				animateRightMenuClosed();
			}
			else {
				animateLeftMenuClosed();
				animateRightMenuOpen();
			}
		
			rightMenuOpen = !rightMenuOpen;
			leftMenuOpen = false;
			
			return false;
		}
		
		rightMenuOpen = false;

		animateRightMenuClosed();
		rearrangeRight(newDifficulty);
		
		return true;
	}
	
	/**
	 * Puts the chosen difficulty on top with the other two in Easy, Medium, Hard order; any value
	 * other than EASY_DIFF or MED_DIFF is handled as Hard.
	 */
	private void rearrangeRight(byte newDifficulty) {
		currentDifficulty = newDifficulty;

		if (currentDifficulty == GameBoard.EASY_DIFF) {
			rightTopButton.setTitle(Strings.getString("EASY_STR"));
			rightTopButton.tag = EASY_TAG;
			
			rightMiddleButton.setTitle(Strings.getString("MEDIUM_STR"));
			rightMiddleButton.tag = MEDIUM_TAG;
			
			rightBottomButton.setTitle(Strings.getString("HARD_STR"));
			rightBottomButton.tag = HARD_TAG;
		}
		else if (currentDifficulty == GameBoard.MED_DIFF) {
			rightTopButton.setTitle(Strings.getString("MEDIUM_STR"));	
			rightTopButton.tag = MEDIUM_TAG;
			
			rightMiddleButton.setTitle(Strings.getString("EASY_STR"));
			rightMiddleButton.tag = EASY_TAG;
			
			rightBottomButton.setTitle(Strings.getString("HARD_STR"));
			rightBottomButton.tag = HARD_TAG;
		}
		else {
			rightTopButton.setTitle(Strings.getString("HARD_STR"));	
			rightTopButton.tag = HARD_TAG;
			
			rightMiddleButton.setTitle(Strings.getString("EASY_STR"));
			rightMiddleButton.tag = EASY_TAG;
			
			rightBottomButton.setTitle(Strings.getString("MEDIUM_STR"));
			rightBottomButton.tag = MEDIUM_TAG;
		}
	}
	
	/**
	 * Slides the options back to the positions the rolldown was sized for, and lets only the left
	 * rolldown take touches.
	 */
	private void animateLeftMenuOpen() {
		tempPoint.set(leftMiddleButton.getX(), 0);
		leftMiddleButton.addAction(new MoveAction(ROLL_DOWN_EXPAND_TIME, leftMiddleButton, tempPoint));
		
		tempPoint.set(leftBottomButton.getX(), rolldownYOffset);
		leftBottomButton.addAction(new MoveAction(ROLL_DOWN_EXPAND_TIME, leftBottomButton, tempPoint));
		
		leftRolldown.setInteractionEnabled(true);
		rightRolldown.setInteractionEnabled(false);
	}
	
	/**
	 * Targets match the constructor's closed layout; both rolldowns stop taking touches.
	 */
	private void animateLeftMenuClosed() {
		tempPoint.set(leftMiddleButton.getX(), -leftMiddleButton.getHeight() - leftBottomButton.getHeight());
		leftMiddleButton.addAction(new MoveAction(ROLL_DOWN_EXPAND_TIME, leftMiddleButton, tempPoint));

		tempPoint.set(leftBottomButton.getX(), -leftBottomButton.getHeight());
		leftBottomButton.addAction(new MoveAction(ROLL_DOWN_EXPAND_TIME, leftBottomButton, tempPoint));

		leftRolldown.setInteractionEnabled(false);
		rightRolldown.setInteractionEnabled(false);
	}
	
	
	private void animateRightMenuOpen() {
		tempPoint.set(rightMiddleButton.getX(), 0);
		rightMiddleButton.addAction(new MoveAction(ROLL_DOWN_EXPAND_TIME, rightMiddleButton, tempPoint));
		
		tempPoint.set(rightBottomButton.getX(), rolldownYOffset);
		rightBottomButton.addAction(new MoveAction(ROLL_DOWN_EXPAND_TIME, rightBottomButton, tempPoint));

		leftRolldown.setInteractionEnabled(false);
		rightRolldown.setInteractionEnabled(true);
	}

	private void animateRightMenuClosed() {
		tempPoint.set(rightMiddleButton.getX(), -rightMiddleButton.getHeight() - rightBottomButton.getHeight());
		rightMiddleButton.addAction(new MoveAction(ROLL_DOWN_EXPAND_TIME, rightMiddleButton, tempPoint));

		tempPoint.set(rightBottomButton.getX(), -rightBottomButton.getHeight());
		rightBottomButton.addAction(new MoveAction(ROLL_DOWN_EXPAND_TIME, rightBottomButton, tempPoint));
		
		leftRolldown.setInteractionEnabled(false);
		rightRolldown.setInteractionEnabled(false);
	}
	
	/**
	 * Duration given to every rolldown MoveAction, opening and closing alike.
	 */
	public static final float ROLL_DOWN_EXPAND_TIME = 0.25f;
}

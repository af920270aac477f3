/*
 * Implements an editable text field: key, touch and trackball input edit a text buffer and a
 * cursor index, and the result is shown in a clipped, scrollable label. Edits go through
 * addCharacter and deleteCharacter, which keep the real text and a displayed copy in step (the
 * copy can mask characters), push the copy into the label and set a flag. The next render uses
 * that flag to place the cursor and then grow or scroll the visible rows. Per-state looks
 * (background, cursor, font, colour, insets) are read from layout dictionaries into StateInfo
 * records and applied when the control's state changes. Registered listeners hear about
 * focus-driven editing, text changes and added rows.
 */
package com.welronix.ui.control;

import com.welronix.system.ConcreteFont;
import com.welronix.system.Image;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.RepeatForeverAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.event.TrackballEvent;
import com.welronix.ui.node.ExpandingImageView;
import com.welronix.ui.node.Label;
import com.welronix.ui.node.Sprite;
import com.welronix.util.Insets;
import com.welronix.util.Point;
import com.welronix.util.RGBAColor;
import com.welronix.util.Rect;

import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class TextField extends Control {
   
   private static final String TextFieldStyle = "ui.TextField";

   /**
    * Appearance settings for one control state, filled by loadStateDictionary and applied by
    * stateChanged.
    */
   protected static class StateInfo {
      
      public Image cursor;
      public RGBAColor cursorColor;
      public int cursorWidth;
      /**
       * A value of zero or less makes stateChanged use the font's baseline position as the cursor
       * height.
       */
      public int cursorHeight;
      public Image background;
      public Insets backgroundStaticInsets;
      public boolean tile;
      
      public Insets labelInsets;
      public ConcreteFont labelFont;
      public RGBAColor labelColor;
      
   }
   
   /**
    * Indexed by state; an entry stays null until a layout dictionary has been loaded for that
    * state, and stateChanged then falls back to the super state.
    */
   protected StateInfo [] states = new StateInfo[STATE_COUNT];
   
   /**
    * The maximum text length used when none (or a negative one) is set.
    */
   private static final int DEFAULT_MAX_LENGTH = 255;
   /**
    * Window in milliseconds in which pressing the same key again on a non-qwerty device cycles the
    * last character instead of adding a new one.
    */
   private static final int NON_QWERTY_WAIT_TIME = 1000;
   /**
    * Character groups for multi-tap entry: a repeated press replaces the last character with the
    * next one in its group, wrapping round to the start.
    */
   private static final char [][] dialKeys = {
      {'.', '1', '@', ',', '?', '!', '\'', '-', '_', ';', ':', '/', '(', ')', '*', '#'},
      {'a', 'b', 'c', '2'},
      {'d', 'e', 'f', '3'},
      {'g', 'h', 'i', '4'},
      {'j', 'k', 'l', '5'},
      {'m', 'n', 'o', '6'},
      {'p', 'q', 'r', 's', '7'},
      {'t', 'u', 'v', '8'},
      {'w', 'x', 'y', 'z', '9'},
      {'0', ' '}
   };
   private static final char [][] nonQwertyKeys = {
      {'q', 'w'}, {'e', 'r'}, {'t', 'y'}, {'u', 'i'}, {'o', 'p'}, {'a', 's'}, {'d', 'f'},
      {'g', 'h'}, {'j', 'k'}, {'z', 'x'}, {'c', 'v'}, {'b', 'n'}
   };
   /**
    * Delay before the most recently typed character of hidden input is masked, passed straight to
    * WaitAction.
    */
   private static final float PASSWORD_WAIT_TIME = 1;
   
   private ExpandingImageView backgroundImage;
   private View labelContainer;
   private Label label;
   private String style;
   private StringBuffer textBuffer;
   /**
    * Mirrors textBuffer character for character, but holds the mask character instead of the real
    * one when input is hidden; the label always shows this copy.
    */
   private StringBuffer displayedTextBuffer;
   private int maxLength = DEFAULT_MAX_LENGTH;
   /**
    * Count of visible rows; zero until the first applied state runs setNumberOfLines, which raises
    * it to at least one.
    */
   private int numberOfLines = 0;
   /**
    * Upper limit up to which updateCursorPosition may grow the field instead of scrolling.
    */
   private int maxLines = 0;
   private Insets labelInsets = Insets.INSETS_ZERO;
      
   private boolean numericTextOnly;
   
   private int cursorIndex;
   private char lastInputChar;
   private long lastInputTime;
   /**
    * Index of the last typed character that is still shown unmasked; deletes and setText reset it
    * to -1.
    */
   private int lastCharIndex;
   /**
    * Cursor placement is deferred: mutators only set this flag, and render does the work once per
    * frame.
    */
   private boolean needToPlaceCursor = true;
   private Sprite cursorSprite;
   private Action cursorBlink;
   private Action textScroll;
   /**
    * Number of rows scrolled off the top of the label container.
    */
   private int rowOffset;
   private char lastCharAdded;
   /**
    * Static, so every TextField writes the same scratch point; a value put here must be used
    * before any other method writes it again.
    */
   private static final Point.Float tempPoint = new Point.Float();
   private Vector listeners;
   
   private boolean hideInput;
   private char hiddenLetterChar = '*';
   private boolean needToCheckLabelHeight = false;

	public TextField() {
      this(null, null);
   }
   public TextField(String startingText) {
      this(startingText, null);
   }
   /**
    * A null starting text becomes empty. The cursor blinks by toggling its visibility after each
    * 0.25 wait, forever; setupNode runs last so the first state is applied only once the label and
    * container exist.
    */
   public TextField(String startingText, String style) {
      if (startingText == null)
         startingText = "";
      setFocusable(true);
      
      textBuffer = new StringBuffer(startingText);
      displayedTextBuffer = new StringBuffer(startingText);
      label = new Label(startingText, (style != null ? style : "ui.TextField"));
      labelContainer = new View();
      labelContainer.setClippingEnabled(true);
      labelContainer.setInteractionEnabled(false);
      cursorSprite = new Sprite();
      cursorSprite.allowsLargerRect = true;
      cursorBlink = new RepeatForeverAction(new SequenceAction(new WaitAction(0.25f), new CommonAction.ChangeVisibilityAction(cursorSprite)));
      cursorSprite.addAction(cursorBlink);
      this.style = style;

      addChild(labelContainer);
      labelContainer.addChild(label);
      setupNode();
   }

   /**
    * Inserts at the cursor if below maxLength, otherwise drops the character. In numeric mode a
    * non-digit is accepted only when a physical keyboard is present and the alternate character is
    * a digit, which is then used instead; for example 'w' with alternate '1' inserts '1'.
    */
   private void addCharacter(char c, char extraCharacter) {
   	if (numericTextOnly && !Character.isDigit(c)) {
   	   if (!Director.hasPhysicalKeyboard() || !Character.isDigit(extraCharacter)) {
   	      return;
   	   } 
   	   c = extraCharacter;
   	}
   	if (textBuffer.length() < maxLength) {
   		textBuffer.insert(cursorIndex, c);
   		displayedTextBuffer.insert(cursorIndex, c);
   		if( hideInput ) {
   		   // The insert shifted text at or after the cursor one place right, so the previously
   		   // typed character moves with it before it is masked; the new character stays readable
   		   // until the password flush.
   		   if (lastCharIndex >= 0) {
   		      if (lastCharIndex >= cursorIndex)
   		         lastCharIndex++;
   		      displayedTextBuffer.setCharAt(lastCharIndex, hiddenLetterChar);
            }
   		   setupPasswordFlush();
   		}
   		setLabelText();
   		lastCharIndex = cursorIndex;
   		cursorIndex++;
   		needToPlaceCursor = true;
   		lastInputChar = c;
   		lastCharAdded = c;
   		lastInputTime = System.currentTimeMillis();
   	}
   }
      
   private void addCursor() {
   	label.addChild(cursorSprite);
   	cursorBlink.rewind();
   	cursorSprite.setVisible(true);
   }
   
   private void beginEditing() {
   	if (!Director.hasPhysicalKeyboard())
   		Director.showKeyboard();
   	if (!label.getWraps())
   		label.setDisplayMode(8);
   	addCursor();
   	notifyStartEditing();
   }

   private char deleteCharacter() {
   	char deleted = 0;
   	// Deletes the character before the cursor and returns it, or returns 0 when the cursor is at
   	// the start or the text is empty.
   	if (textBuffer.length() > 0 && cursorIndex > 0) {
   		deleted = textBuffer.charAt(cursorIndex - 1);
   		textBuffer.deleteCharAt(cursorIndex - 1);
   		displayedTextBuffer.deleteCharAt(cursorIndex - 1);
   		// Clearing the time stops the next key press from counting as a multi-tap repeat of the
   		// deleted character.
   		lastInputTime = 0;
   		cursorIndex--;
   		// If the deleted character was the one still shown in clear, there is nothing left to
   		// mask; otherwise, with hidden input, the visible character is masked now after adjusting
   		// its index for the removed slot.
   		if (lastCharIndex == cursorIndex || lastCharIndex == -1) {
   			lastCharIndex = -1;
   		} else if( hideInput ) {
   			if( lastCharIndex > cursorIndex )
   				lastCharIndex--;
   			displayedTextBuffer.setCharAt(lastCharIndex, hiddenLetterChar);
   			lastCharIndex = -1;
   		}
   		setLabelText();
   		needToPlaceCursor = true;
   	}
   	return deleted;
   }
   
   private void endEditing(boolean hideKeyboard) {
   	// With a physical keyboard there is no soft keyboard to hide; callers pass false when focus
   	// moves to another TextField.
   	if (hideKeyboard && !Director.hasPhysicalKeyboard())
   		Director.hideKeyboard();
   	if (!label.getWraps())
   		label.setDisplayMode(7);
   	removeCursor();
   	notifyStopEditing();
   }
   
   /**
    * Finds the group that holds the lower-cased character and returns the next one in that group,
    * wrapping; a character in no group comes back unchanged. Example with dialKeys: 'c' is at
    * index 2 of {a, b, c, 2} and gives '2', then '2' at index 3 gives (3+1)%4 = 0, 'a'. For an
    * input that is not lower case the result is upper-cased, so 'B' gives 'C'.
    */
   private char getSwapCharacter(char c, char [][] swapKeys) {
   	char lowerCase = Character.toLowerCase(c);
   	char [] keysForCharacter = null;
   	for (char [] keys: swapKeys) {
   		if (indexOfChar(keys, lowerCase) >= 0) {
   			keysForCharacter = keys;
   			break;
   		}
   	}
   	if (keysForCharacter == null)
   		return c;
   	int charIndex = indexOfChar(keysForCharacter, lowerCase);
   	char swapped = keysForCharacter[(charIndex + 1) % keysForCharacter.length];
      if( !Character.isLowerCase(c) ) {
         swapped = Character.toUpperCase(swapped);
      }
   	return swapped;
   }
   
   /**
    * Linear search; returns -1 when the character is absent.
    */
   private int indexOfChar(char [] chars, char c) {
   	int index = -1;
   	int length = chars.length;
   	for (int i = 0; i < length; i++) {
   		if (chars[i] == c) {
   			index = i;
   			break;
   		}
   	}
   	return index;
   }
   
   /**
    * Stops any running scroll so two moves do not compete, then slides the label up by whole rows:
    * with a font height of 20 and rowOffset 2 the target y is -40.
    */
   private void moveToRowOffset() {
      if (textScroll != null)
         textScroll.stop();
      tempPoint.set(label.getXf(), -label.getFont().getHeight() * rowOffset);
      textScroll = new MoveAction(0.25f, label, tempPoint);
      
      /* Fire and forget. */
      label.addAction(textScroll);
   }
   
   private void notifyAddRow(int newHeight) {
   	// Listeners are called from last to first, so one that removes itself during its callback does
   	// not cause any remaining listener to be skipped; the same holds for the other notify methods.
   	if (listeners != null) {
   		for (int i = listeners.size() - 1; i >= 0; i--) {
   			((Listener)listeners.elementAt(i)).addedRow(this, newHeight);
   		}
   	}
   }
   
   private void notifyStartEditing() {
   	if (listeners != null) {
   		for (int i = listeners.size() - 1; i >= 0; i--) {
   			((Listener)listeners.elementAt(i)).startedEditing(this);
   		}
   	}
   }

   private void notifyStopEditing() {
   	if (listeners != null) {
   		for (int i = listeners.size() - 1; i >= 0; i--) {
   			((Listener)listeners.elementAt(i)).stoppedEditing(this);
   		}
   	}
   }

   private void notifyTextChanged(String newText) {
   	if (listeners != null) {
   		for (int i = listeners.size() - 1; i >= 0; i--) {
   			((Listener)listeners.elementAt(i)).textChanged(this, newText);
   		}
   	}
   }
   
   private void removeCursor() {
   	cursorSprite.removeFromParent();
   }

   private void resizeFieldToFitLabel() {
   	// Sizes the field so the label container plus its insets fits exactly: container origin plus
   	// size, plus right and bottom insets.
   	setSize(labelContainer.getWidthf() + labelContainer.getXf() + labelInsets.getRight(), labelContainer.getHeightf() + labelContainer.getYf() + labelInsets.getBottom());
   }

   /**
    * The inverse of resizeFieldToFitLabel: the container takes the field size less the insets and
    * clips to it, while the label is made at least as tall as all its rows so rows beyond the
    * visible ones can be scrolled into view.
    */
   private void resizeLabelToFitField() {
   	labelContainer.setPosition(labelInsets.getLeft(), labelInsets.getTop());
		int theWidth = getWidth() - labelInsets.getLeft() - labelInsets.getRight();
		int theHeight = getHeight() - labelInsets.getTop() - labelInsets.getBottom();
   	labelContainer.setWidth(theWidth);
   	labelContainer.setHeight(theHeight);
   	labelContainer.setClipRect(0, 0, theWidth, theHeight);
   	int textHeight = label.getNumberOfRows() * label.getFont().getHeight();
   	label.setSize(theWidth, Math.max(theHeight, textHeight));
   	needToPlaceCursor = true;
   	if (backgroundImage != null) {
   		backgroundImage.setSize(getWidth(), getHeight());
   	}
   }

   private void setCursorIndexFromPoint(Point pt) {
   	// The label maps the point to a character index; the sprite is moved on the next render.
   	cursorIndex = label.getIndexForPoint(pt);
   	needToPlaceCursor = true;
   }
   
   private void setLabelText() {
      label.setText(displayedTextBuffer.toString());
      // The row count may have changed, so the label height is rechecked on the next cursor
      // update.
      needToCheckLabelHeight = true;
   }
   
   /**
    * Starts from the shared "ui.TextField" dictionary and merges in the one named by the custom
    * style, if any, before reading the per-state entries and applying the current state.
    */
   private void setupNode() {
      LayoutDictionary layout = Layout.getDefaultProperties().getChildDictionary(TextFieldStyle, true);
      if (style != null) {
         LayoutDictionary myLayout = Layout.getDefaultProperties().getChildDictionary(style, false);
         layout = layout.getMergedDictionary(myLayout);
      }
      setupStateFromLayout(layout.getDictionary("states", true));
      refreshState();
   }
   
   private void setupPasswordFlush() {
      if( hideInput ) {
         // The runnable reads lastCharIndex when it fires, not when it is queued, so it masks
         // whichever character is then shown in clear; a flush queued by an earlier key is
         // harmless.
         addAction(new SequenceAction(new WaitAction(PASSWORD_WAIT_TIME), new CallFunctionAction(new Runnable() {
            public void run() {
               if (lastCharIndex >= 0) {
                  displayedTextBuffer.setCharAt(lastCharIndex, hiddenLetterChar);
                  setLabelText();
               }
            }
         })));
      }
   }
   
   /**
    * Multi-tap step: removes the last character and inserts the next one from its dialKeys group,
    * then restarts the timing window so further presses keep cycling.
    */
   private void switchLastCharacterForDialKeypad(char keyCode) {
      deleteCharacter();
      lastCharAdded = getSwapCharacter(lastCharAdded, dialKeys);
      addCharacter(lastCharAdded, keyCode);
      lastInputTime = System.currentTimeMillis();
   }
   
   private void switchLastCharacterForNonQwerty(char keyCode) {
      deleteCharacter();
      lastCharAdded = getSwapCharacter(lastCharAdded, nonQwertyKeys);
      addCharacter(lastCharAdded, keyCode);
      lastInputTime = System.currentTimeMillis();
   }
   
   private void updateCursorPosition() {
      // After a text change the label height is set to rows times the font height so it matches
      // the wrapped text.
      if (needToCheckLabelHeight) {
         int newRows = label.getNumberOfRows();        
         label.setHeight(newRows * label.getFont().getHeight());
         needToCheckLabelHeight = false;
      }
      
   	Point pt = label.getPointForIndex(cursorIndex, tempPoint);
   	cursorSprite.setPosition(pt);
   	cursorSprite.setVisible(true);
   	cursorBlink.rewind();
   	ConcreteFont font = label.getFont();
   	// A cursor shorter than a row is centred vertically in that row.
   	if( cursorSprite.getHeight() < font.getHeight() ) {
   		cursorSprite.setY(pt.getY() + (font.getHeight() - cursorSprite.getHeight())/2 );
   	}
      
   	// Decides whether the cursor row is visible. Example: 3 visible lines, rowOffset 0, cursor on
   	// row 3 gives 3 >= 0+3, so rowsToMove = 3 - (0+3-1) = 1; cursor on row 0 with rowOffset 2
   	// gives -2.
   	int row = label.getRowForIndex(cursorIndex);
   	int rowsToMove = 0;
   	if (row < rowOffset) {
   	   rowsToMove = row - rowOffset;
   	} else if (row >= rowOffset+numberOfLines) {
   		rowsToMove = row - (rowOffset + numberOfLines - 1);
   	} else {
   	   rowsToMove = 0;
   	}
   	if (rowsToMove != 0) {
   		// Moving down first grows the field while maxLines allows (telling listeners the new
   		// height); otherwise, and always when moving up, the text scrolls instead.
   		if (rowsToMove > 0 && numberOfLines + rowsToMove <= maxLines) {
      			setNumberOfLines(numberOfLines + rowsToMove);
      			notifyAddRow(getHeight());
      	   } else {
      			rowOffset += rowsToMove;
      		   moveToRowOffset();				   					
      	   }
   	}
   	needToPlaceCursor = false;
   }
   

   public void addListener(Listener l)
   {
      if (listeners == null)
         listeners = new Vector();
      listeners.addElement(l);
   }
   
   /**
    * Only on touch screens does escape end editing and drop focus; elsewhere the parent control
    * handles it.
    */
   public boolean escapePressed(KeyEvent event)
   {
      boolean handled;
      if (Director.isTouchScreen()) {
         endEditing(true);
         getScene().setFocusedView( null );
         handled = true;
      } else
         handled = super.escapePressed(event);
      return handled;
   }
   
   /**
    * When focus moves to another TextField the soft keyboard stays up, since only the editing
    * state changes; without a scene it is always hidden.
    */
   protected void focusChanged(boolean isFocused) {
   	super.focusChanged(isFocused);
   	if (!isFocused) {
   		if (getScene() == null) {
   			endEditing(true);
   		} else {
   			endEditing(!(getScene().getFocusedView() instanceof TextField));
   		}
   	} else {
   		beginEditing();
   	}
   }
   
   public int getCursorPosition() {
	   return cursorIndex;
   }
   
   public char getHiddenChar() {
      return hiddenLetterChar;
   }
   
   public int getMaxLength() {
   	return maxLength;
   }

   public int getMaxNumberOfLines()
   {
      return maxLines;
   }
   
   public int getNumberOfLines()
   {
      return numberOfLines;
   }

	public String getText() {
		return textBuffer.toString();
	}
	
   public boolean isHidingInput()
   {
      return hideInput;
   }
   
	public boolean isNumeric() {
		return numericTextOnly;
	}
	
   
   public boolean keyEvent(KeyEvent e)
   {
      // The key goes to the parent control only if pressedKey did not handle it.
      return pressedKey(e.getCharacter(), e.getAltedChar()) || super.keyEvent(e);
   }
   
   protected void layout() {
   	super.layout();
   	// Re-reads the layout dictionaries and reapplies the current state after each layout pass.
   	setupNode();
   }
   
   /**
    * Fills the StateInfo for one state. Background and cursor use the state's own sub-dictionary
    * merged with the parent's, or the parent's alone. Label insets, font and text colour take the
    * parent's value when it has one, then the state's, then defaults: the background insets, the
    * default "ui.Label" font and white. The cursor defaults to blue, 2 wide, with height -1
    * meaning baseline height.
    */
   protected boolean loadStateDictionary( LayoutDictionary dict, LayoutDictionary parent, int state ) {
      if( states[state] == null ) {
         states[state] = new StateInfo();
      }
      
      StateInfo info = states[state];
      //look up the background
      LayoutDictionary bg = dict.getDictionary("background", false);
      if( bg != null ) {
         bg = bg.getMergedDictionary(parent.getDictionary("background", false));
      } else {
         bg = parent.getDictionary("background", true);
      }
      info.background = bg.getImage("image");
      info.backgroundStaticInsets = bg.getInsets("insets");
      info.tile = bg.getBoolean("tile");
      if(info.backgroundStaticInsets == null) {
         info.backgroundStaticInsets = Insets.INSETS_ZERO;
      }
      info.labelInsets = parent.getInsets("labelInsets", dict.getInsets("labelInsets", info.backgroundStaticInsets));
      
      //cursor image data
      LayoutDictionary cursor = dict.getDictionary("cursor", false);      
      if( cursor != null ) {
         cursor = cursor.getMergedDictionary(parent.getDictionary("cursor", false));         
      } else {
         cursor = parent.getDictionary("cursor", true);
      }
      info.cursor = cursor.getImage( "image" );
      info.cursorColor = cursor.getColor( "color", RGBAColor.getBlueColor() );
      info.cursorWidth = cursor.getInt( "width", 2 );
      info.cursorHeight = cursor.getInt( "height", -1 );
     
      
      //get the font
      info.labelFont = parent.getFont("font", dict.getFont("font", Layout.getDefaultLayout().getChildDictionary("ui.Label", true).getFont("font")));         
      
      info.labelColor = parent.getColor("textColor", dict.getColor("textColor", RGBAColor.getWhiteColor()));
      
      return true;
   }
   
   /**
    * Handles delete, line breaks and printable characters; other control characters are left
    * unhandled so they reach the parent.
    */
   public boolean pressedKey(char keyCode, char altedChar) {
	   boolean keyHandled = false;
	   if (keyCode == '\u007f') {
	   	// Despite its name this holds the text length, used to tell whether anything was deleted.
	   	int oldRows = textBuffer.length();
	   	char deletedChar = deleteCharacter();
	   	// After deleting a line break the text may have fewer rows than the scrolled view expects,
	   	// so rowOffset is pulled back: 4 rows with 3 visible lines gives offset 1.
	   	if (deletedChar == '\n' && rowOffset > 0 && label.getNumberOfRows() <= numberOfLines+rowOffset) {
	   		rowOffset = Math.max(0, label.getNumberOfRows() - numberOfLines);
	   		moveToRowOffset();
	   	}
	   	if (textBuffer.length() != oldRows) {
	   		notifyTextChanged(textBuffer.toString());
	   	}
	   	keyHandled = true;
	   } else if (keyCode == '\n' || keyCode == '\r') {
	   	// A single-line field rejects line breaks and reports them as unhandled.
	   	if (numberOfLines == 1) {
	   		keyHandled = false;
	   	} else {
	   	   
	   	   //If it's qwerty, just add the entered key.
	      	if( Director.isQwerty() ) {
	      		addCharacter(keyCode, altedChar);
	      	} else {
	      		// On non-qwerty devices the same key pressed again within the wait time cycles the
	      		// last character; lastInputChar is restored to the key code because addCharacter
	      		// stored the swapped character there.
	      		if (keyCode == lastInputChar && System.currentTimeMillis() - lastInputTime <= NON_QWERTY_WAIT_TIME) {
	      			switchLastCharacterForDialKeypad(altedChar);
	      			lastInputChar = keyCode;
	      		} else {
	      			addCharacter(keyCode, altedChar);
	      		}
	      	}
	      	notifyTextChanged(textBuffer.toString());      	
	      	keyHandled = true;
	   	}
	   } else if (!Character.isISOControl(keyCode)) {
	   	//If it's qwerty, just add the entered key.
      	if( Director.isQwerty() ) {
      		addCharacter(keyCode, altedChar);
      	} else {
      		if (keyCode == lastInputChar && System.currentTimeMillis() - lastInputTime <= NON_QWERTY_WAIT_TIME) {
      			switchLastCharacterForDialKeypad(altedChar);
      			lastInputChar = keyCode;
      		} else {
      			addCharacter(keyCode, altedChar);
      		}
      	}
      	notifyTextChanged(textBuffer.toString());      	
      	keyHandled = true;
	   }
	   return keyHandled;
   }
   
   public void removeListener(Listener l)
   {
      if (listeners != null)
         listeners.removeElement(l);
   }
   

   public void render(GL10 gl) {
   	// Cursor placement and any row growth or scrolling happen here, once per frame, however many
   	// edits set the flag.
   	if (needToPlaceCursor) {
   		updateCursorPosition();
   	}
   	super.render(gl);
   }
   
	/**
	 * Clamps the position to the range 0 through the text length.
	 */
	public void setCursorPosition(int position) {
		this.cursorIndex = position;
		if (textBuffer.length() < cursorIndex) {
			cursorIndex = textBuffer.length();
		}
		else if (cursorIndex < 0) {
			cursorIndex = 0;
		}

      needToPlaceCursor = true;
   }
	
   /**
    * Swaps the old mask character for the new one wherever it appears in the displayed copy.
    */
   public void setHiddenChar( char ch ) {
      char oldLetterChar = hiddenLetterChar;
      hiddenLetterChar = ch;
      if( hideInput ) {
         int len = displayedTextBuffer.length();
         for( int a = 0; a < len; a++ ) {
            if( displayedTextBuffer.charAt(a) == oldLetterChar ) {
               displayedTextBuffer.setCharAt(a, hiddenLetterChar);
            }
         }
         setLabelText();
         needToPlaceCursor = true;
      }
   }
   
   /**
    * Rebuilds the whole displayed copy, either all mask characters or the real text, so no
    * character is left in clear after switching.
    */
   public void setHideInput(boolean value)
   {
      if( value != hideInput ) {
         hideInput = value;
         int len = displayedTextBuffer.length();
         displayedTextBuffer.delete(0, len);
         if(hideInput) {
            for( int a = 0; a < len; a++ ) {
               displayedTextBuffer.append(hiddenLetterChar);
            }
         } else {
            displayedTextBuffer.append(textBuffer.toString());
         }
         setLabelText();
         needToPlaceCursor = true;
      }
   }
   
   /**
    * A negative length restores the default of 255; zero is kept and blocks further typing. Longer
    * text is truncated and re-set, which notifies listeners.
    */
   public void setMaxLength(int length) {
   	maxLength = (length < 0) ? DEFAULT_MAX_LENGTH : length;
      if (textBuffer.length() > maxLength) {
        	textBuffer.setLength(maxLength);
        	setText(textBuffer.toString());
      }
   }
   
   /**
    * Lowering the limit below the current line count shrinks the field to the new limit first.
    */
   public void setMaxNumberOfLines(int theNumberOfLines)
   {
      if (numberOfLines > theNumberOfLines)
         setNumberOfLines(theNumberOfLines);
      maxLines = theNumberOfLines;
   }

   /**
    * Values below one become one; only multi-line fields wrap. The container shows exactly the
    * requested rows, the label stays tall enough for all its text, and the field is resized around
    * them. Nothing happens if the count is unchanged.
    */
   public void setNumberOfLines(int theNumberOfLines)
   {
      if (theNumberOfLines < 1)
         theNumberOfLines = 1;
      if (theNumberOfLines != numberOfLines) {
         label.setWraps(theNumberOfLines > 1);
         numberOfLines = theNumberOfLines;
         if (maxLines < numberOfLines)
            maxLines = numberOfLines;   
         labelContainer.setHeight(theNumberOfLines * label.getFont().getHeight());
         int textHeight = label.getNumberOfRows() * label.getFont().getHeight();
         label.setHeight(Math.max(labelContainer.getHeight(), textHeight));
         resizeFieldToFitLabel();
         needToPlaceCursor = true;
      }
   }

	public void setNumeric(boolean b) {
		numericTextOnly = b;
	}
   
   /**
    * The label layout is recomputed only when the size changes, not on a pure move; the same
    * applies to the Rect overload.
    */
   public void setRect(float x, float y, float width, float height)
   {
      boolean resize = (width != getWidthf() || height != getHeightf());
      super.setRect(x, y, width, height);
      if (resize)
         resizeLabelToFitField();
   }
   
   public void setRect(Rect r)
   {
      boolean resize = (r.getWidthf() != getWidthf() || r.getHeightf() != getHeightf());
      super.setRect(r);
      if (resize)
         resizeLabelToFitField();
   }
   
	/**
	 * Replaces the text, keeping the cursor unless it would pass the new end. Multi-tap timing and
	 * the clear-shown character are reset, so no earlier key press is continued, and listeners are
	 * notified even if the text is the same.
	 */
	public void setText(String text) {
		textBuffer.delete(0, textBuffer.length());
		textBuffer.append(text);
		if (textBuffer.length() <= cursorIndex) {
			cursorIndex = textBuffer.length();
			if (cursorIndex < 0) {
				cursorIndex = 0;
			}
		}
		needToPlaceCursor = true;
		displayedTextBuffer.delete(0, displayedTextBuffer.length());
		if( hideInput ) {
			int len = text.length();
			for( int a = 0; a < len; a++ ) {
				displayedTextBuffer.append(hiddenLetterChar);
			}
		} else {
			displayedTextBuffer.append(text);
		}
		lastCharIndex = -1;
      lastInputChar = 0;
      lastCharAdded = 0;
      lastInputTime = 0;
      setLabelText();
      notifyTextChanged(text);
   }
   
   /**
    * A state with no loaded info falls back through its super states until STATE_NORMAL. The
    * background view is created on demand and inserted as the first child, ahead of the label
    * container, and removed when the state has no background image.
    */
   protected void stateChanged(int newState) {
      StateInfo info = states[normalizeState(newState)];
      if( info == null ) {
         if( newState != STATE_NORMAL ) {
            stateChanged(getSuperState(newState));
         }
         return;
      }
      if( info.background != null ) {
         if( backgroundImage == null ) {
            backgroundImage = new ExpandingImageView();
            insertChild(backgroundImage, 0);
         }
         backgroundImage.setImage(info.background);
         backgroundImage.setStaticEdgeInsets(info.backgroundStaticInsets);
         backgroundImage.setFillMode( info.tile ? 1 : 0 );
      } else {
         if( backgroundImage != null ) {
            backgroundImage.removeFromParent();
            backgroundImage = null;
         }
      }
      
      // The cursor is either the state's image or a plain rectangle in the cursor colour.
      if( info.cursor != null ) {
         cursorSprite.setBackgroundColor(null);
         cursorSprite.setImage(info.cursor);
      } else {
         cursorSprite.setImage(null);
         cursorSprite.setBackgroundColor( info.cursorColor );
         int height = info.cursorHeight;
         if( height <= 0 ) {
            height = label.getFont().getBaselinePosition();
         }
         cursorSprite.setSize( info.cursorWidth, height );
      }
      
      label.setFont(info.labelFont);
      label.setColor(info.labelColor);
      
   //reset the label insets and reposition the label
      labelInsets = info.labelInsets;
      labelContainer.setPosition(labelInsets.getLeft(), labelInsets.getTop());
      labelContainer.setWidth(getWidth() - labelInsets.getLeft() - labelInsets.getRight());
      label.setWidth(labelContainer.getWidth());
      
      // On the first applied state this raises numberOfLines from 0 to 1 and sizes the container
      // for the new font; later calls with the same count change nothing.
      setNumberOfLines( numberOfLines );
      
      resizeLabelToFitField();
   }

   /**
    * Touching gives the field focus and places the cursor. A touch within half a row of the top
    * while scrolled, or below the middle of the last visible row while more rows remain, scrolls
    * one row and moves the touch point by a row. Example with row height 20 and 3 lines: touchY
    * under 10 scrolls up, over 2*20+10 = 50 scrolls down.
    */
   public boolean touchDown(TouchEvent.Touch touch, TouchEvent event) {
      boolean handled = super.touchDown(touch, event);
      if (handled) {
      	// Touching the field gives it the focus.
      	if (!isFocused()) {
      		getScene().setFocusedView(this);
      	}
         
         Point touchPoint = touch.getLocationInView(label, new Point.Float());
         // Adding the label's y, which is negative when scrolled, gives the touch height within
         // the visible container.
         float touchY = touchPoint.getYf() + label.getYf();
         float rowHeight = label.getFont().getHeight();
         if (rowOffset > 0 && touchY < rowHeight / 2.0f) {
         	rowOffset--;
         	moveToRowOffset();
         	touchPoint.setY(touchPoint.getYf() - rowHeight);
         } else if (rowOffset < label.getNumberOfRows() - numberOfLines && touchY > (numberOfLines - 1) * rowHeight + rowHeight / 2.0f) {
         	rowOffset++;
         	moveToRowOffset();
         	touchPoint.setY(touchPoint.getYf() + rowHeight);
         }
         setCursorIndexFromPoint(touchPoint);
         
      }
      return handled;
   }
   
   public boolean touchMove(TouchEvent.Touch touch, TouchEvent event) {
      boolean handled = super.touchMove(touch, event);
      if (handled)
         setCursorIndexFromPoint(touch.getLocationInView(label, tempPoint));
      return handled;
   }
   
   /**
    * Horizontal motion moves one character and returns false at either end so the event can go
    * elsewhere. Vertical motion starts from the cursor sprite: half a row up reaches the row
    * above, one and a half rows down reaches the middle of the row below, and the label maps the
    * point back to an index.
    */
   public boolean trackballMove(TrackballEvent event)
   {
      boolean handled = false;
      int dx = event.getDX();
      
      if (dx > 0) {
         // Move cursor right
         cursorIndex++;
         
         if (cursorIndex > textBuffer.length()) {
            cursorIndex = textBuffer.length();
         } else {
            handled = true;
         }
      } else if (dx < 0) {
         // Move cursor left
         cursorIndex--;
         
         if (cursorIndex < 0) {
            cursorIndex = 0;
         } else {
            handled = true;
         }
      } else {
         int dy = event.getDY();
         
         int row = label.getRowForIndex(cursorIndex);
         
         tempPoint.set(cursorSprite.getXf(), cursorSprite.getYf());
         
         if (dy < 0) {
            // Move cursor up if there are rows above the current row
            if (row > 0) {
               tempPoint.y -= label.getFont().getHeight()/2;
               cursorIndex = label.getIndexForPoint(tempPoint);
               handled = true;
            }
         } else if (dy > 0) {
            // Move cursor down if there are rows below the current row
            if (row < label.getNumberOfRows() - 1) {
               tempPoint.y += label.getFont().getHeight() * 1.5;
               cursorIndex = label.getIndexForPoint(tempPoint);
               handled = true;
            }
         }
      }
      
      if (handled) {
         needToPlaceCursor = true;
      }
      
      return handled;
   }

   /**
    * Callbacks raised by TextField; all are delivered in reverse order of registration.
    */
   public interface Listener {

   	/*
   	 * startedEditing is called when the user selects a TextField.
   	 * Use this to pop up soft keys or perform other operations.
   	 */
      public void startedEditing(TextField textField);
      
   	/*
   	 * stoppedEditing is called when the user selects a new view
   	 * or removes the cursor from the text Field.
   	 * Use this to hide soft keys or perform other operations.
   	 */
      public void stoppedEditing(TextField textField);

   	/*
   	 * textChanged is called when the value of the text field
   	 * changes. This is also called when the text is set through
   	 * setText. newText is the new text.
   	 */
      public void textChanged(TextField textField, String newText);

      /**
       * newHeight is the field height after it grew by whole rows to keep the cursor visible.
       */
      public void addedRow(TextField textField, int newHeight);
      
   }

}

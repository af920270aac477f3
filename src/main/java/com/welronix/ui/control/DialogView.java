/*
 * Builds an overlay dialog with an optional wrapped message, an optional text field and a set of
 * buttons, and offers static helpers (alert, ask, input, inputPassword) that construct it, show it
 * and read the result. The constructor adds the children to a scroll view inside a clipping
 * container, then calls setupNode. setupNode reads sizes from layout properties, packs the buttons
 * into rows, shrinks the dialog to fit its content and caps its height, adding scroll indicators
 * when the content overflows; layout() runs it again. A button click, escape or dismiss() records
 * responseIndex and closes the dialog through hideDialog. showModal blocks until that happens, so
 * callers read getResponseIndex and getResponseString afterwards.
 */
package com.welronix.ui.control;

import com.welronix.system.AnchorAlignment;
import com.welronix.system.Image;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.node.ExpandingImageView;
import com.welronix.ui.node.Label;
import com.welronix.ui.node.Sprite;
import com.welronix.util.Insets;
import com.welronix.util.IntVector;
import com.welronix.util.Point;
import com.welronix.util.Rect;

/**
 * DialogView shows a message with an optional input box and a set of buttons.
 */
public class DialogView extends View implements Button.Listener, ScrollView.Listener {
    /**
     * Button ids are distinct bit flags so they can be OR-ed into masks; a dialog built from a
     * mask stores the flag itself as each button's tag and reports it as the response.
     */
    public static final int BUTTON_CANCEL = 0x08;
    public static final int BUTTON_NO = 0x04;
    public static final int BUTTON_OK = 0x01;
    public static final int BUTTON_YES = 0x02;

    /**
     * Only these four combinations are recognized by createButtons(int); e.g. BUTTONS_OK_CANCEL is
     * 0x01 | 0x08 = 0x09 and yields OK followed by Cancel.
     */
    public static final int BUTTONS_OK = BUTTON_OK;
    public static final int BUTTONS_OK_CANCEL = BUTTON_OK | BUTTON_CANCEL;
    public static final int BUTTONS_YES_NO = BUTTON_YES | BUTTON_NO; 
    public static final int BUTTONS_YES_NO_CANCEL = BUTTON_YES | BUTTON_NO | BUTTON_CANCEL;
    /**
     * Negative response codes cannot collide with button tags, which are either positive flag
     * values or non-negative title indexes.
     */
    public static final int RESPONSE_DISMISSED = -2;

    public static final int RESPONSE_ESCAPE = -1;
    /**
     * Caps the dialog's height as a fraction of screen height when the touchscreen input limit
     * does not apply.
     */
    private static final float DEFAULT_HEIGHT_PERCENT = 0.85f;
    /**
     * Fallback for maxHeightTouchScreenInput when the layout properties omit it.
     */
    private static final int DEFAULT_TOUCHSCREEN_HEIGHT = 130;

    /**
     * Starting dialog width as a fraction of screen width; setupNode shrinks it when the content
     * is narrower.
     */
    private static final float DEFAULT_WIDTH_PERCENT = 0.85f;
    
    /**
     * Multiplies maxHeightTouchScreenInput to get the height cap; at 1.0 the whole limit is
     * usable.
     */
    private static final float MAX_TOUCHSCREEN_PERCENTAGE = 1.0f;
    /**
     * Created only when the layout properties supply a background image, and reused across
     * setupNode runs.
     */
    private ExpandingImageView background;
    private int maxHeightTouchScreenInput;
    private String message;
    /**
     * Set only by showModal; tells hideDialog to stop the input handler thread instead of
     * restoring scene status directly.
     */
    private boolean runningInputThread;
    private Sprite scrollDownIndicator;
    private Sprite scrollUpIndicator;
    /**
     * Integer.MIN_VALUE marks that no response has been recorded yet.
     */
    private int responseIndex = Integer.MIN_VALUE;
    private boolean canDismissWithEscape = true;
    /**
     * Clipping container placed at the content insets; the scroll view inside it holds the label,
     * input box and buttons.
     */
    private View scrollContainer = new View();
    private ScrollView scrollView = new ScrollView();
    private Label messageLabel;
    private TextField inputBox;
    private Button dialogButtons[];

    /**
     * Passing null initial text means no TextField is created.
     */
    public DialogView(String message, int buttonMask) {
        this(message, buttonMask, null, false);
    }

    /**
     * A mask that matches none of the BUTTONS_* combinations produces a dialog with no buttons.
     */
    public DialogView(String message, int buttonMask, String inputDefaultText, boolean hideInput) {
        this(message, createButtons(buttonMask), inputDefaultText, hideInput);
    }

    /**
     * One titled button, whose response index is 0.
     */
    public DialogView(String message, String buttonTitle) {
        this(message, new String[] { buttonTitle });
    }
    
    /**
     * Children are added in the order label, input box, buttons; dialogButtons must be non-null
     * because its length is read. setupNode runs last because it sizes every child created here.
     */
    private DialogView(String message, Button dialogButtons[], String initialText, boolean isPassword) {
        addChild(scrollContainer);
        
        scrollContainer.addChild(scrollView);
        // A null or empty message adds no label and leaves messageLabel null, which setupNode and
        // layout checks rely on.
        if (message != null && message.length() > 0) {
            this.messageLabel = new Label(message);
            messageLabel.setWraps(true);
            messageLabel.setAlignment(AnchorAlignment.CENTER);
            scrollView.addChild(messageLabel);
        }
        
        // Any non-null initialText, even "", creates the input box; the input helpers turn null
        // into "" so they always get one.
        if (initialText != null) {
            inputBox = new TextField(initialText);
            inputBox.setHideInput(isPassword);
            inputBox.setNumberOfLines(2);
            scrollView.addChild(inputBox);
        }
        
        this.dialogButtons = dialogButtons;
        for (int i = 0; i < dialogButtons.length; i++) {
            Button button = dialogButtons[i];
            // Registers this dialog so buttonClicked can record the tag and close.
            button.addListener(this);
            scrollView.addChild(button);
        }

        // Lets the dialog itself take focus when it has no input box or when it is touched.
        setFocusable(true);
        setupNode();
    }

    public DialogView(String message, String buttonTitles[]) {
        this(message, buttonTitles, null, false);
    }

    public DialogView(String message, String buttonTitles[], String inputDefaultText, boolean isPassword) {
        this(message, createButtons(buttonTitles), inputDefaultText, isPassword);
    }

    /**
     * Non-modal: returns at once, so the response must be read later through getResponseIndex.
     */
    public static DialogView alert(String message) {
        return new DialogView(message, BUTTON_OK).show();
    }

    public static DialogView alert(String message, String buttonTitle) {
        return new DialogView(message, buttonTitle).show();
    }

    /**
     * Creates an alert and runs the input handler thread until it is dismissed.
     */
    public static DialogView alertModal(String message) {
        // Blocks in showModal until a button, escape or dismiss closes the dialog.
        return new DialogView(message, BUTTON_OK).showModal();
    }

    public static DialogView alertModal(String message, String buttonTitle) {
        return new DialogView(message, buttonTitle).showModal();
    }

    /**
     * Returns the clicked button's BUTTON_* flag, or RESPONSE_ESCAPE / RESPONSE_DISMISSED if the
     * dialog was closed another way.
     */
    public static int ask(String message, int buttons) {
        return new DialogView(message, buttons).showModal().responseIndex;
    }

    public static int ask(String message, String buttonTitles[]) {
        // Returns the index of the clicked title in buttonTitles, or a negative RESPONSE_* code.
        return new DialogView(message, buttonTitles).showModal().responseIndex;
    }
    
    private static Button createButton(int tag) {
        return createButton(titleForButtonId(tag), tag);
    }

    private static Button createButton(String title, int tag) {
        Button button = new Button(title, "ui.DialogView.Button");
        // The tag is what buttonClicked copies into responseIndex.
        button.tag = tag;
        return button;
    }
    
    /**
     * Translate a bitmask of buttons into an array of Buttons.
     */
    private static Button[] createButtons(int buttons) {
        // Matches exact values only, so e.g. BUTTON_CANCEL alone (0x08) or BUTTON_OK | BUTTON_YES
        // (0x03) falls to default and yields no buttons.
        switch (buttons) {
        case BUTTONS_OK:
            return new Button[] { createButton(BUTTON_OK) };

        case BUTTONS_OK_CANCEL:
            return new Button[] { createButton(BUTTON_OK), createButton(BUTTON_CANCEL) };

        case BUTTONS_YES_NO:
            return new Button[] { createButton(BUTTON_YES), createButton(BUTTON_NO) };

        case BUTTONS_YES_NO_CANCEL:
            return new Button[] { createButton(BUTTON_YES), createButton(BUTTON_NO), createButton(BUTTON_CANCEL) };

        default:
            return new Button[0];
        }
    }

    private static Button[] createButtons(String[] titles) {
        Button[] buttons = new Button[titles.length];
        for (int i = 0; i < titles.length; i++) {
            // The tag is the title's array index, so the response for a titled dialog is that
            // index.
            buttons[i] = createButton(titles[i], i);
        }

        return buttons;
    }
    
    private void hideDialog() {
        // Removes the dialog first, then either stops the modal input thread so showModal can
        // return, or restores scene status for a non-modal show.
        Director.removeOverlayView(this);
        if (runningInputThread) {
            Director.stopRunningInputHandlerThread();
        } else {
            Director.setMainAndOverlaySceneStatus(true, false, false, false);
        }
    }

    public static String input(String message) {
        return input(message, (String)null);
    }

    public static String input(String message, int maxLength) {
        return input(message, null, maxLength);
    }

    public static String input(String message, String initialText) {
        return input(message, initialText, -1);
    }

    public static String input(String message, String initialText, int maxLength) {
        return input(message, initialText, maxLength, false);
    }

    public static String input(String message, String initialText, int maxLength, String button1, String button2) {
        return input(message, initialText, maxLength, button1, button2, false);
    }

    private static String input(String message, String initialText, int maxLength, String button1, String button2, boolean isPassword) {
        // Null is turned into "" so the constructor creates the input box.
        if (initialText == null) {
            initialText = "";
        }
        // The two titles get tags 0 and 1.
        DialogView dialog = new DialogView(message, new String[] { button1, button2 }, initialText, isPassword);
        dialog.setMaxInputLength(maxLength);
        dialog.showModal();
        // Only the first button returns the text; the second button, escape (-1) and dismiss (-2)
        // all give null.
        if (dialog.getResponseIndex() == 0) {
            return dialog.getResponseString();
        }
        return null;
    }

    private static String input(String message, String initialText, int maxLength, boolean isPassword) {
        if (initialText == null) {
            initialText = "";
        }
        DialogView dialog = new DialogView(message, BUTTONS_OK_CANCEL, initialText, isPassword);
        dialog.setMaxInputLength(maxLength);
        dialog.showModal();
        // 1 is BUTTON_OK's flag, so only OK returns the text; Cancel, escape and dismiss give
        // null.
        if (dialog.getResponseIndex() == 1) {
            return dialog.getResponseString();
        }
        return null;
    }

    public static String input(String message, String button1, String button2) {
        return input(message, null, button1, button2);
    }

    public static String input(String message, String initialText, String button1, String button2) {
        return input(message, initialText, -1, button1, button2);
    }
    
    public static String inputPassword(String message) {
        return inputPassword(message, -1);
    }

    public static String inputPassword(String message, int maxLength) {
        // Null initial text becomes "" in the private overload, so a hidden-input box always
        // exists.
        return input(message, null, maxLength, true);
    }

    public static String inputPassword(String message, int maxLength, String button1, String button2) {
        return input(message, null, maxLength, button1, button2, true);
    }

    public static String inputPassword(String message, String button1, String button2) {
        return inputPassword(message, -1, button1, button2);
    }
    
    /**
     * Lay out buttons.
     * 
     * Lays out the rows at the maximum width, then binary searches for a smaller width
     * that still fits all buttons into the same number of rows.
     * 
     * This is only called when one or more buttons exists.
     * 
     * @param padding - minimum padding between buttons
     * @param maxWidth - preferred maximum width
     * @param layoutRows - list that receives the end index of each row
     * @param widestButtonThreshold - used as a hint (lower bound for the search width)
     * @return preferred width for layout
     */
    private int layoutButtons(int padding, int maxWidth, IntVector layoutRows, int widestButtonThreshold) {
        int bestWidth = 0;
        // The first pass at full width sets the row count that any narrower width must not exceed.
        layoutRowsForButtons(padding, maxWidth, layoutRows);
        
        int minRowCount = layoutRows.size();
        
        // With one row no search is needed; e.g. widths 60 and 80 with padding 3 give 60 + 80 + 1
        // * 3 = 143.
        if (minRowCount == 1) {
            // With a single row, the width is the sum of the button widths plus padding.
            int buttonWidth = 0;
            for (int i = 0; i < dialogButtons.length; i++) {
                buttonWidth += dialogButtons[i].getWidth();
            }
            bestWidth = buttonWidth + (dialogButtons.length - 1) * padding;
            
        } else {
            // Raise the lower bound to the widest button, because no narrower width can hold it.
            // The caller passes the label width as the starting threshold, so the search never
            // goes below that either.
            for (int i = 0; i < dialogButtons.length; i++) {
                int buttonWidth = dialogButtons[i].getWidth();
                if (buttonWidth > widestButtonThreshold) {
                    widestButtonThreshold = buttonWidth;
                }
            }
            
            // binary search for row layout that has the minimum width that can fit everything in minRowCount rows
            int minWidth = widestButtonThreshold;
            int maxBoundWidth = maxWidth;
            bestWidth = (minWidth + maxBoundWidth) / 2;
            // Each probe halves [minWidth, maxBoundWidth]: a width that needs more rows raises the
            // lower bound, otherwise the upper bound drops below the probe. When the loop ends,
            // bestWidth and layoutRows hold the last width probed.
            while (minWidth < maxBoundWidth) {
                bestWidth = (minWidth + maxBoundWidth) / 2;
                
                layoutRowsForButtons(padding, bestWidth, layoutRows);
                
                int testLayoutRowCount = layoutRows.size();

                if (testLayoutRowCount > minRowCount) {
                    minWidth = bestWidth + 1;
                } else {
                    maxBoundWidth = bestWidth - 1;
                }
            }
        }
        return bestWidth;
    }

    private void layoutRowsForButtons(int buttonPadding, int maxWidth, IntVector rowInfo) {
        // Greedy packing: a button starts a new row when it would push the running width past
        // maxWidth. Padding is added after every button, so it counts before the next check. E.g.
        // widths 40, 50, 30 with padding 3 and maxWidth 100 run 43, then 96; 96 + 30 > 100 breaks
        // before index 2, giving rows [2, 3].
        rowInfo.removeAllElements();
        float currentRowWidth = 0;
        
        for (int i = 0; i < dialogButtons.length; i++) {
            int buttonWidth = dialogButtons[i].getWidth();
            if (currentRowWidth + buttonWidth > maxWidth) {
                // A first button wider than maxWidth records no break, which avoids an empty
                // leading row.
                if (i > 0) {
                    // can't add a blank row
                    rowInfo.addElement(i);
                }
                currentRowWidth = buttonWidth + buttonPadding;
                
            } else {
                currentRowWidth += buttonWidth + buttonPadding;
            }
        }
        // The final entry closes the last row, so rowInfo always has at least one entry and each
        // entry is an exclusive end index.
        rowInfo.addElement(dialogButtons.length);
    }
    
    private int placeButtons(int y, int buttonPadding, int rowPadding, int width, IntVector rowInfo) {
        int rowCount = rowInfo.size();

        // Place the buttons according to the row breakdown calculated previously.
        for (int row = 0; row < rowCount; row++) {
            // Each row spans from the previous row's end index up to its own.
            int start = row == 0 ? 0 : rowInfo.elementAt(row - 1);
            int end = rowInfo.elementAt(row);
            int rowHeight = 0;
            int buttonWidths = 0;
            for (int i = start; i < end; i++) {
                Button button = dialogButtons[i];
                buttonWidths += button.getWidth();
                int buttonHeight = button.getHeight();
                if (rowHeight < buttonHeight) {
                    rowHeight = buttonHeight;
                }
            }
            
            // Spread the buttons across each row
            float space = (width - buttonWidths) / (end - start - 1.0f);
            float buttonX = 0;
            for (int i = start; i < end; i++) {
                Button button = dialogButtons[i];
                int buttonHeight = button.getHeight();
                // Buttons shorter than the row's tallest are centered vertically within the row.
                button.setPosition((int)buttonX, (buttonHeight != rowHeight) ? y + (rowHeight - buttonHeight) / 2 : y);
                buttonX += space + button.getWidth();
                
                // setup neighbours
                if (i > start) {
                    // Horizontal focus neighbors wrap within the row: the first button's previous
                    // neighbor is the last one, and the last button's next neighbor is the first.
                    button.setNextFocusOverride(-1, 0, dialogButtons[i - 1]);
                } else {
                    button.setNextFocusOverride(-1, 0, dialogButtons[end-1]);
                }
                
                if (i < end - 1) {
                    button.setNextFocusOverride(1, 0, dialogButtons[i + 1]);
                } else {
                    button.setNextFocusOverride(1, 0, dialogButtons[start]);
                }
            }
            // The returned y lies one buttonPadding below the last row.
            y += rowHeight + buttonPadding;
        }
        return y;
    }
    
    private void setupNode() {
        final float defaultWidth = DEFAULT_WIDTH_PERCENT;
        // E.g. a 320-pixel-wide screen gives 272 before any shrinking.
        int desiredWidth = (int)(defaultWidth * Director.screenSize.width);
        LayoutDictionary parameters = Layout.getDefaultProperties().getChildDictionary("ui.DialogView", true);

        int buttonPadding = parameters.getInt("minButtonPadding", 3);

        LayoutDictionary backgroundProperties = parameters.getDictionary("background", true);
        
        Image imageBackground = backgroundProperties.getImage("image");
        Insets staticEdgeInsets = backgroundProperties.getInsets("insets", Insets.INSETS_ZERO);
        // Content insets default to the background's edge insets when not set separately.
        Insets contentInsets = parameters.getInsets("contentInsets", staticEdgeInsets);
        Insets clipInsets = parameters.getInsets("clipInsets", null);
        
        /* the height used for vertical padding between text area and button and above
         * button area */
        int rowPadding = parameters.getInt("rowPadding", 3);

        this.maxHeightTouchScreenInput = parameters.getInt("maxHeightTouchScreenInput", DEFAULT_TOUCHSCREEN_HEIGHT);

        // Runs on every setupNode call, so a background is removed if the image disappears and
        // reused if it stays.
        if (imageBackground == null) {
            if (background != null) {
                background.removeFromParent();
                background = null;
            }
        } else {
            if (background == null) {
                background = new ExpandingImageView();
                // Inserted as the first child, ahead of scrollContainer.
                insertChild(background, 0);
            }
            // A true "tile" property selects fill mode 1, otherwise 0.
            background.setFillMode(backgroundProperties.getBoolean("tile") ? 1 : 0);
            background.setImage(imageBackground);
            background.setStaticEdgeInsets(staticEdgeInsets);
        }
        scrollContainer.setPosition(contentInsets.getLeft(), contentInsets.getTop());

        
        // Calculate positions for the label, input box, and buttons, laid out in the direction
        // of the main screen axis: that is vertically.
        int height = 0;
        int availableWidth = desiredWidth - contentInsets.getLeft() - contentInsets.getRight();
        int labelWidth = 0;
        if (messageLabel != null) {
            // place label
            messageLabel.setFont(parameters.getFont("font", messageLabel.getFont()));
            // Wrap at the full available width first, then narrow the label to the widest wrapped
            // line and center it.
            messageLabel.setWidth(availableWidth);
            messageLabel.sizeToFit();
            messageLabel.setWidth(messageLabel.getTextWidth());
            messageLabel.setX((availableWidth - messageLabel.getWidth())/2);
            height += messageLabel.getHeight() + rowPadding;
            labelWidth = messageLabel.getWidth();
        }
        
        if (inputBox != null) {
            inputBox.setWidth(availableWidth);
            inputBox.setPosition(0, height);
            height += inputBox.getHeight() + rowPadding;
        }
        
        IntVector layoutRows = null;
        int bestButtonWidth = 0;
        
        if (dialogButtons != null && dialogButtons.length > 0) {
            layoutRows = new IntVector();
            // The label width acts as the lower bound of the button search, so the buttons never
            // come out narrower than the label.
            bestButtonWidth = layoutButtons(buttonPadding, availableWidth, layoutRows, labelWidth);
        }
        
        // Now calculate the width, based on the widest part of the dialog, plus padding.
        int maxContentWidth = Math.max(bestButtonWidth, labelWidth);
        // buttonX holds the total dialog width for the content; e.g. content 150 with insets 10 +
        // 10 gives 170, which is below 272, so the dialog shrinks to 170 and the label and input
        // box are fitted to 150.
        int buttonX = maxContentWidth + contentInsets.getLeft() + contentInsets.getRight();
        if (buttonX < desiredWidth) {
            if (messageLabel != null) {
                messageLabel.setX((maxContentWidth - labelWidth)/2);
            }
            
            if (inputBox != null) {
                inputBox.setWidth(maxContentWidth);
            }
            
            desiredWidth = buttonX;
        }
        
        // place buttons
        if (dialogButtons != null && dialogButtons.length > 0) {
            // Buttons are placed below the label and input box, which advanced height by their own
            // heights plus rowPadding.
            height = placeButtons(height, buttonPadding, rowPadding, maxContentWidth, layoutRows);
        }
        
        // Drops one rowPadding of trailing gap; the check keeps height from going negative when
        // there is little or no content.
        if (height >= rowPadding) {
            height -= rowPadding;
        }
        
        int screenHeight = Director.screenSize.height;
        
        int bottomConstraint;

        // With an input box and no physical keyboard, both the height cap and the area used for
        // vertical centering shrink to maxHeightTouchScreenInput (130 by default).
        if (inputBox != null && !Director.hasPhysicalKeyboard()) {
            screenHeight = maxHeightTouchScreenInput;
            bottomConstraint = (int) (maxHeightTouchScreenInput * MAX_TOUCHSCREEN_PERCENTAGE);
        } else {
            bottomConstraint = (int) (screenHeight * DEFAULT_HEIGHT_PERCENT);
        }

        int desiredHeight = height + contentInsets.getBottom() + contentInsets.getTop();
        // E.g. content needing 200 against a cap of 130 gives useHeight 130; the scroll indicators
        // below are then added.
        int useHeight = Math.min(desiredHeight, bottomConstraint);
        setSize(desiredWidth, useHeight);

        // The container gets the height left inside the insets, and clipping hides the scroll
        // view's overflow.
        scrollContainer.setSize(maxContentWidth, useHeight - contentInsets.getBottom() - contentInsets.getTop());
        scrollContainer.setClippingEnabled(true);
        if (clipInsets != null) {
            // With clip insets, the clip rectangle starts at the parent's bounds and is pulled in
            // by those insets.
            scrollContainer.setClipRectFillParent();
            Rect clipRect = scrollContainer.getClipRect();
            clipRect.inset(clipInsets);
            scrollContainer.setClipRect(clipRect);
        }
        
        // The scroll view keeps its full content height but is fixed to the content width.
        scrollView.sizeToFit();
        scrollView.setWidth(maxContentWidth);
        scrollView.addListener(this);
        
        if (background != null) {
            background.setSize(desiredWidth, useHeight);
        }
        
        if (useHeight < desiredHeight) {
            // Add the scroll indicators, aligned on the dialog.
            LayoutDictionary upDict = parameters.getDictionary("scrollUpIndicator", true);
            LayoutDictionary downDict = parameters.getDictionary("scrollDownIndicator", true);

            Image upImage = upDict.getImage("image");
            Image downImage = downDict.getImage("image");
            Point p = new Point.Int(0, 0);
            if (upImage != null) {
                scrollUpIndicator = new Sprite(upImage);
                AnchorAlignment.align(upImage.getWidth(), upImage.getHeight(), desiredWidth, useHeight,
                        upDict.getAlignment("alignment", AnchorAlignment.RIGHT), p);
                p.offset(upDict.getPoint("offset", Point.POINT_ZERO));
                scrollUpIndicator.setPosition(p);
                addChild(scrollUpIndicator);
                // The up indicator starts hidden; setScrollLocation shows it once the scroll
                // position moves past the top.
                scrollUpIndicator.setVisible(false);
            } else if (scrollUpIndicator != null) {
                scrollUpIndicator.removeFromParent();
                scrollUpIndicator = null;
            }
            if (downImage != null) {
                scrollDownIndicator = new Sprite(downImage);
                AnchorAlignment.align(downImage.getWidth(), downImage.getHeight(), desiredWidth, useHeight,
                        downDict.getAlignment("alignment", AnchorAlignment.RIGHT | AnchorAlignment.BOTTOM), p);
                p.offset(downDict.getPoint("offset", Point.POINT_ZERO));
                scrollDownIndicator.setPosition(p);
                addChild(scrollDownIndicator);
            } else if (scrollDownIndicator != null) {
                scrollDownIndicator.removeFromParent();
                scrollDownIndicator = null;
            }
        }

        // Center horizontally on the screen and vertically within the available height.
        setPosition((Director.screenSize.width - desiredWidth) / 2, (screenHeight - useHeight) / 2);
    }

    private void showDialog() {
        // The dialog must be added as an overlay before getScene() can supply a scene to focus.
        Director.addOverlayView(this);
        if (inputBox != null) {
            // An input box takes focus so typing goes straight into it; otherwise the dialog
            // itself is focused.
            getScene().setFocusedView(inputBox);
        } else {
            getScene().setFocusedView(this);
        }
    }

    private static String titleForButtonId(int buttonId) {
        switch (buttonId) {
        case BUTTON_OK:
            return "OK";
        case BUTTON_YES:
            return "Yes";
        case BUTTON_NO:
            return "No";
        case BUTTON_CANCEL:
            return "Cancel";
        default:
            return null;
        }
    }

    @Override
    public void buttonClicked(Button button) {
        // The button's tag becomes the response: a BUTTON_* flag or a title index.
        responseIndex = button.tag;
        hideDialog();
    }
    
    public boolean canDismissWithEscape() {
        return canDismissWithEscape;
    }
    
    public void dismiss() {
        // Closes without a button press and records RESPONSE_DISMISSED.
        responseIndex = RESPONSE_DISMISSED;
        hideDialog();
    }
    
    @Override
    public boolean escapePressed(KeyEvent keyEvent) {
        // Returning true reports that the key was handled; when escape is disabled it is left for
        // other handlers.
        if (canDismissWithEscape) {
            responseIndex = RESPONSE_ESCAPE;
            hideDialog();
            return true;
        }
        return false;
    }

    /**
     * Returns the maximum length of strings entered in the box.
     * 
     * @return the integer maximum length of the input field, -1 means no maximum
     */
    public int getMaxInputLength() {
        // With no input box there is no limit to report, so -1 is returned.
        return inputBox != null ? inputBox.getMaxLength() : -1;
    }
    
    public String getMessage() {
        return message;
    }

    /**
     * Get the response index for the button pressed by the user. For a
     * DialogView created with an array of button titles, the response index is
     * the index into the button title array of the button pressed by the user.
     * For a DialogView created with a button mask, the response is one of the
     * button constants (BUTTON_OK, BUTTON_YES, BUTTON_NO, and BUTTON_CANCEL) of
     * the button pressed by the user.
     * 
     * @return the index of the button pressed by the user
     */
    public int getResponseIndex() {
        return responseIndex;
    }

    /**
     * Gets the text entered into the input box once the user dismisses the dialog.
     */
    public String getResponseString() {
        // With no input box, "" is returned rather than null.
        return inputBox == null ? "" : inputBox.getText();
    }

    @Override
    protected void layout() {
        super.layout();
        // Rebuilds sizes and positions from the current screen size and layout properties.
        setupNode();
    }

    public void setAlignmentForMessageText(int value) {
        messageLabel.setAlignment(value);
    }

    public void setCanDismissWithEscape(boolean canDismissWithEscape) {
        this.canDismissWithEscape = canDismissWithEscape;
    }

    /**
     * Sets the maximum length of strings entered in the box.
     *
     * @param maxLength maximum length of the input field, -1 means no maximum
     */
    public void setMaxInputLength(int maxLength) {
        if (inputBox != null) {
            inputBox.setMaxLength(maxLength);
        }
    }

    @Override
    public void setScrollLocation(ScrollController scrollController, float x, float y) {
        if (scrollUpIndicator != null) {
            // The up indicator shows at any position past the top, and the down indicator shows
            // while y is below the controller's page count.
            scrollUpIndicator.setVisible(y > 0);
        }
        if (scrollDownIndicator != null) {
            scrollDownIndicator.setVisible(y < scrollController.getPageCountY());
        }
    }

    /**
     * Show the DialogView. This is like showModal() except it
     * just shows the DialogView but returns immediately instead
     * of showing the DialogView and blocking until it is closed.
     */
    public DialogView show() {
        showDialog();
        // The dialog stays open after this returns; hideDialog later restores scene status because
        // runningInputThread is false.
        Director.setMainAndOverlaySceneStatus(false, true, true, true);
        return this;
    }

    /**
     * Show the DialogView.
     * This will show the DialogView and block until it is closed
     * by the user.
     * 
     * @return this
     */
    public DialogView showModal() {
        showDialog();
        Director.setMainAndOverlaySceneStatus(false, false, true, true);

        // Now start the Director thread running.
        runningInputThread = true;
        Director.startRunningInputHandlerThead();

        // Restores scene status once the input handler thread has returned after the dialog
        // closed.
        Director.setMainAndOverlaySceneStatus(true, true, false, false);
        
        return this;
    }
    
    @Override
    public boolean touchDown(TouchEvent.Touch touch, TouchEvent touchEvent) {
        // Every touch moves focus to the dialog and is consumed.
        getScene().setFocusedView(this);
        return true; // consume events
    }    
}

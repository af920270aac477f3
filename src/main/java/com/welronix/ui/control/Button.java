/*
 * Implements a clickable control whose look (background, icon, title font, colour, alignment and
 * insets) is configured per state and loaded from a layout dictionary. Each state keeps an
 * optional StateInfo slot. Any property missing from a slot is looked up in the state returned by
 * getSuperState, and so on up to STATE_NORMAL. setupNode reads the dictionary, fills the slots and
 * applies the normal state, and stateChanged pushes the resolved values of one state onto the
 * background view, icon sprite and title label. The per-state setters re-apply the current state
 * only when the value it resolves to actually changes, and click runs the behaviour-specific
 * selection logic before playing the sound and notifying listeners.
 */
package com.welronix.ui.control;

import com.welronix.system.AnchorAlignment;
import com.welronix.system.ConcreteFont;
import com.welronix.system.Image;
import com.welronix.system.Sound;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.node.ExpandingImageView;
import com.welronix.ui.node.Label;
import com.welronix.ui.node.Sprite;
import com.welronix.util.Insets;
import com.welronix.util.IterableVector;
import com.welronix.util.Point;
import com.welronix.util.RGBAColor;

import java.util.Vector;

/**
 * A Button is just what you'd think from the name: a view that takes touches
 * and allows the user to initiate an event. Buttons are different from the
 * other controls because they may have different properties for different
 * states.
 * <p>
 * Buttons may be created from a LayoutDictionary. This is done by passing
 * the name of a dictionary as part of the initialization. The valid keys for each state are:
 * <ul>
 * <li><b>background</b>: An image, used for the button's background.
 * <li><b>icon</b>: An image that will be displayed on top of the background.
 * <li><b>backgroundInsets</b>: The insets of the background from the button's frame.
 * <li><b>font</b>: The font used for displaying the button's title.
 * <li><b>fontColor</b>: The color of the font used for displaying the button's title.
 * <li><b>titleAlignment</b>: The alignment of the title within the button. Possible values can be found in {@link com.welronix.system.AnchorAlignment}.
 * <li><b>iconAlignment</b>: The alignment of the icon within the button. Possible values can be found in {@link com.welronix.system.AnchorAlignment}.
 * <li><b>iconPadding</b>: The amount of padding between the icon and the button's title. (Default is 0).
 * <li><b>expandableInsets</b>: The insets of the background if it is scaled. Default is no insets.
 * <li><b>titleInsets</b>: The insets of the button's title from the background. Default is no insets.
 * </ul>
 * <p>
 * The following properties are allowed on the main dictionary:
 * <ul>
 * <li><b>clickSound</b>: The name of a sound to play when a button is clicked.
 * <li><b>backgroundScaleMode</b>: The scale mode for the background image. A value of zero means the background is not scaled.
 * </ul>
 *
 */
public class Button extends Control {

    /** Represents a basic button that you push to generate an event.*/
    public static final int PUSH_BUTTON = 0;
    /** Represents a switch button that can be selected or not. */
    public static final int SWITCH_BUTTON = 1;
    /** Represents a radio button, which is a button with a set of options that can only choose one option at a time. */
    public static final int RADIO_BUTTON = 2;
    
    /** Represents a {@link Button}'s interface to the outside world.
     * 
     */
    public static interface Listener {
        /** Called when a Button is clicked. */
        public void buttonClicked (Button button);
    }
    
    /**
     * Properties for one state. A null object field means "not set here, inherit from the super
     * state"; the int fields have no such marker. savedExpandingImageViewState holds the
     * background view's state object for the slot that owns the background image.
     */
    protected static class StateInfo {
        public Image background;
        public Image icon;
        public Insets.Int backgroundInsets;
        public Insets.Int titleInsets;
        public Insets.Int expandableInsets;
        public int iconPadding, iconAlignment, titleAlignment;
        public RGBAColor fontColor;
        public ConcreteFont font;
        public Object savedExpandingImageViewState;
    }
    
    /**
     * Indexed by normalized state. A null slot means the state defines nothing and every lookup
     * falls through to its super state.
     */
    protected StateInfo[] states = new StateInfo[STATE_COUNT];
    
    /**
     * Name of the layout dictionary this button reads. It may be null, in which case only the
     * "ui.Button" defaults apply, and only when extendsStyle is true.
     */
    protected final String style;
    
    /**
     * Holds Listener instances in the order they were added; null listeners are never stored.
     */
    private Vector listeners;
    private Sound clickSound;

    /**
     * Created lazily by stateChanged the first time any state resolves to an icon. It is hidden
     * rather than removed when a later state has none.
     */
    protected Sprite icon;
    protected Label titleLabel;
    protected int behavior;
    
    /**
     * Background view, added as the first child in the constructor; stateChanged positions it and
     * sets its image.
     */
    protected ExpandingImageView buttonImage;
    
    /**
     * Set from a non-zero backgroundScaleMode. It decides whether the background is stretched to
     * the button's size and which sizeToFit strategy is used.
     */
    private boolean scaleBackgroundImage;
    private boolean extendsStyle;

    public Button () {
        this(null, null);
    }
    
    public Button (String title) {
        this(title, null);
    }
    
    public Button (String title, String layoutDictionary) {
        this(title, layoutDictionary, true);
    }
    
    /**
     * Child setup must finish before setupNode, because setupNode applies the state to buttonImage
     * and titleLabel and reads style and extendsStyle. A null title means no label is created, and
     * the title-based sizing and styling steps are skipped.
     */
    public Button (String title, String layoutDictionary, boolean extendsLayout) {
        this.style = layoutDictionary;
        
        setFocusable(true);
        
        listeners = new Vector();
        buttonImage = new ExpandingImageView();
        addChild(buttonImage);
        
        if (title != null) {
            titleLabel = new Label(title);
            titleLabel.setAlignment(AnchorAlignment.CENTER);
            addChild(titleLabel);
        }
        
        this.extendsStyle = extendsLayout;
        setupNode();
    }
    
    public Button (String layout, boolean extendsLayout) {
        this(null, layout, extendsLayout);
    }
    
    /**
     * Walks up the super-state chain to the state that actually owns the resolved background and
     * returns the view state saved there. States that inherit a background therefore share one
     * saved view state with the state they inherit it from.
     */
    private Object getBackgroundInfoForState (int state) {
        StateInfo info = states[normalizeState(state)];
        if (info != null && info.background != null) {
            return info.savedExpandingImageViewState;
        } else if (state != STATE_NORMAL) {
            return getBackgroundInfoForState(getSuperState(state));
        }
        return null;
    }
    
    /**
     * Mirror of getBackgroundInfoForState: stores the view state on the slot that owns the
     * resolved background. If no state in the chain has a background, the value is dropped.
     */
    private void setBackgroundInfoForState (Object background, int state) {
        StateInfo info = states[normalizeState(state)];
        if (info != null && info.background != null) {
            info.savedExpandingImageViewState = background;
        } else if (state != STATE_NORMAL) {
            setBackgroundInfoForState(background, getSuperState(state));
        }
    }
    
    /**
     * Runs from the constructor and again from layout, so the dictionary is re-read each time.
     * With extendsStyle the named dictionary is merged over "ui.Button"; otherwise only the named
     * one is used.
     */
    private void setupNode () {
        LayoutDictionary dictionary = Layout.getDefaultLayout().getMergedChildDictionary(style, extendsStyle ? "ui.Button" : null);

        String clickSoundName = dictionary.getString("clickSound");
        if (clickSoundName != null) {
            clickSound = new Sound(clickSoundName);
        } else {
            clickSound = null;
        }
        
        // The dictionary value is offset by one when turned into a fill mode, so 0 means no
        // scaling, 1 gives fill mode 0, 2 gives fill mode 1, and so on.
        int scaleMode = dictionary.getInt("backgroundScaleMode", 0);
        scaleBackgroundImage = scaleMode != 0;
        if (scaleBackgroundImage)
            buttonImage.setFillMode(scaleMode - 1);
        
        // Slots must be loaded before stateChanged(STATE_NORMAL) resolves them. sizeToFit comes
        // last so it measures the images and fonts just loaded.
        setupStateFromLayout(dictionary.getDictionary("states"));
        stateChanged(STATE_NORMAL);
        
        sizeToFit();
    }
    
    /**
     * Null listeners are ignored so that click can cast and call every stored element without a
     * null check.
     */
    public void addListener (Listener listener) {
        if (listener != null) {
            listeners.addElement(listener);
        }
    }
    
    /**
     * Applies the behaviour first, so listeners see the updated selection. Any behaviour value
     * other than the three constants acts as a push button. Always returns true.
     */
    public boolean click () {
        
        switch(behavior) {
        default:
        case PUSH_BUTTON:
            break;
        case SWITCH_BUTTON:
            setSelected(!isSelected());
            break;
        case RADIO_BUTTON:
            // Radio behaviour clears the selection of every sibling Control under the same super
            // view, then selects this button, leaving at most this one selected among them.
            IterableVector.Enumerator children = getSuperView().getChildrenNodes().objectEnumerator();
            while(children.hasMoreElements()) {
                Object child = children.nextElement();
                if(child != this && child instanceof Control) {
                    ((Control)child).setSelected(false);
                }
            }
            setSelected(true);
            break;
        }
        
        // The click sound is skipped when any sound is already playing, so rapid clicks do not
        // stack sounds.
        if (clickSound != null && !Sound.isSoundPlaying()) {
            clickSound.play();
        }
        
        // The count is captured before the loop, so a listener added from inside a callback is not
        // notified until the next click.
        int listenerCount = listeners.size();
        for (int i = 0; i < listenerCount; i++) {
            ((Listener)listeners.elementAt(i)).buttonClicked(this);
        }
        return true;
    }

    /**
     * Factory hook for slots. Subclasses can override it to return a StateInfo subclass carrying
     * extra per-state fields.
     */
    protected StateInfo createStateInfo () {
        return new StateInfo();
    }

    /**
     * Resolves the background through the super-state chain. For example, if a pressed slot has no
     * background but its super state does, the super state's image is returned. It yields null
     * when STATE_NORMAL is reached without one.
     */
    public Image getBackgroundForState(int state) {
        StateInfo info = states[normalizeState(state)];
        if (info != null && info.background != null) {
            return info.background;
        } else if (state != STATE_NORMAL) {
            return getBackgroundForState(getSuperState(state));
        }
        return null;
    }

    public Insets.Int getBackgroundInsetsForState(int state) {
        StateInfo info = states[normalizeState(state)];
        if (info != null && info.backgroundInsets != null) {
            return info.backgroundInsets;
        } else if (state != STATE_NORMAL) {
            return getBackgroundInsetsForState(getSuperState(state));
        }
        return null;
    }

    public int getBehavior() {
        return behavior;
    }

    public Sound getClickSound() {
        return clickSound;
    }

    public Insets getExpandableInsetsForState(int state) {
        StateInfo info = states[normalizeState(state)];
        if (info != null && info.expandableInsets != null) {
            return info.expandableInsets;
        } else if (state != STATE_NORMAL) {
            return getExpandableInsetsForState(getSuperState(state));
        }
        return null;
    }

    public RGBAColor getFontColorForState(int state) {
        StateInfo info = states[normalizeState(state)];
        if (info != null && info.fontColor != null) {
            return info.fontColor;
        } else if (state != STATE_NORMAL) {
            return getFontColorForState(getSuperState(state));
        }
        return null;
    }

    public ConcreteFont getFontForState(int state) {
        StateInfo info = states[normalizeState(state)];
        if (info != null && info.font != null) {
            return info.font;
        } else if (state != STATE_NORMAL) {
            return getFontForState(getSuperState(state));
        }
        return null;
    }

    /**
     * Any existing slot returns its stored alignment, even one never explicitly set; only a
     * missing slot falls through. When the chain ends at STATE_NORMAL without a slot, the literal
     * 34 is returned.
     */
    public int getIconAlignmentForState(int state) {
        StateInfo info = states[normalizeState(state)];
        if (info != null) {
            return info.iconAlignment;
        } else if (state != STATE_NORMAL) {
            return getIconAlignmentForState(getSuperState(state));
        }
        return 34;
    }

    public Image getIconForState(int state) {
        StateInfo info = states[normalizeState(state)];
        if (info != null && info.icon != null) {
            return info.icon;
        } else if (state != STATE_NORMAL) {
            return getIconForState(getSuperState(state));
        }
        return null;
    }

    /**
     * Like the alignment getters, an existing slot answers with its stored padding. The chain ends
     * at 0.
     */
    public int getIconPaddingForState(int state) {
        StateInfo info = states[normalizeState(state)];
        if (info != null) {
            return info.iconPadding;
        } else if (state != STATE_NORMAL) {
            return getIconPaddingForState(getSuperState(state));
        }
        return 0;
    }

    public String getTitle() {
        return titleLabel != null ? titleLabel.getText() : null;
    }
    
    /**
     * Same resolution as the icon alignment: the first existing slot wins, and 34 is the
     * end-of-chain fallback.
     */
    public int getTitleAlignmentForState(int state) {
        StateInfo info = states[normalizeState(state)];
        if (info != null) {
            return info.titleAlignment;
        } else if (state != STATE_NORMAL) {
            return getTitleAlignmentForState(getSuperState(state));
        }
        return 34;
    }

    public Insets.Int getTitleInsetsForState(int state) {
        StateInfo info = states[normalizeState(state)];
        if (info != null && info.titleInsets != null) {
            return info.titleInsets;
        } else if (state != STATE_NORMAL) {
            return getTitleInsetsForState(getSuperState(state));
        }
        return null;
    }

    /**
     * Re-runs the whole dictionary setup on every layout pass, which also re-applies the normal
     * state and re-sizes the button.
     */
    protected void layout() {
        super.layout();
        setupNode();
    }

    /**
     * Creates the slot if needed and overwrites every property from the state dictionary, so keys
     * absent from the dictionary become null or the default shown. Returns true in all cases.
     */
    protected boolean loadStateDictionary (LayoutDictionary info, LayoutDictionary state, int index) {
        if (states[index] == null) {
            states[index] = createStateInfo();
        }

        states[index].background = state.getImage("background", null);
        states[index].icon = state.getImage("icon");
        
        states[index].backgroundInsets = Insets.toInt(state.getInsets("backgroundInsets"));
        states[index].font = state.getFont("font");
        states[index].fontColor = state.getColor("fontColor");
        
        // A state whose super state is itself is treated as a root and defaults to CENTER and 0
        // padding. Any other state defaults to the value its parent resolves to at load time. For
        // example, a parent with iconPadding 4 gives a child without the key padding 4.
        int parentState = getSuperState(index);
        states[index].titleAlignment = state.getAlignment("titleAlignment", parentState == index ? AnchorAlignment.CENTER : getTitleAlignmentForState(parentState));
        states[index].iconAlignment = state.getAlignment("iconAlignment", parentState == index ? AnchorAlignment.CENTER : getIconAlignmentForState(parentState));
        states[index].iconPadding = state.getInt("iconPadding", parentState == index ? 0 : getIconPaddingForState(parentState));
        states[index].titleInsets = Insets.toInt(state.getInsets("titleInsets"));
        states[index].expandableInsets = Insets.toInt(state.getInsets("expandableInsets"));
        return true;
    }

    /**
     * Compares the background resolved for the current state before and after the change by
     * reference, so editing a state other than the current one refreshes only if the current state
     * inherits from it. The saved view state is cleared because it belonged to the old image.
     */
    public void setBackgroundForState(int state, Image background) {
        state = normalizeState(state);
        int curState = getState();
        Image oldBg = getBackgroundForState(curState);
        
        StateInfo info = states[state];
        if (info == null) {
            info = createStateInfo();
            states[state] = info;
        }
        
        info.background = background;
        info.savedExpandingImageViewState = null;
        
        Image newBg = getBackgroundForState(curState);
        if (newBg != oldBg)
            stateChanged(curState);
    }

    /**
     * The stored insets are converted to Insets.Int. The refresh check is by reference, so a newly
     * converted object counts as a change.
     */
    public void setBackgroundInsetsForState(int state, Insets inset) {
        state = normalizeState(state);
        int curState = getState();
        Insets oldIns = getBackgroundInsetsForState(curState);
        
        StateInfo info = states[state];
        if (info == null) {
            info = createStateInfo();
            states[state] = info;
        }
        
        info.backgroundInsets = Insets.toInt(inset);
        Insets newIns = getBackgroundInsetsForState(curState);
        if (newIns != oldIns)
            stateChanged(curState);
    }
    
    /**
     * Only read by click. Values outside the three constants fall through to push behaviour.
     */
    public void setBehavior(int behavior) {
        this.behavior = behavior;
    }
    
    public void setClickSound(Sound sound) {
        clickSound = sound;
    }
    
    /**
     * Expandable insets are handed to the background view as its static edge insets in
     * stateChanged. The refresh rule is the same reference comparison used by the other setters.
     */
    public void setExpandableInsetsForState(int state, Insets inset) {
        state = normalizeState(state);
        int curState = getState();
        Insets oldIns = getExpandableInsetsForState(curState);
        
        StateInfo info = states[state];
        if (info == null) {
            info = createStateInfo();
            states[state] = info;
        }
        info.expandableInsets = Insets.toInt(inset);
        
        if (getExpandableInsetsForState(curState) != oldIns)
            stateChanged(curState);
    }

    /**
     * Colour is the one property compared by value as well. No refresh happens when both resolved
     * colours are null or equal. A change from a colour to null still refreshes, and the title
     * then falls back to white.
     */
    public void setFontColorForState(int state, RGBAColor fontColor) {
        state = normalizeState(state);
        int curState = getState();
        RGBAColor oldColor = getFontColorForState(curState);
        
        StateInfo info = states[state];
        if (info == null) {
            info = createStateInfo();
            states[state] = info;
        }
        info.fontColor = fontColor;
        
        RGBAColor newColor = getFontColorForState(curState);
        if (newColor != oldColor && (newColor == null || !newColor.equals(oldColor)))
            stateChanged(curState);
    }

    public void setFontForState(int state, ConcreteFont font) {
        state = normalizeState(state);
        int curState = getState();
        ConcreteFont oldFont = getFontForState(curState);
        
        StateInfo info = states[state];
        if (info == null) {
            info = createStateInfo();
            states[state] = info;
        }
        info.font = font;
        if (getFontForState(curState) != oldFont)
            stateChanged(curState);
    }

    /**
     * Alignment values are compared as ints, so setting the same value the current state already
     * resolves to does not call stateChanged.
     */
    public void setIconAlignmentForState(int state, int alignment) {
        state = normalizeState(state);
        int curState = getState();
        int oldAlign = getIconAlignmentForState(curState);
        StateInfo info = states[state];
        if (info == null) {
            info = createStateInfo();
            states[state] = info;
        }
        info.iconAlignment = alignment;
        if (getIconAlignmentForState(curState) != oldAlign)
            stateChanged(curState);
    }

    /**
     * The saved view state is cleared on this slot too, although it is keyed to the background.
     * Refresh follows the reference rule.
     */
    public void setIconForState(int state, Image icon) {
        state = normalizeState(state);
        int curState = getState();
        Image oldIcon = getIconForState(curState);
        StateInfo info = states[state];
        if (info == null) {
            info = createStateInfo();
            states[state] = info;
        }
        info.icon = icon;
        info.savedExpandingImageViewState = null;
        if (getIconForState(curState) != oldIcon)
            stateChanged(curState);
    }

    public void setIconPaddingForState(int state, int padding) {
        state = normalizeState(state);
        int curState = getState();
        int oldPadding = getIconPaddingForState(curState);
        StateInfo info = states[state];
        if (info == null) {
            info = createStateInfo();
            states[state] = info;
        }
        info.iconPadding = padding;
        if (getIconPaddingForState(curState) != oldPadding)
            stateChanged(curState);
    }

    /**
     * The states null check covers calls made while the superclass constructor runs, before this
     * class's field initializer has created the array. Only a width or height change triggers a
     * refresh; a pure move does not.
     */
    public void setRect(float x, float y, float width, float height) {
        float oldWidth = getWidthf();
        float oldHeight= getHeightf();
        
        super.setRect(x, y, width, height);
        
        if (states != null && (oldWidth != width || oldHeight!= height)) {
            refreshState();
        }
    }

    /**
     * Integer variant with the same guard and the same rule that only size changes cause a
     * refresh.
     */
    public void setRect(int x, int y, int width, int height) {
        int oldWidth = getWidth();
        int oldHeight= getHeight();
        
        super.setRect(x, y, width, height);
        
        if (states != null && (oldWidth != width || oldHeight!= height)) {
            refreshState();
        }
    }
    
    /**
     * A null title removes the label. A first non-null title creates a centred label and refreshes
     * so it gets the current state's font, colour and insets. Later titles only replace the text.
     */
    public void setTitle(String title) {
        if (title == null && titleLabel != null) {
            removeChild(titleLabel);
            titleLabel = null;
        } else if (title != null && titleLabel == null) {
            titleLabel = new Label(title);
            titleLabel.setAlignment(AnchorAlignment.CENTER);
            addChild(titleLabel);
            refreshState();
        } else if (title != null) {
            titleLabel.setText(title);
        }
    }

    public void setTitleAlignmentForState(int state, int alignment) {
        state = normalizeState(state);
        int curState = getState();
        int oldAlign = getTitleAlignmentForState(curState);
        StateInfo info = states[state];
        if (info == null) {
            info = createStateInfo();
            states[state] = info;
        }
        info.titleAlignment = alignment;
        if (getTitleAlignmentForState(curState) != oldAlign)
            stateChanged(curState);
    }

    /**
     * Title insets position both the title label and the icon in stateChanged, so changing them
     * can move either one.
     */
    public void setTitleInsetsForState(int state, Insets inset) {
        state = normalizeState(state);
        int curState = getState();
        Insets.Int oldIns = getTitleInsetsForState(curState);
        
        StateInfo info = states[state];
        if (info == null) {
            info = createStateInfo();
            states[state] = info;
        }
        
        info.titleInsets = Insets.toInt(inset);
        if (getTitleInsetsForState(curState) != oldIns)
            stateChanged(curState);
    }

    /**
     * A scaled background can stretch, so its size is driven by the title or icon. A fixed
     * background defines the size by itself.
     */
    public void sizeToFit() {
        if (scaleBackgroundImage)
            sizeToFitText();
        else
            sizeToFitBackgroundImage();
    }
    
    /**
     * Takes the largest background across all states that have a slot, with the resolved
     * background insets added. For example, a 40x20 image with insets 2 left, 2 right, 1 top and 1
     * bottom gives 44x22. With no backgrounds at all the size stays at the 1x1 starting value.
     */
    protected void sizeToFitBackgroundImage () {
        int width = 1, height = 1;
        
        // Calculate size based off all states. Find largest value for both width and height
        for (int i = 0; i < states.length; i++) {
            if (states[i] != null) {
                Image b = getBackgroundForState(i);
                if (b != null) {
                    int w = b.getWidth();
                    int h = b.getHeight();
                    
                    Insets.Int insets = getBackgroundInsetsForState(i);
                    if (insets != null) {
                        w += insets.left + insets.right;
                        h += insets.top + insets.bottom;
                    }
                    
                    width = Math.max(width, w);
                    height= Math.max(height, h);
                }
            }
        }
        
        setSize(width, height);
    }
    
    /**
     * Starts from the background-based size and only grows it. When an icon sprite exists, only
     * icon sizes are measured and the title text is ignored. Otherwise the title's pixel width and
     * font height are measured per state.
     */
    protected void sizeToFitText () {
        sizeToFitBackgroundImage();
        
        int width = getWidth(), height = getHeight();
        if (icon != null) {
            for (int i = 0; i < states.length; i++) {
                if (states[i] != null) {
                    Image iconImage = getIconForState(i);
                    if (iconImage != null) {
                        int w = iconImage.getWidth();
                        int h = iconImage.getHeight();
                        
                        Insets.Int insets = getTitleInsetsForState(i);
                        if (insets != null) {
                            w += insets.left + insets.right;
                            h += insets.top + insets.bottom;
                        }
                        
                        width = Math.max(width, w);
                        height= Math.max(height, h);
                    }
                }
            }
        } else if (titleLabel != null) {
            for (int i = 0; i < states.length; i++) {
                if (states[i] != null) {
                    ConcreteFont font = getFontForState(i);
                    // A state without its own font is measured with the label's current font. A
                    // state whose font cannot be determined at all adds nothing to the size.
                    if (font == null)
                        font = titleLabel.getFont();
                    if (font != null) {
                        int w = font.stringWidth(titleLabel.getText());
                        int h = font.getHeight();

                        Insets.Int insets = getTitleInsetsForState(i);
                        if (insets != null) {
                            w += insets.left + insets.right;
                            h += insets.top + insets.bottom;
                        }
                        
                        width = Math.max(width, w);
                        height= Math.max(height, h);
                    }
                }
            }
        }
        
        setSize(width, height);
    }

    /**
     * Applies every resolved property of the given state to the child views. The stored background
     * view state is restored before the image is set and re-saved afterwards, so it follows the
     * state that owns the background.
     */
    protected void stateChanged(int state) {
        Image bg = getBackgroundForState(state);
        Insets expandableInsets = getExpandableInsetsForState(state);
        if (bg != null) {
            Object savedState = getBackgroundInfoForState(state);
            
            if (savedState != null) {
                buttonImage.restoreFromState(savedState);
            }
            buttonImage.setImage(bg);
            buttonImage.setStaticEdgeInsets(expandableInsets);
            
            Insets.Int insets = getBackgroundInsetsForState(state);
            // When scaled, the background fills the button minus its insets; for example, a 100x40
            // button with insets of 5 on every side gets a 90x30 background at (5, 5). When not
            // scaled, the image keeps its natural size and is only offset by the insets.
            if (scaleBackgroundImage) {
                if (insets != null) {
                    buttonImage.setRect(insets.left, insets.top,
                            getWidth() - insets.left - insets.right, getHeight() - insets.top - insets.bottom);
                } else {
                    buttonImage.setRect(0, 0, getWidth(), getHeight());
                }
            } else {
                if (insets != null) {
                    buttonImage.setRect(insets.left, insets.top, bg.getWidth(), bg.getHeight());
                } else {
                    buttonImage.setRect(0, 0, bg.getWidth(), bg.getHeight());
                }
            }
            setBackgroundInfoForState(buttonImage.getState(), state);
        }
        
        // A state without an icon hides the existing sprite instead of removing it, so it can be
        // shown again without being re-created.
        Image ic = getIconForState(state);
        if (ic != null) {
            if (icon == null) {
                icon = new Sprite();
                addChild(icon);
            }
            icon.setVisible(true);
            icon.setImage(ic);
            Insets.Int titleInsets = getTitleInsetsForState(state);
            int iconAlignment = getIconAlignmentForState(state);
            // The icon is aligned inside the area left by the title insets and then shifted by the
            // left and top insets. For example, a 100x40 button with insets of 10 left, 10 right,
            // 5 top and 5 bottom aligns within 80x30 and adds (10, 5).
            if (titleInsets != null) {
                AnchorAlignment.align(icon.getWidth(), icon.getHeight(),
                        getWidth() - titleInsets.left - titleInsets.right,
                        getHeight() - titleInsets.top - titleInsets.bottom,
                        iconAlignment,
                        tmpPoint);
                tmpPoint.x += titleInsets.left;
                tmpPoint.y += titleInsets.top;
            } else {
                AnchorAlignment.align(icon.getWidth(), icon.getHeight(),
                        getWidth(), getHeight(),
                        iconAlignment,
                        tmpPoint);
            }
            icon.setPosition(tmpPoint);
        } else if (icon != null) {
            icon.setVisible(false);
        }
            // The title label covers the area inside the title insets, or the whole button without
            // them. Alignment within that area comes from the resolved title alignment.
            if (titleLabel != null) {
                Insets.Int titleInsets = getTitleInsetsForState(state);
                titleLabel.setAlignment(getTitleAlignmentForState(state));
                
                if (titleInsets != null) {
                    titleLabel.setPosition(titleInsets.left, titleInsets.top);
                    titleLabel.setSize(
                            getWidth() - titleInsets.left - titleInsets.right, 
                            getHeight() - titleInsets.top - titleInsets.bottom
                    );
                } else {
                    titleLabel.setRect(0, 0, getWidth(), getHeight());
                }
                
                // A null resolved font leaves the label's current font in place, while a null
                // resolved colour forces white. So colour always resets with the state but font
                // does not.
                ConcreteFont font = getFontForState(state);
                if (font != null) {
                    titleLabel.setFont(font);
                }
                RGBAColor fontColor = getFontColorForState(state);
                if (fontColor != null) {
                    titleLabel.setColor(fontColor);
                } else {
                    titleLabel.setColor(RGBAColor.getWhiteColor());
                }
            }
    }
    
    /**
     * One scratch point shared by all buttons, written by AnchorAlignment.align and read right
     * away in stateChanged, so each icon placement needs no new Point.
     */
    private static final Point.Int tmpPoint = new Point.Int(0,0);
}

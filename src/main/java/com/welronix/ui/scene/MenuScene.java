package com.welronix.ui.scene;

import com.welronix.ui.Scene;
import com.welronix.ui.control.Menu;
import com.welronix.ui.control.MenuView;
import com.welronix.ui.event.KeyEvent;

import java.util.Stack;

/**
 * <p>
 * A Scene that creates a MenuView as a child. It implements the various
 * view methods that are on {@link MenuView} and passes them off to
 * MenuScene's MenuView instance. Subclasses can override those methods and
 * add whatever additional functionality they need.
 * </p>
 */
public class MenuScene extends Scene {
    /**
     * Created in the field initializer so it exists before either constructor body runs. Both
     * constructors add it themselves because the styled one does not chain to the no-argument one.
     */
    private MenuView menuView = new MenuView();

    /**
     * Creates a MenuScene. Sets up the MenuScene to have a MenuView.
     */
    public MenuScene() {
        addChild(menuView);
    }

    /**
     * Creates a MenuScene with the given style.
     * 
     * @param style
     *            The style for this scene.
     */
    public MenuScene(String style) {
        super(style);
        addChild(menuView);
    }

    /**
     * Pops the top menu if more than one menu is on the stack.
     */
    @Override
    public boolean escapePressed(KeyEvent event) {
        boolean retValue = false;

        // Escape is only consumed when there is a menu to go back to. With just the root menu it
        // returns false, so the press is reported as unhandled.
        if (menuView.getMenuStackSize() > 1) {
            // Escape still counts as handled while interaction is disabled, even though nothing is
            // popped. That keeps the key from being treated as unhandled.
            if (menuView.isInteractionEnabled()) {
                menuView.popMenu(true);
            }
            retValue = true;
        }

        return retValue;
    }

    /**
     * Returns the Menu at a given index in the stack.
     * 
     * @param index
     *            The index in the stack to retrieve the Menu from.
     */
    public Menu getMenuAtIndex(int index) {
        return menuView.getMenuAtIndex(index);
    }

    /**
     * Returns the current menu stack.
     * 
     * @return The MenuView's menu stack.
     */
    public Stack getMenuStack() {
        return menuView.getMenuStack();
    }

    /**
     * Returns the size of the menu stack.
     * 
     * @return The MenuView's menu stack size.
     */
    public int getMenuStackSize() {
        return menuView.getMenuStackSize();
    }

    /**
     * Returns the MenuView associated with this MenuScene.
     * 
     * @return This object's MenuView instance
     */
    public MenuView getMenuView() {
        return menuView;
    }

    /**
     * Returns the Menu on top of the view's menu stack.
     * 
     * @return The Menu on top of the view's menu stack.
     */
    public Menu getTopMenu() {
        return menuView.getTopMenu();
    }

    /**
     * Hook for subclasses; does nothing by default.
     * 
     * @param menuName
     *            The name of the menu that is now appearing.
     */
    public void menuAppearingWithName(String menuName) {
    }

    /**
     * Pops the current Menu off of the MenuView's menu stack.
     * 
     * @param animate
     *            Boolean indicating if the menu change should be animated, or if it should happen instantaneously.
     */
    public void popMenu(boolean animate) {
        menuView.popMenu(animate);
    }

    /**
     * Sends the MenuView back to the given Menu.
     * 
     * @param newMenu
     *            The menu to pop to.
     * @param animate
     *            Boolean indicating if the menu change should be animated, or if it should happen instantaneously.
     */
    public void popToMenu(Menu newMenu, boolean animate) {
        menuView.popToMenu(newMenu, animate);
    }

    /**
     * Returns the MenuView to the first Menu in the stack.
     * 
     * @param animate
     *            Boolean indicating if the menu change should be animated, or if it should happen instantaneously.
     */
    public void popToRootMenu(boolean animate) {
        menuView.popToRootMenu(animate);
    }

    /**
     * Pushes a new menu onto the MenuView's stack.
     * 
     * @param newMenu
     *            The new menu to push onto the stack.
     * @param animate
     *            Boolean indicating if the menu change should be animated, or if it should happen instantaneously.
     */
    public void pushMenu(Menu newMenu, boolean animate) {
        menuView.pushMenu(newMenu, animate);
    }

    /**
     * Replaces the current (top) menu with the new one.
     * 
     * @param newMenu
     *            The new Menu object to replace the current Menu with.
     * @param animate
     *            Boolean indicating if the menu change should be animated, or if it should happen instantaneously.
     */
    public void replaceMenu(Menu newMenu, boolean animate) {
        menuView.replaceMenu(newMenu, animate);
    }

    /**
     * Sets the menu stack for the menu view to the specified stack.
     * 
     * @param newStack
     *            The new Stack to jump to.
     * @param animate
     *            Boolean indicating if the menu change should be animated, or if it should happen instantaneously.
     */
    public void setMenuStack(Stack newStack, boolean animate) {
        menuView.setMenuStack(newStack, animate);
    }
}

/*
 * Declares what the player asks of its host: pointer position and press state, frame size, pointer
 * lock and quitting.
 */
package com.zenrotec.coppercubeplayer;

public interface ICursorControl
{
    boolean isMouseDown();
    void setMouseDownWhereMouseIsNow();
    int getMouseDownX();
    int getMouseDownY();
    int getMouseX();
    int getMouseY();
    int getFrameRectWidth();
    int getFrameRectHeight();
    boolean isPointerIdStillValid(int id);

    boolean getIsMouseInContainer();

    boolean isInPointerLockMode();

    // should stop playing
    void quit();
}

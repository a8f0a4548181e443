package com.brideno.core;

// INTERFACE - Needed in order for the LVAButtonGroup to report which button has been pressed.
// Implement this interface in the activity where we want to see which button was pressed 
public interface LVAButtonTouchHandler {
	  public void processButtonTouch(String buttonText);
}

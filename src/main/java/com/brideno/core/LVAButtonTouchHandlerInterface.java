package com.brideno.core;

// INTERFACE - Lets an activity be told which button has been pressed.
public interface LVAButtonTouchHandlerInterface {
	  public void processButtonTouch(String buttonText);
}

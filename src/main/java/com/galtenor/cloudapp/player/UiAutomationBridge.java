package com.galtenor.cloudapp.player;

/**
 * Type of a session's UI-automation bridge (ZMCAPlayerController.Session.getUiAutomationBridge).
 * The controller only names the type; it calls none of its members.
 */
public class UiAutomationBridge {
}

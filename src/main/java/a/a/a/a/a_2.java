package a.a.a.a;

/**
 * Type of a session's UI-automation bridge (ZMCAPlayerController.Session.getUiAutomationBridge).
 * The controller only names the type; it calls none of its members.
 */
public class a_2 {
}

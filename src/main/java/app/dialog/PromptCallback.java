/*
 * Receives the PromptDialog whose confirm or cancel button was clicked.
 */
package app.dialog;

public interface PromptCallback {
    void onClick(PromptDialog dialog);
}

/*
 * Pairs two buttons built from texts and action ids.
 */
package app.screen.items;

/**
 * Two buttons side by side, such as accept and reject.
 */
public class ChoiceButtonsItem {
    public final ButtonItem first;
    public final ButtonItem second;

    public ChoiceButtonsItem(String firstText, int firstAction, String secondText, int secondAction) {
        // Both buttons come from the two-argument ButtonItem constructor, so both are primary.
        first = new ButtonItem(firstText, firstAction);
        second = new ButtonItem(secondText, secondAction);
    }
}

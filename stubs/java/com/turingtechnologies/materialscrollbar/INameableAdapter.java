package com.turingtechnologies.materialscrollbar;

/**
 * Stand-in for com.turingtechnologies.materialscrollbar.INameableAdapter (MaterialScrollBar, not
 * served here): an adapter that names the section letter of each element for AlphabetIndicator.
 */
public interface INameableAdapter {

    Character getCharacterForElement(int element);
}

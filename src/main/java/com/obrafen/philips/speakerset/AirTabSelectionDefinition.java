/*
 * An immutable holder for the four values AirTabDefinition uses to style a tab: a background and a
 * text color for the selected state and for the normal state.
 */
package com.obrafen.philips.speakerset;

public class AirTabSelectionDefinition {

	    private final int _backgroundColorSelectedTab;
	    private final int _backgroundColorNormalTab;
	    private final int _textColorSelectedTab;
	    private final int _textColorNormalTab;

	    /**
	     * The arguments are stored in the order selected background, normal background, selected
	     * text, normal text. A 0 background skips all styling for its state, and a 0 text color
	     * skips only the text.
	     */
	    public AirTabSelectionDefinition(int _backgroundResColorSelectedTab,
	            int _backgroundResColorNormalTab, int _textColorSelectedTab, int _textColorNormalTab) {
	        super();
	        this._backgroundColorSelectedTab = _backgroundResColorSelectedTab;
	        this._backgroundColorNormalTab = _backgroundResColorNormalTab;
	        this._textColorSelectedTab = _textColorSelectedTab;
	        this._textColorNormalTab = _textColorNormalTab;
	    }

	    public int getBackgroundColorSelectedTab() {
	        return _backgroundColorSelectedTab;
	    }

	    public int getBackgroundColorNormalTab() {
	        return _backgroundColorNormalTab;
	    }

	    public int getTextColorNormalTab() {
	        return _textColorNormalTab;
	    }

	    public int getTextColorSelectedTab() {
	        return _textColorSelectedTab;
	    }

}

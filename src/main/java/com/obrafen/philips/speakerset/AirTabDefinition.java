/*
 * Describes one tab: a fragment for its content and an indicator view, inflated from a layout,
 * that shows a title and is styled by an optional AirTabSelectionDefinition. createTabView
 * inflates the indicator and keeps it, and setSelected later restyles that kept view. Calls to
 * setSelected before createTabView change nothing. The selected and normal states differ only in
 * which background resource and text color are applied.
 */
package com.obrafen.philips.speakerset;

import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AirTabDefinition extends TabDefinition {

	    private final int _tabLayoutId;
	    private final int _tabTitleResourceId;
	    private final int _tabTitleViewId;
	    private final AirTabSelectionDefinition _selectionDefinition;

	    private final Fragment _fragment;

	    /**
	     * Null until createTabView runs; setSelected uses it as the view to restyle.
	     */
	    private View _layoutTitle;

	    public AirTabDefinition(int tabContentViewId, int tabLayoutId, int tabTitleResourceId,
	            int tabTitleViewId, Fragment fragment,
	            AirTabSelectionDefinition selectionDefinition) {
	        super(tabContentViewId);
	        _tabLayoutId = tabLayoutId;
	        _tabTitleResourceId = tabTitleResourceId;
	        _tabTitleViewId = tabTitleViewId;
	        _fragment = fragment;
	        _selectionDefinition = selectionDefinition;
	    }

	    @Override
	    public Fragment getFragment() {
	        return _fragment;
	    }

	    @Override
	    public View createTabView(LayoutInflater inflater, ViewGroup tabsView) {
	        // Inflated without attaching it to tabsView, so the caller must add the returned view
	        // itself.
	        View indicator = inflater.inflate(_tabLayoutId, tabsView, false);
	        _layoutTitle = indicator;

	        TextView titleView = (TextView)indicator.findViewById(_tabTitleViewId);
	        titleView.setText(_tabTitleResourceId);
	        titleView.setGravity(Gravity.CENTER);

	        // Wrap-content size with weight 1 lets the indicators in a LinearLayout share the
	        // leftover space equally.
	        LinearLayout.LayoutParams laParams = new LinearLayout.LayoutParams(
	                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	        laParams.weight = 1;
	        indicator.setLayoutParams(laParams);
	        // This runs after _layoutTitle is assigned, so a new indicator starts with normal
	        // styling. Run any earlier, it would find no view and do nothing.
	        setSelected(false);
	        return indicator;
	    }

	    @Override
	    public void setSelected(boolean bSelected) {
	        if (bSelected) {
	            if (_selectionDefinition != null)
	                if (_selectionDefinition.getBackgroundColorSelectedTab() != 0) {
	                    if (_layoutTitle != null) {
	                        _layoutTitle.setBackgroundResource(_selectionDefinition
	                                .getBackgroundColorSelectedTab());

	                        TextView titleView = (TextView)_layoutTitle
	                                .findViewById(_tabTitleViewId);
	                        if (titleView != null)
	                            if (_selectionDefinition.getTextColorSelectedTab() != 0) {
	                                titleView.setTextColor(_selectionDefinition
	                                        .getTextColorSelectedTab());
	                            }
	                    }
	                }
	        } else {
	            if (_selectionDefinition != null)
	                if (_selectionDefinition.getBackgroundColorNormalTab() != 0) {
	                    if (_layoutTitle != null) {
	                        _layoutTitle.setBackgroundResource(_selectionDefinition
	                                .getBackgroundColorNormalTab());

	                        TextView titleView = (TextView)_layoutTitle
	                                .findViewById(_tabTitleViewId);
	                        if (titleView != null)
	                            if (_selectionDefinition.getTextColorNormalTab() != 0) {
	                                titleView
	                                        .setTextColor(_selectionDefinition.getTextColorNormalTab());
	                            }
	                    }
	                }
	        }
	    }
}

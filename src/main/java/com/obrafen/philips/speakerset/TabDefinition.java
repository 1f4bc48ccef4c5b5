package com.obrafen.philips.speakerset;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.UUID;

/**
 * Base of a tab in SpeakerFragment's TabHost: the id of the view that holds the tab's content,
 * and an id unique per tab that serves as the TabHost tag and the fragment tag.
 */
public abstract class TabDefinition {

	private final int _tabContentViewId;
	private final String _id;

	protected TabDefinition(int tabContentViewId) {
		_tabContentViewId = tabContentViewId;
		_id = UUID.randomUUID().toString();
	}

	public String getId() {
		return _id;
	}

	public int getTabContentViewId() {
		return _tabContentViewId;
	}

	public abstract Fragment getFragment();

	public abstract View createTabView(LayoutInflater inflater, ViewGroup tabsView);

	public abstract void setSelected(boolean bSelected);
}

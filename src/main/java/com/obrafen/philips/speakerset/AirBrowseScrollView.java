/*
 * Lays out a horizontal strip of fragment containers inside the child layout with id
 * containerTabletFragments, each container half this view's width, and keeps them on a stack whose
 * top is the rightmost one. Callers push containers with addNewFragmentContainer and pop them with
 * removeLastFragmentContainer, and can save the stack as an id array with getCurrentState and
 * rebuild it with restoreState. The width is unknown until a layout pass has a nonzero size, so a
 * global layout listener and onLayout both call setFragmentContainerWidth, which resizes four
 * fixed placeholders and every stacked container. Changes raise a pending flag that the next
 * onLayout turns into a delayed scroll to the right edge. Touch gestures reach the scroller only
 * while scrollingEnabled is true.
 */
package com.obrafen.philips.speakerset;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.syriren.alf.core.logging.ALog;

import java.util.Stack;

public class AirBrowseScrollView extends HorizontalScrollView {

	/**
	 * Stack order matches child order in containerTabletFragments: bottom is leftmost, top is the
	 * newest. The stack object is also the lock for all stack access.
	 */
	private Stack<LinearLayout> fragmentContainers = new Stack<LinearLayout>();
	/**
	 * Half the view width in pixels. It stays 0 until a layout with nonzero width, so containers
	 * created earlier get width 0 until setFragmentContainerWidth resizes them.
	 */
	private int fragmentContainerWidth = 0;
	private boolean scrollingEnabled = false;
	/**
	 * Starts true so the first layout scrolls to the right end. Always read and written under
	 * pendingScrollToEndLock.
	 */
	private boolean pendingScrollToEnd = true;
	private Object pendingScrollToEndLock = new Object();

	public AirBrowseScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Registers the width listener before any layout can happen.
		initializeLayoutWidths();
		setSmoothScrollingEnabled(true);
	}

	public AirBrowseScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initializeLayoutWidths();
		setSmoothScrollingEnabled(true);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Retries the width here if the global layout listener has not yet seen a nonzero width.
		if (fragmentContainerWidth <= 0) {
			setFragmentContainerWidth();
		}
		synchronized (pendingScrollToEndLock) { // this is to make sure layout starts always pointing to the right side
			if (pendingScrollToEnd == true) {
				// Posted rather than run inline so the scroll happens after this layout pass. The
				// flag is cleared at once, so later layouts do not scroll again until
				// planScrollToEnd sets it.
				postDelayed(new Runnable() {
					public void run() {
						fullScroll(View.FOCUS_RIGHT);
						ALog.d("BrowseFragments", "Executed pending Scrolled to end");
					}
				}, 100);

				pendingScrollToEnd = false;
			}
		}
	}

	/**
	 * Only raises the flag. The scroll happens on the next onLayout, so it takes effect only if a
	 * layout follows, for example one triggered by addView or requestLayout.
	 */
	public void planScrollToEnd() {
		synchronized (pendingScrollToEndLock) {
			pendingScrollToEnd = true;
		}
	}

	/**
	 * Returns true for any id when the stack is empty; otherwise compares the id with the top
	 * container's id.
	 */
	public boolean isFragmentOnTop(int id)
	{
		boolean ret = true;
		synchronized(fragmentContainers)
		{
			if (fragmentContainers == null)
			{
				ret = true;
			}
			else if (fragmentContainers.size() == 0)
			{
				ret = true;
			}
			else
			{
				ret = (fragmentContainers.peek().getId() == id);
			}
		}

		return (ret);
	}
	
	/**
	 * Returns -1 when the stack is empty.
	 */
	public int getIdOfTopFragment() {
		int ret = -1;
		if (fragmentContainers != null) {
			synchronized (fragmentContainers) {
				if (fragmentContainers.size() > 0) {
					LinearLayout topView = fragmentContainers.peek();
					if (topView != null) {
						ret = topView.getId();
					}
				}
			}
		}
		return ret;
	}
	
	public int addNewFragmentContainer(Context context, boolean scrollToEnd) {
		int ret = -1;
		if (context != null) {
			// Math.random() is in [0,1), so the product plus 1 truncates to a value from 1 to
			// 2147483646. The id is always positive and cannot collide with the -1 failure value.
			ret = (int) ((Math.random() * 2147483646) + 1);
			LinearLayout newFragmentContainer = new LinearLayout(context);
			// Uses the current width; if that is still 0, setFragmentContainerWidth resizes the
			// container once the width is known.
			newFragmentContainer.setLayoutParams(new LinearLayout.LayoutParams(fragmentContainerWidth, LinearLayout.LayoutParams.MATCH_PARENT));
			newFragmentContainer.setId(ret);
			// Without this parent layout nothing is added and -1 is returned.
			LinearLayout containerTabletFragments = (LinearLayout) findViewById(R.id.containerTabletFragments);
			if (containerTabletFragments != null) {
				synchronized (fragmentContainers) {
					if (fragmentContainers.size() > 0) {
						LinearLayout prevFragmentContainer = fragmentContainers.peek();
						if (prevFragmentContainer != null) {
							// The container being covered gets a right-edge separator.
							// removeLastFragmentContainer clears it again when that container
							// returns to the top.
							prevFragmentContainer.setBackgroundResource(R.drawable.separator_vertical_right);
						}
					}

					// must execute scroll to end before adding the view
					if (scrollToEnd) {
						// The flag is raised before addView so the layout pass that addView
						// triggers performs the scroll.
						planScrollToEnd();
					}

					containerTabletFragments.addView(newFragmentContainer);
					// Stack.add appends, so the new container becomes the top, just as with push.
					fragmentContainers.add(newFragmentContainer);
				}
				ALog.d("BrowseFragments", "Added new FragmentContainer: " + ret);
			} else {
				ret = -1;
			}
		}
		return ret;
	}

	/**
	 * Does nothing on an empty stack. If the parent layout is missing, the container is already
	 * popped and the method returns without planning a scroll.
	 */
	public void removeLastFragmentContainer(boolean scrollToEnd) {
		synchronized (fragmentContainers) {
			if (!fragmentContainers.isEmpty()) {
				LinearLayout fragmentContainer = fragmentContainers.pop();
				
				LinearLayout containerTabletFragments = (LinearLayout) findViewById(R.id.containerTabletFragments);
				if (containerTabletFragments != null) {
					if (fragmentContainers.size() > 0) {
						LinearLayout prevFragmentContainer = fragmentContainers.peek();
						if (prevFragmentContainer != null) {
							// The new top loses the separator it got when it was covered.
							prevFragmentContainer.setBackgroundColor(Color.TRANSPARENT);
						}
					}
					containerTabletFragments.removeView(fragmentContainer);
					ALog.d("BrowseFragments", "Removed FragmentContainer: " + fragmentContainer.getId());
				} else {
					return;
				}
			}
		}
		if (scrollToEnd) {
			planScrollToEnd();
		}
	}

	@SuppressWarnings("deprecation")
	private void initializeLayoutWidths() {
		// The listener runs after every global layout until a nonzero width is found, then removes
		// itself.
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			@SuppressLint("NewApi")
			public void onGlobalLayout() {
				if (setFragmentContainerWidth()) {
					int sdk=0;
				    try {
				        sdk=Build.VERSION.SDK_INT;
				    } catch(Exception e) {}
				    // Before API 16 only the older removeGlobalOnLayoutListener name exists; from
				    // JELLY_BEAN the renamed method is used.
				    if(sdk < Build.VERSION_CODES.JELLY_BEAN){
					    getViewTreeObserver().removeGlobalOnLayoutListener(this);
					} else {
					    getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
					ALog.d("BrowseFragments", "Setted width of root fragment");
				}
			}
		});
	}

	/**
	 * Returns false when the view width is still 0, and true once sizes are applied. Example: a
	 * view 1280 px wide gives 640 px containers, so two are visible at a time.
	 */
	private boolean setFragmentContainerWidth() {
		fragmentContainerWidth = getWidth() / 2;
		if (fragmentContainerWidth > 0) {
			// Each placeholder that is present is cast to LinearLayout and given the half width.
			View browseLocalView = findViewById(R.id.browseBrowseLocalFragment);
			View browseNetworkView = findViewById(R.id.browseBrowseNetworkFragment);
			View browseRadioView = findViewById(R.id.browseBrowseRadioFragment);
			View browseDeviceSettingsView = findViewById(R.id.browseBrowseSettingsFragment);
			if (browseLocalView != null) {
				ViewGroup.LayoutParams lap = ((LinearLayout) browseLocalView)
						.getLayoutParams();
				lap.width = fragmentContainerWidth;
				browseLocalView.setLayoutParams(lap);
				requestLayout();
				ALog.d("BrowseFragments","Setted width of (local) FragmentPlaceholder to: "
						+ fragmentContainerWidth);
			}
			if (browseNetworkView != null) {
				ViewGroup.LayoutParams lap = ((LinearLayout) browseNetworkView)
						.getLayoutParams();
				lap.width = fragmentContainerWidth;
				browseNetworkView.setLayoutParams(lap);
				requestLayout();
				ALog.d("BrowseFragments","Setted width of (network) FragmentPlaceholder to: "
						+ fragmentContainerWidth);
			}
			if (browseRadioView != null) {
				ViewGroup.LayoutParams lap = ((LinearLayout) browseRadioView)
						.getLayoutParams();
				lap.width = fragmentContainerWidth;
				browseRadioView.setLayoutParams(lap);
				requestLayout();
				ALog.d("BrowseFragments","Set width of (radio) FragmentPlaceholder to: "
						+ fragmentContainerWidth);
			}
			if (browseDeviceSettingsView != null) {
				ViewGroup.LayoutParams lap = ((LinearLayout) browseDeviceSettingsView)
						.getLayoutParams();
				lap.width = fragmentContainerWidth;
				browseDeviceSettingsView.setLayoutParams(lap);
				requestLayout();
				ALog.d("BrowseFragments","Set width of (device settings) FragmentPlaceholder to: "
						+ fragmentContainerWidth);
			}

			// The stack is copied under the lock so the views are resized outside it.
			Object[] containersArray = null;
			synchronized (fragmentContainers) {
				if (fragmentContainers != null && fragmentContainers.size() > 0) {
					containersArray = fragmentContainers.toArray();
				}
			}

			if (containersArray != null) {
				for (int i = 0; i < containersArray.length; i++) {
					int containerId = ((LinearLayout)containersArray[i]).getId();
					// Each container is found again by its id in the view tree, not through the
					// stacked reference.
					View containerView = findViewById(containerId);
					ViewGroup.LayoutParams lap = ((LinearLayout) containerView).getLayoutParams();
					lap.width = fragmentContainerWidth;
					containerView.setLayoutParams(lap);
					ALog.d("BrowseFragments","Setted width of FragmentPlaceholder (" + containerId + ") to: "
							+ fragmentContainerWidth);
				}
				requestLayout();
				// The widths changed, so the view scrolls back to the right edge on the next
				// layout.
				planScrollToEnd();
			}

			return true;
		}
		return false;
	}

	/**
	 * Returns the container ids from bottom to top, because Stack.toArray keeps insertion order,
	 * or null when the stack is empty. restoreState takes this array back.
	 */
	public int[] getCurrentState() {
		int[] ret = null;
		Object[] containersArray;
		synchronized (fragmentContainers) {
			if (fragmentContainers == null || fragmentContainers.size() == 0) {
				return ret;
			}
			
			containersArray = fragmentContainers.toArray();
		}
		if (containersArray == null) {
			return ret;
		}
		
		ret = new int[containersArray.length];
		for (int i = 0; i < containersArray.length; i++) {
			ret[i] = ((LinearLayout)containersArray[i]).getId();
		}
		return ret;
	}
	
	/**
	 * Appends to the current stack rather than replacing it, so it reproduces the saved order only
	 * on an empty stack. Returns false for a null context, a null array or a missing parent
	 * layout. An empty array still returns true and plans a scroll.
	 */
	public boolean restoreState(Context context, int[] containersIds) {
		if (context == null)
				return false;
		
		if (containersIds == null)
			return false;

		LinearLayout containerTabletFragments = (LinearLayout) findViewById(R.id.containerTabletFragments);
		if (containerTabletFragments == null) {
				return false;
		}
		synchronized (fragmentContainers) {
			for (int i = 0; i < containersIds.length; i++) {
				LinearLayout newFragmentContainer = new LinearLayout(context);
				newFragmentContainer.setLayoutParams(new LinearLayout.LayoutParams(fragmentContainerWidth, LinearLayout.LayoutParams.MATCH_PARENT));
				newFragmentContainer.setId(containersIds[i]);
				if (fragmentContainers.size() > 0) {
						LinearLayout prevFragmentContainer = fragmentContainers.peek();
						if (prevFragmentContainer != null) {
							prevFragmentContainer.setBackgroundResource(R.drawable.separator_vertical_right);
						}
				}
				containerTabletFragments.addView(newFragmentContainer);
				fragmentContainers.add(newFragmentContainer);
				ALog.d("BrowseFragments", "Restored FragmentContainer: " + containersIds[i]);
			}
		}
		planScrollToEnd();
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean ret = false;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (scrollingEnabled) {
				ret = super.onTouchEvent(ev);
			} else {
				ret = scrollingEnabled;
			}
			break;

		default:
			ret = super.onTouchEvent(ev);
			break;
		}
		return ret;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning false leaves every touch to the child views.
		if (!scrollingEnabled) {
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}
}

/*
 * Supplies a pager with one login page per WebServer, inflated from wp_login_item and bound or
 * unbound through LoginViewHandler. activeViews maps each page position to its live view:
 * instantiateItem fills it and destroyItem clears it. The public per-position methods therefore
 * reach only pages the pager currently holds. getItemPosition returns POSITION_NONE, so every
 * data-set change rebuilds all pages.
 */
package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import epic.mychart.android.library.R;

import java.util.ArrayList;

/**
 * An adapter connecting the LoginActivity to the server-specific login views
 */
public class LoginAdapter extends PagerAdapter {

	/**
	 * A null list yields a count of 0 in getCount; the other methods index it directly.
	 */
	private final ArrayList<WebServer> serverList;
	private final LayoutInflater inflater;
	private final LoginViewHandler handler;
	/**
	 * Holds only pages currently instantiated, keyed by position.
	 */
	private final SparseArray<View> activeViews;

	public LoginAdapter(LoginActivity loginActivity, ArrayList<WebServer> serverList) {
		this.serverList = serverList;
		inflater = (LayoutInflater) loginActivity.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		handler = new LoginViewHandler(loginActivity);
		activeViews = new SparseArray<>();
	}

	/**
	 * Create the page for the given position.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		WebServer server = serverList.get(position);
		View view = inflater.inflate(R.layout.wp_login_item, container, false);
		// The handler binds the server's data and position onto the new view before it is added
		// and recorded.
		handler.setView(view, server, position);
		container.addView(view);
		activeViews.put(position, view);

		// The view itself is the page key, matched back through isViewFromObject.
		return view;
	}

	@Override
	public int getCount() {
		return serverList != null ? serverList.size() : 0;
	}

	@Override
	public String getPageTitle(int position) {
		return serverList.get(position).getName();
	}

	/**
	 * Remove a page for the given position.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View view = (View) object;
		container.removeView(view);
		// The handler unbinds the view before its position is forgotten.
		handler.voidView(view);
		activeViews.remove(position);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view.equals(object);
	}

	public void scrubPassword(int position) {
		// For a page not currently instantiated, get returns null and that null is passed to the
		// handler.
		View view = activeViews.get(position);
		handler.scrubPassword(view);
	}

	public void updateRememberUsernameCheckboxVisibility(int position, boolean isVisible) {
		View view = activeViews.get(position);
		handler.updateRememberUsernameCheckboxVisibility(view, isVisible);
	}

	public void updateRememberUserCheckbox(int position, WebServer server) {
		View view = activeViews.get(position);
		handler.updateRememberUsernameCheckbox(view, server);
	}

	/**
	 * Updates the current page and any instantiated neighbors. For example, position 2 of 5
	 * updates pages 1, 2 and 3. Nothing happens when the current page is out of range or not
	 * instantiated.
	 */
	public void onKeyboardChange(boolean isVisible, int position) {
		if (position >= 0 && position < getCount()) {
			View view = activeViews.get(position);
			if (view != null) {
				handler.onKeyboardChange(view, serverList.get(position), isVisible);

				if (position > 0) {
					view = activeViews.get(position - 1);
					if (view != null) {
						handler.onKeyboardChange(view, serverList.get(position - 1), isVisible);
					}
				}

				if (position < serverList.size() - 1) {
					view = activeViews.get(position + 1);
					if (view != null) {
						handler.onKeyboardChange(view, serverList.get(position + 1), isVisible);
					}
				}
			}
		}
	}

	public boolean canGoBack(int position) {
		if (positionIsValid(position)) {
			return handler.canGoBack(activeViews.get(position), serverList.get(position));
		} else {
			return false;
		}
	}

	public boolean onBackPressed(int position) {
		if (positionIsValid(position)) {
			return handler.onBackPressed(activeViews.get(position), serverList.get(position));
		} else {
			return false;
		}
	}

	public void switchToWebView(int position) {
		if (positionIsValid(position)) {
			handler.backToCustom(activeViews.get(position));
		}
	}

	public boolean canSwitchToWebView(int position) {
		if (positionIsValid(position)) {
			return handler.canSwitchToWebView(activeViews.get(position), serverList.get(position));
		} else {
			return false;
		}
	}

	public void backToHome(int position) {
		if (positionIsValid(position)) {
			View view = activeViews.get(position);
			WebServer server = serverList.get(position);

			// Switching to the web view takes precedence; otherwise the handler goes home only if
			// it can go back, and otherwise nothing changes.
			if (canSwitchToWebView(position)) {
				switchToWebView(position);
			} else if (canGoBack(position)) {
				handler.goToHome(view, server);
			}
		}
	}

	private boolean positionIsValid(int position) {
		// A position must be in range and instantiated. With five servers where the pager holds
		// pages 1 to 3, position 3 passes but position 0 does not.
		return position >= 0 && activeViews.indexOfKey(position) > -1 && position < serverList.size();
	}

	public void updateViews() {
		for (int i = 0; i < activeViews.size(); i++) {
			// Resets the background of every live page. Each page view must contain this
			// ImageView.
			ImageView imageView = activeViews.valueAt(i).findViewById(R.id.wp_Loginitem_Background_ImageView);
			imageView.setImageResource(R.drawable.branding_login_background);
		}
	}

	/**
	 * Reloads all the pages whenever the data set changes, since the index of any given page can change.
	 */
	@Override
	public int getItemPosition(Object object) {
		// Positions can shift when the list changes, so no existing page is reused.
		return PagerAdapter.POSITION_NONE;
	}
}

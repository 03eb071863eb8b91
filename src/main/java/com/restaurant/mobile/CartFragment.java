/*
 * Shows the cart page in a WebView tab, following the same setup order as the other web tabs. The
 * URL and cookie are set before the WebView, and the WebView is set before it is used.
 */
package com.restaurant.mobile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public class CartFragment extends WebViewFragment {

	private String TAG = CartFragment.class.getSimpleName();
	private PageLoadListener mPageLoadListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup aContainer,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, aContainer, savedInstanceState);
		View result = getView();
		if(result == null) {
			result = inflater.inflate(R.layout.web_fragment, aContainer, false);
		}
		
		setUrl("https://mobile.mealdeals.example/cart");
		setCookie(getUrl());
		setWebView((WebView)result.findViewById(R.id.web_view));
		// The cast throws ClassCastException unless the hosting activity implements
		// PageLoadListener. The listener receives the WebView before any page is loaded into it.
		mPageLoadListener = (PageLoadListener)getActivity();
		mPageLoadListener.webViewLoaded(getWebView());
				
		getWebView().loadUrl(getUrl());
		getWebView().setContentDescription("cart");
		//hide the logo in the actionbar
		((View)getActivity().findViewById(R.id.logo)).setVisibility(View.INVISIBLE);
		
		setTabIndex(TabRouter.TAB_CART);
		
		return result;
	}
	
	@Override
	public void onActivityCreated(Bundle aSavedInstance) {
		super.onActivityCreated(aSavedInstance);
	}
	
}

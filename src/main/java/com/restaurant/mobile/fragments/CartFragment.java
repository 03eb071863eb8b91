/*
 * Shows the cart page in the cart tab's web view. onCreateView inflates a view if none exists,
 * sets the cookie for the cart URL, binds the web view and reports it to the activity, which must
 * implement PageLoadListener, then loads the page. Unlike the account, cert and deals tabs, it
 * registers no URL handler.
 */
package com.restaurant.mobile.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.restaurant.mobile.R;
import com.restaurant.mobile.TabRouter;
import com.restaurant.mobile.Web;
import com.restaurant.mobile.listeners.PageLoadListener;

public class CartFragment extends WebViewFragment {


  private PageLoadListener mPageLoadListener;

  @Override
  public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState) {
    super.onCreateView(aInflater, aContainer, aSavedInstanceState);

    View root = getView();
    if (root == null) {
      root = aInflater.inflate(R.layout.web_fragment, aContainer, false);
    }

    setUrl(Web.BASE_URL + Web.CART);
    setCookie(getUrl());

    setWebView(root.findViewById(R.id.web_view));
    mPageLoadListener = (PageLoadListener) getActivity();
    mPageLoadListener.webViewLoaded(getWebView());

    getWebView().loadUrl(getUrl());
    getWebView().setContentDescription("cart");
    setTabIndex(TabRouter.TAB_CART);
    return root;
  }

  @Override
  public void onActivityCreated(Bundle aSavedInstanceState) {
    super.onActivityCreated(aSavedInstanceState);
  }
}

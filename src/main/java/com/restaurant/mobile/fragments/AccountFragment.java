/*
 * Shows the account page in the account tab's web view and, when the user leaves an account page,
 * marks the certificate tab for refresh. onCreateView inflates a view if none exists, sets the
 * cookie for the page URL before loading it, and hands the web view to the activity, which must
 * implement PageLoadListener or the cast throws.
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

import java.util.HashMap;

public class AccountFragment extends WebViewFragment implements WebViewFragment.UrlHandler {


  private PageLoadListener mPageLoadListener;

  @Override
  public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState) {
    super.onCreateView(aInflater, aContainer, aSavedInstanceState);

    View root = getView();
    if (root == null) {
      root = aInflater.inflate(R.layout.web_fragment, aContainer, false);
    }

    setUrl(Web.BASE_URL + Web.ACCOUNT);
    setCookie(getUrl());

    setWebView(root.findViewById(R.id.web_view));
    mPageLoadListener = (PageLoadListener) getActivity();
    mPageLoadListener.webViewLoaded(getWebView());
    setUrlHandler(this);
    getWebView().loadUrl(getUrl());
    getWebView().setContentDescription("account");
    setTabIndex(TabRouter.TAB_ACCOUNT);
    return root;
  }

  @Override
  public void onActivityCreated(Bundle aSavedInstanceState) {
    super.onActivityCreated(aSavedInstanceState);
  }

  @Override
  public boolean handleUrl(String aUrl, HashMap<String, String> aUrlParams) {
    // The check looks at the page being left, not at aUrl. The method always returns false, so
    // setting the refresh flag is its only effect.
    String currentUrl = getWebView() .getUrl();

    if(currentUrl != null && currentUrl.contains(Web.ACCOUNT) && getTabSwitchListener() != null) {
      getTabSwitchListener().setRefreshCert(true);
    }
    return false;
  }
}

/*
 * Shows the certificate list in the cert tab's web view and intercepts one navigation: moving from
 * a used certificate's detail page to a detail page. onCreateView sets the cookie for the list
 * URL, binds the web view and reports it to the activity, which must implement PageLoadListener,
 * then loads the list and registers itself as the URL handler.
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

public class CertFragment extends WebViewFragment implements WebViewFragment.UrlHandler{

  private PageLoadListener mPageLoadListener;

  @Override
  public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState) {
    super.onCreateView(aInflater, aContainer, aSavedInstanceState);

    View root = getView();
    if (root == null) {
      root = aInflater.inflate(R.layout.web_fragment, aContainer, false);
    }

    setUrl(Web.BASE_URL + Web.CERTIFICATES);
    setCookie(getUrl());

    setWebView(root.findViewById(R.id.web_view));
    mPageLoadListener = (PageLoadListener) getActivity();
    mPageLoadListener.webViewLoaded(getWebView());

    getWebView().loadUrl(getUrl());
    getWebView().setContentDescription("cert");
    setUrlHandler(this);
    setTabIndex(TabRouter.TAB_CERT);
    return root;
  }

  @Override
  public void onActivityCreated(Bundle aSavedInstanceState) {
    super.onActivityCreated(aSavedInstanceState);
  }

  @Override
  public boolean handleUrl(String aUrl, HashMap<String, String> aUrlParams) {
    // "MyCertificateDetailUsed" itself contains "MyCertificateDetail", so a request for another
    // used-detail page also matches. In that case the two goBack calls step back two history
    // entries instead, and true is returned.
    if(getWebView().getUrl() != null
      && (getWebView() .getUrl().contains("MyCertificateDetailUsed"))
      && aUrl.contains("MyCertificateDetail")) {
      getWebView().goBack();
      getWebView().goBack();
      return true;
    } else {
      return false;
    }

  }
}

/*
 * Shows a remote info page in an embedded WebView and keeps a progress bar up until the page and
 * any redirects it triggers have finished. onCreateView loads the page only when the connection
 * check passes, then installs a WebViewClient whose callbacks share the loadingFinished and
 * redirect flags. A navigation caught before the current page finishes counts as a redirect, so
 * the next onPageFinished leaves the bar visible. The page loads again whenever the fragment is
 * shown after being hidden.
 */
package com.wellezo.trctr;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class InfoFragment extends Fragment {
    public WebView mWebView;
    CheckNetworkConnection cnc;
    View rootView;
    ProgressBar progressBar;
    /**
     * True when no page load is under way; cleared on each page start and each intercepted
     * navigation.
     */
    boolean loadingFinished = true;
    boolean redirect = false;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_info, container, false);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);
        mWebView = (WebView) rootView.findViewById(R.id.webView1);

        // Offline, no URL is loaded and the bar is hidden, but the client below is still installed
        // for later loads.
        if (cnc.isConnectionAvailable(getActivity())) {
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
            mWebView.getSettings().setSupportMultipleWindows(false);
            mWebView.getSettings().setSupportZoom(false);
            mWebView.setVerticalScrollBarEnabled(false);
            mWebView.setHorizontalScrollBarEnabled(false);
            mWebView.loadUrl("https://app.info-service.example/info_tab.html");
            mWebView.requestFocus();
        } else {
            if (progressBar.isShown()) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        }

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
                if (!loadingFinished) {
                    redirect = true;
                }
                // YouTube links open in an external app instead of the embedded view
                if (urlNewString.contains("youtube.com")) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlNewString)));
                } else {
                    view.loadUrl(urlNewString);
                }
                loadingFinished = false;
                // Returning true stops the WebView from loading the URL itself, since it was
                // already loaded above or handed to another app.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                loadingFinished = false;
                if (!progressBar.isShown()) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Example: page A starts, then redirects to B before finishing, which sets
                // redirect; A's finish keeps the bar and clears redirect, and B's finish then sets
                // loadingFinished and hides the bar.
                if (!redirect) {
                    loadingFinished = true;
                }

                if (loadingFinished && !redirect) {
                    if (progressBar.isShown()) {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                } else {
                    redirect = false;
                }
            }
        });

        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Reloads each time the fragment is shown again, without repeating the connection check.
        if (!hidden) {
            mWebView.loadUrl("https://app.info-service.example/info_tab.html");
        }
    }
}

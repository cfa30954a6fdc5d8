/*
 * Fragment that loads a fixed web page into a WebView with JavaScript enabled and shows a progress
 * bar while it loads. Two optional string arguments go through the Bundle in newInstance and are
 * read back in onCreate.
 */
package com.pelvetia.acetech.web;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.pelvetia.acesoft.R;

public class WebFragment extends Fragment
{
    private WebViewListener listener;

    private String firstArgument;
    private String secondArgument;

    private WebView webView;
    ProgressBar progressBar;

    public WebFragment()
    {
    }

    /**
     * Putting the strings in the arguments Bundle lets them survive the system recreating the
     * fragment, unlike plain fields.
     */
    public static WebFragment newInstance(String param1, String param2)
    {
        WebFragment fragment = new WebFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            firstArgument = getArguments().getString("param1");
            secondArgument = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View localView = inflater.inflate(R.layout.fragment_web_view, container, false);
        progressBar = (ProgressBar) localView.findViewById(R.id.progressBar);
        webView = (WebView) localView.findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps followed links loading inside this WebView rather than
        // handing them to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebProgressClient());
        // Runs on every onCreateView, so the page reloads whenever the view is recreated.
        webView.loadUrl("https://www.shop.example/");
        return localView;
    }

    public interface WebViewListener
    {
    }

    /**
     * Inner class, so it updates the outer fragment's progressBar.
     */
    public class WebProgressClient extends WebChromeClient
    {
        public WebProgressClient()
        {
        }

        @Override
        public void onProgressChanged(WebView param1WebView, int param1Int)
        {
            progressBar.setProgress(param1Int);
            // Progress 0–99 keeps the bar visible; reaching 100 hides it with GONE so it takes no
            // space.
            progressBar.setVisibility(param1Int < 100 ? View.VISIBLE : View.GONE);
            super.onProgressChanged(param1WebView, param1Int);
        }
    }
}

/*
 * Shows a title and a web page in a WebView that exposes a EULA bridge to the page, and passes a
 * declined EULA on to MainActivity. setTitle and setContent must be called before onCreateView,
 * the only place either value is read. After each page load the WebLink script is injected, and on
 * destroy the view is emptied.
 */
package com.solrelio.wlhostappmultilaser;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.solrelio.wlhostlib.WLHostUtils;
import com.solrelio.wlhostlib.WLWebChromeClient;
import com.solrelio.wlhostlib.WLWebViewWrapper;

public class WebContentFragment extends Fragment implements JSBridgeEULA.EULANotification {
    /**
     * Read once when the class loads and shared by every instance.
     */
    private static final String INJECT_WEBLINK = WLHostUtils.readResource(R.raw.weblink_inject);

    private String m_content = "";
    private String m_title = "";
    private WebView m_webview;

    public WebContentFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_web_content, container, false);
        TextView tvTitle = (TextView)view.findViewById(R.id.tvTextContentTitle);
        // A view missing from the layout is skipped instead of failing.
        if (tvTitle != null) {
            tvTitle.setText(m_title);
        }

        m_webview = (WebView) view.findViewById(R.id.tvContent);
        if (m_webview != null) {
            WLWebViewWrapper.setupWebViewSettings(m_webview);
            m_webview.setBackgroundColor(Color.WHITE);
            m_webview.setWebViewClient(new WLWebViewClient());
            m_webview.setWebChromeClient(new WLWebChromeClient());
            // Consuming long presses and turning off long-click and haptic feedback keeps the page
            // from starting text selection or a context menu.
            m_webview.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v)
                {
                    return true;
                }
            });
            m_webview.setLongClickable(false);
            m_webview.setHapticFeedbackEnabled(false);

            // The same bridge type is exposed under two names as separate instances, so scripts
            // using either name reach this fragment's EULA callbacks.
            m_webview.addJavascriptInterface(new JSBridgeEULA(this, true), "WebLinkHostEULA");
            m_webview.addJavascriptInterface(new JSBridgeEULA(this, true), "WebLinkHost");
            // m_content goes to loadUrl, so it must be a URL, not HTML text.
            m_webview.loadUrl(m_content);
        }
        return view;
    }

    public void setContent(String content) {
        m_content = content;
    }

    public void setTitle(String title) {
        m_title = title;
    }

    @Override
    public void onUserAccepptedEULA() {
        // ignore it for now
    }

    @Override
    public void onUserDeclinedEULA() {
        // With no instance the decline is not passed on.
        MainActivity main = MainActivity.getInstance();
        if (main != null) {
            main.onEULADeclined();
        }
    }

    @Override
    public void onDestroy() {
        if (m_webview != null) {
            // Stopping and loading about:blank unloads the current page, so its scripts and loads
            // stop before the fragment goes away.
            m_webview.stopLoading();
            m_webview.loadUrl("about:blank");
        }
        super.onDestroy();
    }

    private class WLWebViewClient extends WebViewClient
    {
        // The WebLink script goes into each page once it has loaded; injected before, it ran in the old page.
        @Override
        public void onPageFinished(WebView view, String url)
        {
            view.loadUrl("javascript: " + INJECT_WEBLINK);
        }
    }

}

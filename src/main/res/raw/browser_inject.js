(function () {
	var WebLink = window.WebLink = window.WebLink || {};
	var callbacks = WebLink.callbackManager;

	/* Browser views over the page. statusFn(browserID, status): -1 error, 0 empty, 1 loading, 2 loaded; */
	/* historyFn(browserID, previousState, state) with state {uri, faviconURL, title, ...}; onscroll(info, browserID). */
	var browser = WebLink.browserPlugin = {
		onscroll: null,
		create: function (x, y, width, height, statusFn, historyFn) {
			return WebLinkHostBrowser.createBrowserWebView(x, y, width, height,
				callbacks.register(statusFn, true), callbacks.register(historyFn, true));
		},
		show: function (browserID, show) {
			WebLinkHostBrowser.showBrowserWebView(browserID, show !== false);
		},
		isAvailable: function (browserID) {
			return WebLinkHostBrowser.isBrowserWebViewAvailable(browserID);
		},
		load: function (browserID, uri) {
			WebLinkHostBrowser.loadUri(browserID, uri);
		},
		reload: function (browserID) {
			WebLinkHostBrowser.reloadPage(browserID);
		},
		/* The URL of a picture of the view, served by the host */
		getImage: function (browserID, width, height) {
			return WebLinkHostBrowser.getBrowserImage(browserID, width, height);
		},
		deleteImage: function (url) {
			WebLinkHostBrowser.deleteImage(url);
		},
		scroll: function (browserID, down) {
			WebLinkHostBrowser.scroll(browserID, !!down);
		},
		_onScroll: function (info, browserID) {
			if (typeof browser.onscroll === 'function') {
				browser.onscroll(info, browserID);
			}
		}
	};
})();

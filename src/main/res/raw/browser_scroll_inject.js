(function () {
	var WebLink = window.WebLink = window.WebLink || {};

	/* Runs in a browser view: scrolls by most of a screen and reports where the page stands. */
	var scroll = WebLink.wlScroll = {
		scrollUp: function () {
			window.scrollBy(0, -Math.round(window.innerHeight * 0.8));
			scroll.onScroll();
		},
		scrollDown: function () {
			window.scrollBy(0, Math.round(window.innerHeight * 0.8));
			scroll.onScroll();
		},
		onScroll: function () {
			var root = document.documentElement;
			WebLinkHostBrowser.onScroll(JSON.stringify({
				scrollTop: window.pageYOffset,
				scrollHeight: root.scrollHeight,
				clientHeight: window.innerHeight,
				canScrollUp: window.pageYOffset > 0,
				canScrollDown: window.pageYOffset + window.innerHeight < root.scrollHeight
			}));
		}
	};

	window.addEventListener('scroll', scroll.onScroll);

	WebLink.getDocumentProperties = function () {
		var icon = document.querySelector('link[rel~=icon]');
		WebLinkHostBrowser.onDocumentInfo(document.title, icon ? icon.href : new URL('/favicon.ico', location.href).href);
	};
})();

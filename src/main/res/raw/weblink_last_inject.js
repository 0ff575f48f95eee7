(function () {
	var WebLink = window.WebLink = window.WebLink || {};

	/* Every plugin script is in place: tell the page. */
	WebLink.ready = true;
	document.dispatchEvent(new CustomEvent('weblinkready', { detail: { plugins: Object.keys(WebLink) } }));
})();

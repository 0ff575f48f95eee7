(function () {
	var WebLink = window.WebLink = window.WebLink || {};

	/* The events the host dispatches to a page: on window (focus, blur, unload, with detail.isWLInitiated) */
	/* and on document (the rest). */
	WebLink.eventList = {
		window: ['focus', 'blur', 'unload'],
		document: ['pageshow', 'wlfocus', 'wlblur', 'changeLocationState']
	};
})();

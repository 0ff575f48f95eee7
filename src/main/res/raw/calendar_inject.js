(function () {
	var WebLink = window.WebLink = window.WebLink || {};
	var callbacks = WebLink.callbackManager;

	/* The phone's calendar. Months are zero-based, as in Date.getMonth(). */
	var calendar = WebLink.calendar = {
		/* onevent(event) receives the next event with a reminder whenever it changes (after startListener) */
		onevent: null,
		_ready: false,
		/* The host reports reminder events through the first callback it is given, so that one is the listener's. */
		_init: function () {
			if (!calendar._ready) {
				calendar._ready = true;
				WebLinkHost.getEvent(callbacks.register(function (event) {
					if (typeof calendar.onevent === 'function') {
						calendar.onevent(event);
					}
				}, true));
			}
		},
		/* fn(days): the days of the month that have events, as times in milliseconds */
		getDaysWithEvents: function (month, year, fn) {
			calendar._init();
			WebLinkHost.getDaysWithEvents(month, year, callbacks.register(fn));
		},
		/* fn(events): the events of one day; the host looks them up in the month it read last, so that month is read first */
		getEventsOnCurrentDate: function (year, month, day, fn) {
			calendar._init();
			WebLinkHost.getDaysWithEvents(month, year, callbacks.register(function () {}));
			WebLinkHost.getEventsOnCurrentDate(year, month, day, callbacks.register(fn));
		},
		/* fn(event): the next event that has a reminder */
		getEvent: function (fn) {
			calendar._init();
			WebLinkHost.getEvent(callbacks.register(fn));
		},
		startListener: function () {
			calendar._init();
			WebLinkHost.startListener();
		},
		stopListener: function () {
			WebLinkHost.stopListener();
		}
	};
})();
